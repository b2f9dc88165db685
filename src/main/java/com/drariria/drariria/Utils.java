/*
 * Stateless static helpers for screen units, word counts, the soft keyboard, toasts, connectivity
 * checks and the app language. The language code lives in the default shared preferences under
 * "language" with "en" as the fallback. applySavedLocale applies it to the resources, and
 * getSavedLanguage returns it as stored, which AppDataManager uses to pick name columns.
 */
package com.drariria.drariria;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Locale;

public class Utils {
    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    // Prefixes the count and makes the word plural when count is above one
    public static String pluralize(int count, String word) {
        // For example, (2, "city") gives "2 cities", (1, "city") gives "1 city", and (0, "item")
        // stays "0 item" because only counts above one change the word.
        String text = count + " " + word;
        if (count > 1) {
            if (text.charAt(text.length() - 1) == 'y') {
                text = text.substring(0, text.length() - 1) + "ies";
            } else {
                text = text + "s";
            }
        }
        return text;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(Context context, String text) {
        Toast msg = Toast.makeText(context, text, Toast.LENGTH_LONG);
        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
        msg.show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without that radio has no network of that type. When neither is connected,
        // this shows a dialog as a side effect, so the context must be able to host one.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True if either network is connected; connecting, suspended or unknown states count as
        // offline.
        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getString(R.string.no_internet));
            dialog.setMessage(context.getString(R.string.connect_to_internet));
            dialog.setPositiveButton(context.getString(R.string.ok), null);
            dialog.show();
        }
        return false;
    }

    /**
     * False for null, blank or whitespace text and for the literal "null" in any case, so " NULL "
     * is not meaningful.
     */
    public static boolean isMeaningful(String text) {
        if (text == null) {
            return false;
        }

        text = text.trim();

        if (text.equals("")) {
            return false;
        }

        return !text.equalsIgnoreCase("null");
    }

    public static void applySavedLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "en");
        Locale myLocale = new Locale(lang);
        // Changes the JVM-wide default locale as well as this context's resources.
        Locale.setDefault(myLocale);
        // A fresh Configuration holds only the locale, so the call passes no other settings from
        // the current configuration.
        Configuration config = new Configuration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static String getSavedLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("language", "en");
    }
}
