package com.drariria.drariria;

import java.util.HashMap;
import java.util.Map;

/**
 * The languages that the app offers and the month names in each of them. languageNames is what
 * the language dialog lists, and languageCodes maps each of those names to the code saved under
 * "language", so the two must stay in step.
 */
public class LanguageConfig {

    public static final String[] languageNames = {"English", "বাংলা", "हिन्दी"};

    public static final Map<String, String> languageCodes = new HashMap<>();

    static {
        languageCodes.put("English", "en");
        languageCodes.put("বাংলা", "bn");
        languageCodes.put("हिन्दी", "hi");
    }

    /**
     * In calendar order, so that January comes first.
     */
    public enum Month {
        JANUARY("January", "জানুয়ারি", "जनवरी"),
        FEBRUARY("February", "ফেব্রুয়ারি", "फ़रवरी"),
        MARCH("March", "মার্চ", "मार्च"),
        APRIL("April", "এপ্রিল", "अप्रैल"),
        MAY("May", "মে", "मई"),
        JUNE("June", "জুন", "जून"),
        JULY("July", "জুলাই", "जुलाई"),
        AUGUST("August", "আগস্ট", "अगस्त"),
        SEPTEMBER("September", "সেপ্টেম্বর", "सितंबर"),
        OCTOBER("October", "অক্টোবর", "अक्टूबर"),
        NOVEMBER("November", "নভেম্বর", "नवंबर"),
        DECEMBER("December", "ডিসেম্বর", "दिसंबर");

        private final String nameEn;
        private final String nameBn;
        private final String nameHi;

        Month(String nameEn, String nameBn, String nameHi) {
            this.nameEn = nameEn;
            this.nameBn = nameBn;
            this.nameHi = nameHi;
        }

        public String getNameEn() {
            return nameEn;
        }

        public String getNameBn() {
            return nameBn;
        }

        public String getNameHi() {
            return nameHi;
        }
    }
}
