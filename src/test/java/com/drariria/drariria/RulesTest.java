/*
 * Checks the rules behind the start screen's jobs, using the app's own helpers and singletons:
 * pluralised counts, blank-text detection, listing summaries and cover choice, month and category
 * names per language, and the local history, bookmark, verified-number, dial-code and category
 * tables. Each test sets the language preference through prefs() before it calls the code. The
 * same call is then asserted to return English, Bengali or Hindi text, and an empty, null or zero
 * result for a language with no table. The category-name test needs the base class's server and
 * polls until the fetch lands.
 */
package com.drariria.drariria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drariria.drariria.model.Category;
import com.drariria.drariria.model.Listing;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The rules the start screen's jobs rest on. */
public class RulesTest extends ServerTest {

    /**
     * Robolectric's application context, passed to the singletons under test so they can reach
     * resources, preferences and the database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The code under test reads this language code from preferences. apply() updates the in-memory
     * preferences at once, so the very next call already sees the new language.
     */
    private static void language(String code) {
        prefs().edit().putString("language", code).apply();
    }

    /**
     * Builds a Listing straight from JSON with Gson, so each case can leave fields out and see how
     * the model copes.
     */
    private static Listing listing(String json) {
        return new Gson().fromJson(json, Listing.class);
    }

    @Test
    public void pluralizeAndIsMeaningful() {
        // A count of 1, and as asserted also 0, keeps the singular. A count of 2 or more adds an
        // s, and a noun ending in y takes ies, so 3 Balcony gives 3 Balconies.
        assertEquals("1 Room", Utils.pluralize(1, "Room"));
        assertEquals("0 Bath", Utils.pluralize(0, "Bath"));
        assertEquals("2 Rooms", Utils.pluralize(2, "Room"));
        assertEquals("3 Balconies", Utils.pluralize(3, "Balcony"));
        // null, blank text and a padded, capitalised word null all count as not meaningful. A
        // padded 0 does count, so a zero value is still shown.
        assertFalse(Utils.isMeaningful(null));
        assertFalse(Utils.isMeaningful("  "));
        assertFalse(Utils.isMeaningful(" Null "));
        assertTrue(Utils.isMeaningful(" 0 "));
    }

    @Test
    public void roomSummaryAndCover() {
        // A count missing from the JSON reads as 0 in the summary, as balcony does here. A listing
        // with no counts at all gives an empty string rather than five zeros.
        assertEquals("2 Rooms, 1 Dining, 1 Bath, 1 Kitchen, 0 Balcony", listing(
                "{\"room_count\":2,\"dining_count\":1,\"bath_count\":1,\"kitchen_count\":1}").buildRoomSummary());
        assertEquals("", listing("{}").buildRoomSummary());

        String photos = "{\"rent_images\":[{\"category\":\"inside\",\"url\":\"a\"},"
                + "{\"category\":\"cover\",\"url\":\"b\"}]}";
        // The cover is the image whose category is exactly cover, here b. With the category
        // written as Cover nothing matches and the first image, a, is taken. An empty or missing
        // image list gives null.
        assertEquals("b", listing(photos).getCover().getUrl());
        assertEquals("a", listing(photos.replace("\"cover\"", "\"Cover\"")).getCover().getUrl());
        assertNull(listing("{\"rent_images\":[]}").getCover());
        assertNull(listing("{}").getCover());
    }

    @Test
    public void monthNamesPerLanguage() {
        AppDataManager data = AppDataManager.getInstance();
        // The English list starts with a Month placeholder, so index n holds month n. Month 13 is
        // out of range and gives an empty string.
        assertEquals(Arrays.asList("Month", "January"), data.getMonthNames(context).subList(0, 2));
        assertEquals("December", data.getMonthName(context, 12));
        assertEquals("", data.getMonthName(context, 13));
        language("bn");
        assertEquals("জানুয়ারি", data.getMonthName(context, 1));
        language("hi");
        // The Hindi list also has 13 entries, a placeholder plus twelve months. French has no
        // table: its list has one entry, and month 1 maps to an empty string.
        assertEquals(13, data.getMonthNames(context).size());
        assertEquals("दिसंबर", data.getMonthName(context, 12));
        language("fr");
        assertEquals(1, data.getMonthNames(context).size());
        assertEquals("", data.getMonthName(context, 1));
    }

