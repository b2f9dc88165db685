package com.drariria.drariria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.drariria.drariria.Activities.MainActivity;
import com.drariria.drariria.Activities.RentDetailsActivity;
import com.drariria.drariria.model.Listing;
import com.google.gson.Gson;
import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The jobs of the start screen, as a user meets them from MainActivity. */
public class StartScreenTest extends ServerTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so any dialog that
     * onCreate shows already exists when this returns.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The flag is written before the activity is built because MainActivity reads it during setup;
     * with "false" the launch counts as a later one and the policy dialog is skipped.
     */
    private static MainActivity startLater() {
        prefs().edit().putString("first_launch", "false").apply();
        return start();
    }

    /**
     * The cast assumes the latest dialog is the support-library AlertDialog; any other dialog type
     * would throw ClassCastException here.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String button(int which) {
        return dialog().getButton(which).getText().toString();
    }

    private static void click(int which) {
        dialog().getButton(which).performClick();
        // Idling runs the work the click posted to the main looper, such as opening the next
        // dialog, before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsPolicyThenLanguages() {
        start();
        assertEquals("Accept", button(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Exit", button(DialogInterface.BUTTON_NEGATIVE));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", prefs().getString("first_launch", null));
        // Accepting stores first_launch as "false" and opens the language list with its three
        // entries.
        assertEquals(3, dialog().getListView().getAdapter().getCount());

        // A second start now sees first_launch "false", so the count of shown dialogs must stay
        // the same.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void languageChoiceRebuildsTheScreen() {
        MainActivity main = startLater();
        waitFor(() -> AppDataManager.getInstance().getCategoryNames(main) != null);
        assertEquals("January", AppDataManager.getInstance().getMonthName(main, 1));
        main.findViewById(R.id.btnChangeLanguage).performClick();
        ListAdapter items = dialog().getListView().getAdapter();
        assertEquals(Arrays.asList("English", "বাংলা", "हिन्दी"),
                Arrays.asList(items.getItem(0), items.getItem(1), items.getItem(2)));
        // Position 1 is the Bengali entry, so "bn" is saved and MainActivity restarts itself.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("bn", prefs().getString("language", null));

        // next() builds the activity that the language choice started, so the checks read the
        // rebuilt Bengali screen.
        MainActivity bn = next(main, MainActivity.class);
        assertEquals("বাং", text(bn, R.id.tvCurrentLanguage));
        assertEquals("ভাড়াটিয়া হিসেবে প্রবেশ করুন", text(bn, R.id.btnEnterAsSearcher));
        assertEquals(Arrays.asList("মাস", "জানুয়ারি"),
                AppDataManager.getInstance().getMonthNames(bn).subList(0, 2));
        assertEquals(Arrays.asList("ক্যাটাগরি", "পারিবারিক বাসা"),
                AppDataManager.getInstance().getCategoryNames(bn).subList(0, 2));
    }

    @Test
    public void carouselLabelFollowsThePage() {
        MainActivity main = startLater();
        CarouselView carousel = main.findViewById(R.id.carouselViewMainActivity);
        ViewPager pager = (ViewPager) carousel.getChildAt(0);
        TextSwitcher label = main.findViewById(R.id.tvMainActivityCarouselLabel);
        int[] images = {R.mipmap.main_carousel_image_1, R.mipmap.main_carousel_image_2,
                R.mipmap.main_carousel_image_3, R.mipmap.main_carousel_image_4};
        int[] texts = {R.string.main_carousel_text_1, R.string.main_carousel_text_2,
                R.string.main_carousel_text_3, R.string.main_carousel_text_4};
        assertEquals(4, pager.getAdapter().getCount());
        // The pager starts on page 0, so the order 1, 2, 3, 0 makes every step a real page change
        // and still covers all four pages.
        for (int page : new int[]{1, 2, 3, 0}) {
            // Robolectric's ViewAnimator shadow keeps its own displayed child, so both are read.
            TextView one = (TextView) label.getChildAt(0), two = (TextView) label.getChildAt(1);
            // Both children are cleared first, so the joined text holds only what this page change
            // wrote, whichever child received it.
            one.setText("");
            two.setText("");
            pager.setCurrentItem(page, false);
            assertEquals(main.getString(texts[page]), one.getText() + "" + two.getText());
            // The adapter is asked for the page's view directly so its image resource can be
            // checked.
            ImageView image = (ImageView) pager.getAdapter().instantiateItem(pager, page);
            assertEquals(images[page], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void categoriesComeInTheSavedLanguage() {
        prefs().edit().putString("language", "hi").apply();
        MainActivity main = startLater();
        waitFor(() -> AppDataManager.getInstance().getCategoryNames(main) != null);
        assertEquals(Arrays.asList("श्रेणी", "पारिवारिक फ़्लैट", "बैचलर फ़्लैट", "सबलेट", "दफ़्तर",
                "मेस सीट", "दुकान", "गैराज"), AppDataManager.getInstance().getCategoryNames(main));
        // Looking up ids by the Hindi names shows the database stored the categories in the saved
        // language.
        AppDatabase db = AppDatabase.getInstance(main);
        assertEquals(3, db.getCategoryIdByName("सबलेट"));
        assertEquals(2, db.getHideFieldsIdByName("मेस सीट"));
    }

    @Test
    public void backAsksToConfirmTheExit() {
        MainActivity main = startLater();
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_confirmation),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Exit", button(DialogInterface.BUTTON_POSITIVE));
        // The negative button only closes the dialog, so the activity must not be finishing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void interstitialLoadedAtStartShowsOnRentDetails() {
        MainActivity main = startLater();
        assertTrue(ShadowLog.getLogsForTag("FACEBOOK-AD").stream().anyMatch(l -> l.msg.contains("loaded")));
        waitFor(() -> AppDataManager.getInstance().getCategoryNames(main) != null);
        // A Listing with only an id and an empty image list is enough for RentDetailsActivity to
        // start and show the interstitial that was loaded earlier.
        Listing rent = new Gson().fromJson("{\"id\":1,\"rent_images\":[]}", Listing.class);
        Robolectric.buildActivity(RentDetailsActivity.class,
                new Intent(main, RentDetailsActivity.class).putExtra("rentDetails", rent)).setup();
        assertTrue(ShadowLog.getLogsForTag("FACEBOOK-AD").stream().anyMatch(l -> l.msg.equals("Interstitial ad displayed.")));
    }
}
