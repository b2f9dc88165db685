/*
 * Holds app-wide data behind one lazily created instance: a Volley request queue, the category
 * list fetched from the server, cached month names for the saved language, and one interstitial
 * ad. initRequestQueue must run before fetchCategories, because the fetch posts to requestQueue.
 * The response is parsed into categories and written to AppDatabase, and getCategoryNames then
 * reads that list in the saved language. The month and category name lists both hold a prompt
 * string at index 0. The ad is built by loadInterstitial and reloaded after errors up to a limit;
 * showInterstitial shows it when ready and otherwise starts a load.
 */
package com.drariria.drariria;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.drariria.drariria.model.Category;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppDataManager instance = null;
    /**
     * Null until initRequestQueue runs.
     */
    public RequestQueue requestQueue;
    private ArrayList<String> monthNames;
    /**
     * The language that monthNames was built in, compared on each getMonthNames call.
     */
    private String monthLanguage;
    /**
     * Null means not yet fetched, or the last response failed to parse.
     */
    private ArrayList<Category> categories;
    private InterstitialAd interstitialAd;
    /**
     * Counts reloads made after load errors since the ad was last displayed.
     */
    private int adLoadRetries = 0;


    private AppDataManager() {
    }

    public static AppDataManager getInstance() {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    /**
     * The categories field is left as it was, so a later fetchCategories tries again while the
     * list is null or empty.
     */
    private static void onCategoriesError(Context context, VolleyError error) {
        // Request errors are ignored
    }

    /**
     * Rebuilds the list from scratch on each response. A JSON error partway through clears the
     * list, so the next fetchCategories asks again, and the database is then not updated.
     */
    private void parseCategories(final Context context, JSONObject response) {
        try {
            categories = new ArrayList<Category>();
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                int id = data.getJSONObject(i).getInt("id");
                int hideFieldsId = data.getJSONObject(i).getInt("hide_fields_id");
                String nameEn = data.getJSONObject(i).getString("name_en");
                String nameBn = data.getJSONObject(i).getString("name_bn");
                String nameHi = data.getJSONObject(i).getString("name_hi");
                Category cat = new Category(id, nameEn, nameBn, nameHi, hideFieldsId);
                categories.add(cat);
            }

            // Reached only after the whole array has parsed, so the database never gets a partial
            // list.
            AppDatabase db = AppDatabase.getInstance(context);
            db.replaceCategories(categories);

        } catch (JSONException ignore) {
            categories = null;
        }
    }

    /**
     * Index 0 is the prompt, so month 1 gives the first Month constant. An index outside the list,
     * including any month above 0 when the language was unrecognised, returns an empty string.
     */
    public String getMonthName(Context context, int month) {
        getMonthNames(context);
        try {
            return monthNames.get(month);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * When the default preference "server_url" is set, each request goes to that address in place
     * of the scheme, host and port written in its URL; the path and query stay. Unset, every URL
     * stays as written.
     */
    public void initRequestQueue(Context context) {
        // Read once here, so a later change to this preference takes effect only after this method
        // is called again.
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", null);
        HurlStack stack = new HurlStack(url -> serverUrl == null ? url : serverUrl + url.replaceFirst("^[^:/]+://[^/?#]*", ""));
        requestQueue = Volley.newRequestQueue(context, stack);
    }

    /**
     * Index i above 0 in the result matches categories.get(i - 1). Null means the categories are
     * not loaded or the saved language is unrecognised.
     */
    public ArrayList<String> getCategoryNames(Context context) {
        if (categories != null) {
            ArrayList<String> data = new ArrayList<>();
            String selectCategory = context.getString(R.string.category);
            data.add(selectCategory);

            switch (Utils.getSavedLanguage(context)) {
                case "en":
                    for (Category cat : categories) {
                        data.add(cat.getNameEn());
                    }
                    break;
                case "bn":
                    for (Category cat : categories) {
                        data.add(cat.getNameBn());
                    }
                    break;
                case "hi":
                    for (Category cat : categories) {
                        data.add(cat.getNameHi());
                    }
                    break;
                default:
                    // Returns null even when categories are loaded, unlike getMonthNames, which
                    // keeps the prompt.
                    return null;
            }

            return data;
        }
        return null;
    }

    /**
     * Does nothing until loadInterstitial has created the ad. When the ad is not ready, this
     * starts a load and shows nothing, so the caller must call again later to show it.
     */
    public void showInterstitial() {
        if (interstitialAd != null) {
            if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                interstitialAd.show();
            } else {
                try {
                    interstitialAd.loadAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void destroyInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    public void fetchCategories(final Context context) {
        // Skips the network when categories already exist. It needs requestQueue from
        // initRequestQueue.
        if (categories == null || categories.size() == 0) {

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    "https://www.categories-service.example/api/categories", null, response -> parseCategories(context, response),
                    error -> onCategoriesError(context, error));
            // Waits 10 seconds on the first attempt and makes up to 5 retries, each with a timeout
            // grown by the default backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }

    public void loadInterstitial(Context context) {
        // The ad and its listener are built once and bound to the first context passed; later
        // calls reuse them.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context, context.getString(R.string.interstitial_ad_placement_id));
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    Log.e("FACEBOOK-AD", "Interstitial ad displayed.");
                    // Resets the counter so the next run of errors gets a fresh set of reloads.
                    adLoadRetries = 0;
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.e("FACEBOOK-AD", "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e("FACEBOOK-AD", "Interstitial ad failed to load: " + adError.getErrorMessage());
                    // The counter is checked before it is raised, so values 0 through 5 each allow
                    // a reload: six reloads after errors in a row, then none until a display
                    // resets the counter.
                    if (adLoadRetries <= 5) {
                        interstitialAd.loadAd();
                        adLoadRetries += 1;
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d("FACEBOOK-AD", "Interstitial ad is loaded and ready to be displayed!");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d("FACEBOOK-AD", "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d("FACEBOOK-AD", "Interstitial ad impression logged!");
                }
            });
        }

        // Runs on every call, including when the ad was just created or is already loaded.
        interstitialAd.loadAd();
    }

    /**
     * Cached, and rebuilt when the saved language is not the one it was built in. An unrecognised
     * language leaves only the prompt.
     */
    public ArrayList<String> getMonthNames(Context context) {
        String language = Utils.getSavedLanguage(context);
        // Rebuilds on the first call, after an empty build, or when the saved language changes,
        // for example from "en" to "bn".
        if (monthNames == null || monthNames.size() == 0 || !language.equals(monthLanguage)) {
            monthLanguage = language;

            // A new list is made rather than clearing the old one, so lists handed out earlier
            // keep their old contents.
            monthNames = new ArrayList<>();
            String chooseMonth = context.getString(R.string.month);
            monthNames.add(chooseMonth);

            switch (language) {
                case "en":
                    for (LanguageConfig.Month month : LanguageConfig.Month.values()) {
                        monthNames.add(month.getNameEn());
                    }
                    break;
                case "bn":
                    for (LanguageConfig.Month month : LanguageConfig.Month.values()) {
                        monthNames.add(month.getNameBn());
                    }
                    break;
                case "hi":
                    for (LanguageConfig.Month month : LanguageConfig.Month.values()) {
                        monthNames.add(month.getNameHi());
                    }
                    break;
            }
        }

        return monthNames;
    }
}