    @Test
    public void categoryNamesPerLanguage() {
        AppDataManager data = AppDataManager.getInstance();
        // No category names exist before a fetch. The fetch answers asynchronously, so the test
        // polls with waitFor until the list appears.
        assertNull(data.getCategoryNames(context));
        data.initRequestQueue(context);
        data.fetchCategories(context);
        waitFor(() -> data.getCategoryNames(context) != null);
        // As with months, index 0 is a placeholder. Index 7 names the same category in Bengali and
        // in Hindi, and an unsupported language gives null rather than an English fallback.
        assertEquals(Arrays.asList("Category", "Family Flat"), data.getCategoryNames(context).subList(0, 2));
        language("bn");
        assertEquals("গ্যারেজ", data.getCategoryNames(context).get(7));
        language("hi");
        assertEquals("गैराज", data.getCategoryNames(context).get(7));
        language("fr");
        assertNull(data.getCategoryNames(context));
    }

    @Test
    public void historyAndBookmarks() {
        AppDatabase db = AppDatabase.getInstance(context);
        assertTrue(db.getHistoryIds().isEmpty());
        // 5 is added twice and 7 is removed, yet a single 5 remains, so adding an id again makes
        // no duplicate entry.
        db.addToHistory(5);
        db.addToHistory(7);
        db.addToHistory(5);
        db.removeFromHistory(7);
        assertEquals(Collections.singletonList(5), db.getHistoryIds());

        db.addBookmark(3);
        assertTrue(db.isBookmarked(3));
        assertFalse(db.isBookmarked(4));
        assertEquals(Collections.singletonList(3), db.getBookmarkIds());
        db.removeBookmark(3);
        assertFalse(db.isBookmarked(3));
    }

    @Test
    public void verifiedNumbersPerUser() {
        AppDatabase db = AppDatabase.getInstance(context);
        // Verified numbers are kept per user_id read from prefs. Saving the same number twice is
        // allowed and another user does not see it. With user_id set to the string null, a save
        // leaves the number unverified.
        prefs().edit().putString("user_id", "3").apply();
        db.saveVerifiedPhoneNumber("8801711000003");
        db.saveVerifiedPhoneNumber("8801711000003");
        assertTrue(db.isPhoneNumberVerified("8801711000003"));
        prefs().edit().putString("user_id", "4").apply();
        assertFalse(db.isPhoneNumberVerified("8801711000003"));
        prefs().edit().putString("user_id", "null").apply();
        db.saveVerifiedPhoneNumber("8801711000003");
        assertFalse(db.isPhoneNumberVerified("8801711000003"));
    }

    @Test
    public void dialCodes() {
        AppDatabase db = AppDatabase.getInstance(context);
        ArrayList<String> codes = db.getCountryCodes();
        // Country codes come in a fixed order, with BD at index 17 and IL only at index 0. A dial
        // prefix can contain a space, as 1 684 does for AS.
        assertEquals("BD", codes.get(17));
        assertEquals("880", db.getDialCode(codes.get(17)));
        assertEquals(0, codes.lastIndexOf("IL"));
        assertEquals("1 684", db.getDialCode("AS"));
    }

    @Test
    public void categoryLookupsPerLanguage() {
        AppDatabase db = AppDatabase.getInstance(context);
        // Each category holds an id, English, Bengali and Hindi names, and a hide-fields id.
        // Replacing the categories makes these two the only known ones.
        db.replaceCategories(new ArrayList<>(Arrays.asList(new Category(4, "Office", "অফিস", "दफ़्तर", 1),
                new Category(6, "Shop's", "দোকান", "दुकान", 3))));
        assertEquals(6, db.getCategoryIdByName("Shop's"));
        assertEquals(3, db.getHideFieldsIdByName("Shop's"));
        assertEquals("Office", db.getCategoryName(4));
        // A lookup by name matches only the current language's name. An unknown name gives 0, and
        // an unknown id gives null.
        assertEquals(0, db.getCategoryIdByName("Garage"));
        assertNull(db.getCategoryName(9));
        language("bn");
        assertEquals(4, db.getCategoryIdByName("অফিস"));
        assertEquals(1, db.getHideFieldsIdByName("অফিস"));
        assertEquals("দোকান", db.getCategoryName(6));
        language("hi");
        assertEquals(6, db.getCategoryIdByName("दुकान"));
        assertEquals(3, db.getHideFieldsIdByName("दुकान"));
        assertEquals("दफ़्तर", db.getCategoryName(4));
        language("fr");
        // Under an unsupported language every lookup misses, even with a name valid in another
        // language.
        assertEquals(0, db.getCategoryIdByName("दुकान"));
        assertEquals(0, db.getHideFieldsIdByName("Shop's"));
        assertNull(db.getCategoryName(6));
    }
}
