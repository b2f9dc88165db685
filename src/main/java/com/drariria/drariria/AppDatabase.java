/*
 * Keeps the app's local SQLite store: recently viewed ids, bookmarked ids, phone numbers verified
 * per saved user, a fixed country-to-dial-code table, and a categories table rebuilt from
 * downloaded data. One shared instance is obtained through getInstance, and every query runs on a
 * single writable handle opened while that instance is built. The first open creates and seeds
 * four tables in onCreate. The categories table is created only by replaceCategories, so the
 * category lookups need that method to have run first. Category lookups pick the name column that
 * matches the language saved by Utils.
 */
package com.drariria.drariria;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.drariria.drariria.model.Category;

import java.util.ArrayList;

/**
 * Its constructor is private, so getInstance is the only way to get one; the first call fixes the
 * Context that later preference and language reads use.
 */
public class AppDatabase extends SQLiteOpenHelper {

    /**
     * Holds the shared instance once getInstance has built it; it stays null until then and is
     * never reset here.
     */
    public static  AppDatabase instance;
    /**
     * Passed to SQLiteOpenHelper as the file name, so the database lives in the app's default
     * database directory under this exact name; renaming it would start a fresh, empty store.
     */
    private static final String databaseName = "2131755055.db";

    /**
     * Field initializers run after super() returns and before the constructor body, so this open
     * happens during construction; on a fresh install it is what calls onCreate and seeds the
     * tables. Every method below shares this one handle and none of them closes it.
     */
    SQLiteDatabase database = this.getWritableDatabase();

    /**
     * Runs once, when the file has no schema yet, inside the helper's open transaction, so a
     * failure here leaves no half-built schema. Tables are created before any row is inserted.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so each id can be stored at most once; created_at has no
        // declared type and SQLite fills it with the current UTC time as text when the insert
        // leaves it out.
        String sql = "CREATE TABLE history (id INTEGER PRIMARY KEY, created_at DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(sql);
        // Same shape as history: one row per id, with id as the primary key, so inserting an id
        // that is already present fails.
        sql = "CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, created_at DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(sql);
        // Has no key or uniqueness rule, so duplicate user and number pairs are kept out only by
        // the check in saveVerifiedPhoneNumber.
        sql = "CREATE TABLE verified_phone_numbers (user_id INTEGER, phone_number TEXT, created_at DEFAULT CURRENT_TIMESTAMP)";
        db.execSQL(sql);
        // All three columns are TEXT. dial_code holds digits without a plus sign, and some values
        // have an inner space, such as '1 684', or are empty.
        sql = "CREATE TABLE country_dial_codes (country_name TEXT, country_code TEXT, dial_code TEXT)";
        db.execSQL(sql);

        // The seed rows are not sorted, and a country code may occur on more than one row. Readers
        // handle this with DISTINCT in getCountryCodes and by taking the first row in getDialCode.
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Israel','IL','972')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Afghanistan','AF','93')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Albania','AL','355')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Algeria','DZ','213')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('AmericanSamoa','AS','1 684')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Andorra','AD','376')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Angola','AO','244')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Anguilla','AI','1 264')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Antigua and Barbuda','AG','1268')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Argentina','AR','54')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Armenia','AM','374')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Aruba','AW','297')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Australia','AU','61')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Austria','AT','43')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Azerbaijan','AZ','994')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bahamas','BS','1 242')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bahrain','BH','973')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bangladesh','BD','880')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Barbados','BB','1 246')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Belarus','BY','375')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Belgium','BE','32')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Belize','BZ','501')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Benin','BJ','229')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bermuda','BM','1 441')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bhutan','BT','975')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bosnia and Herzegovina','BA','387')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Botswana','BW','267')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Brazil','BR','55')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('British Indian Ocean Territory','IO','246')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bulgaria','BG','359')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Burkina Faso','BF','226')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Burundi','BI','257')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cambodia','KH','855')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cameroon','CM','237')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Canada','CA','1')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cape Verde','CV','238')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cayman Islands','KY','1 345')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Central African Republic','CF','236')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Chad','TD','235')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Chile','CL','56')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('China','CN','86')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Christmas Island','CX','61')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Colombia','CO','57')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Comoros','KM','269')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Congo','CG','242')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cook Islands','CK','682')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Costa Rica','CR','506')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Croatia','HR','385')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cuba','CU','53')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cyprus','CY','357')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Czech Republic','CZ','420')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Denmark','DK','45')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Djibouti','DJ','253')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Dominica','DM','1 767')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Dominican Republic','DO','1 849')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Ecuador','EC','593')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Egypt','EG','20')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('El Salvador','SV','503')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Equatorial Guinea','GQ','240')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Eritrea','ER','291')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Estonia','EE','372')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Ethiopia','ET','251')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Faroe Islands','FO','298')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Fiji','FJ','679')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Finland','FI','358')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('France','FR','33')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('French Guiana','GF','594')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('French Polynesia','PF','689')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Gabon','GA','241')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Gambia','GM','220')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Georgia','GE','995')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Germany','DE','49')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Ghana','GH','233')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Gibraltar','GI','350')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Greece','GR','30')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Greenland','GL','299')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Grenada','GD','1 473')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Guadeloupe','GP','590')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Guam','GU','1 671')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Guatemala','GT','502')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Guinea','GN','224')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Guinea-Bissau','GW','245')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Guyana','GY','592')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Haiti','HT','509')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Honduras','HN','504')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Hungary','HU','36')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Iceland','IS','354')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('India','IN','91')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Indonesia','ID','62')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Iraq','IQ','964')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Ireland','IE','353')");
        // Repeats the IL row inserted first, so getCountryCodes relies on DISTINCT to list IL
        // once, and both rows give the same dial code.
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Israel','IL','972')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Italy','IT','39')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Jamaica','JM','1 876')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Japan','JP','81')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Jordan','JO','962')");
        // Dial codes are stored exactly as written, including an inner space, so callers that
        // build a number from them get the space too.
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Kazakhstan','KZ','7 7')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Kenya','KE','254')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Kiribati','KI','686')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Kuwait','KW','965')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Kyrgyzstan','KG','996')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Latvia','LV','371')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Lebanon','LB','961')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Lesotho','LS','266')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Liberia','LR','231')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Liechtenstein','LI','423')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Lithuania','LT','370')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Luxembourg','LU','352')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Madagascar','MG','261')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Malawi','MW','265')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Malaysia','MY','60')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Maldives','MV','960')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Mali','ML','223')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Malta','MT','356')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Marshall Islands','MH','692')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Martinique','MQ','596')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Mauritania','MR','222')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Mauritius','MU','230')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Mayotte','YT','262')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Mexico','MX','52')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Monaco','MC','377')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Mongolia','MN','976')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Montenegro','ME','382')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Montserrat','MS','1664')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Morocco','MA','212')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Myanmar','MM','95')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Namibia','NA','264')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Nauru','NR','674')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Nepal','NP','977')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Netherlands','NL','31')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Netherlands Antilles','AN','599')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('New Caledonia','NC','687')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('New Zealand','NZ','64')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Nicaragua','NI','505')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Niger','NE','227')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Nigeria','NG','234')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Niue','NU','683')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Norfolk Island','NF','672')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Northern Mariana Islands','MP','1 670')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Norway','NO','47')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Oman','OM','968')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Pakistan','PK','92')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Palau','PW','680')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Panama','PA','507')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Papua New Guinea','PG','675')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Paraguay','PY','595')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Peru','PE','51')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Philippines','PH','63')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Poland','PL','48')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Portugal','PT','351')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Puerto Rico','PR','1 939')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Qatar','QA','974')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Romania','RO','40')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Rwanda','RW','250')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Samoa','WS','685')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('San Marino','SM','378')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saudi Arabia','SA','966')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Senegal','SN','221')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Serbia','RS','381')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Seychelles','SC','248')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Sierra Leone','SL','232')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Singapore','SG','65')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Slovakia','SK','421')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Slovenia','SI','386')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Solomon Islands','SB','677')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('South Africa','ZA','27')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('South Georgia and the South Sandwich Islands','GS','500')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Spain','ES','34')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Sri Lanka','LK','94')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Sudan','SD','249')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Suriname','SR','597')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Swaziland','SZ','268')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Sweden','SE','46')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Switzerland','CH','41')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Tajikistan','TJ','992')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Thailand','TH','66')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Togo','TG','228')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Tokelau','TK','690')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Tonga','TO','676')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Trinidad and Tobago','TT','1 868')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Tunisia','TN','216')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Turkey','TR','90')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Turkmenistan','TM','993')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Turks and Caicos Islands','TC','1 649')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Tuvalu','TV','688')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Uganda','UG','256')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Ukraine','UA','380')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('United Arab Emirates','AE','971')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('United Kingdom','GB','44')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('United States','US','1')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Uruguay','UY','598')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Uzbekistan','UZ','998')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Vanuatu','VU','678')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Wallis and Futuna','WF','681')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Yemen','YE','967')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Zambia','ZM','260')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Zimbabwe','ZW','263')");
        // Rows with an empty dial_code still appear in getCountryCodes; getDialCode returns an
        // empty string for them, not null.
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('land Islands','AX','')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Antarctica','AQ','')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Bolivia, Plurinational State of','BO','591')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Brunei Darussalam','BN','673')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cocos (Keeling) Islands','CC','61')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Congo, The Democratic Republic of the','CD','243')");
        // The doubled apostrophe is SQL string escaping: the stored name is Cote d'Ivoire with one
        // apostrophe.
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Cote d''Ivoire','CI','225')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Falkland Islands (Malvinas)','FK','500')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Guernsey','GG','44')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Holy See (Vatican City State)','VA','379')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Hong Kong','HK','852')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Iran, Islamic Republic of','IR','98')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Isle of Man','IM','44')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Jersey','JE','44')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Korea, Democratic People''s Republic of','KP','850')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Korea, Republic of','KR','82')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Lao People''s Democratic Republic','LA','856')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Libyan Arab Jamahiriya','LY','218')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Macao','MO','853')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Macedonia, The Former Yugoslav Republic of','MK','389')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Micronesia, Federated States of','FM','691')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Moldova, Republic of','MD','373')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Mozambique','MZ','258')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Palestinian Territory, Occupied','PS','970')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Pitcairn','PN','64')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Réunion','RE','262')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Russia','RU','7')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saint Barthélemy','BL','590')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saint Helena, Ascension and Tristan Da Cunha','SH','290')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saint Kitts and Nevis','KN','1 869')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saint Lucia','LC','1 758')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saint Martin','MF','590')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saint Pierre and Miquelon','PM','508')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Saint Vincent and the Grenadines','VC','1 784')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Sao Tome and Principe','ST','239')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Somalia','SO','252')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Svalbard and Jan Mayen','SJ','47')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Syrian Arab Republic','SY','963')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Taiwan, Province of China','TW','886')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Tanzania, United Republic of','TZ','255')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Timor-Leste','TL','670')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Venezuela, Bolivarian Republic of','VE','58')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Viet Nam','VN','84')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Virgin Islands, British','VG','1 284')");
        db.execSQL("INSERT INTO country_dial_codes (country_name, country_code, dial_code) VALUES ('Virgin Islands, U.S.','VI','1 340')");
    }

    /**
     * Runs only when the version passed to super() is higher than the one stored in the file. It
     * drops and recreates the four seeded tables, which discards all history, bookmarks and
     * verified numbers.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DROP TABLE IF EXISTS keeps this from failing if a table is already gone. The categories
        // table is not dropped here; it is left as it is.
        db.execSQL("DROP TABLE IF EXISTS history");
        db.execSQL("DROP TABLE IF EXISTS bookmarks");
        db.execSQL("DROP TABLE IF EXISTS verified_phone_numbers");
        db.execSQL("DROP TABLE IF EXISTS country_dial_codes");
        // Recreates the schema and reseeds the dial codes through the same path a first install
        // uses.
        onCreate(db);
    }

    /**
     * Lazy singleton: the first call builds the helper with the given Context, and later calls
     * ignore their argument and return that same object.
     */
    public static AppDatabase getInstance(Context context) {

        // The null check and the assignment are not synchronized, so the first call should happen
        // on one thread before others use the store.
        if (instance == null)
            instance = new AppDatabase(context);

        return instance;
    }

    /**
     * Used only to read default SharedPreferences and the saved language; it is the Context from
     * the first getInstance call.
     */
    private Context context;

    /**
     * Private so that instances come only from getInstance, which keeps a single open handle for
     * the whole app.
     */
    private AppDatabase(Context context) {

        // Version 1 is the schema version SQLiteOpenHelper compares against the file; raising it
        // makes the next open call onUpgrade. The null argument selects the default cursor
        // factory.
        super(context, databaseName, null, 1);
        this.context = context;

    }

    /**
     * Returns every id in history; an empty table gives an empty list, not null.
     */
    public ArrayList<Integer> getHistoryIds() {

        ArrayList<Integer> ids = new ArrayList<>();
        // DISTINCT has no effect here since id is the primary key. There is no ORDER BY, so the
        // list order is not tied to created_at.
        Cursor c = database.rawQuery("SELECT DISTINCT id FROM history", null);
        // A new cursor already sits before the first row; this makes that explicit so the loop's
        // first moveToNext lands on row 0.
        c.moveToPosition(-1);

        while (c.moveToNext())
            ids.add(c.getInt(0));
        c.close();

        return ids;
    }

    /**
     * id is an int, so adding it to the SQL text can only produce a number. Deleting an id that is
     * not present changes nothing.
     */
    public void removeFromHistory(int id) {
        database.execSQL("DELETE FROM history WHERE id = " + id);
    }

    /**
     * Delete-then-insert is how an id is re-recorded: because id is the primary key, a plain
     * insert of an id already in history would fail. The new row also gets a fresh created_at.
     */
    public void addToHistory(int id) {
        // Must run before the insert; without it, viewing the same item twice would throw a
        // constraint error on the second visit.
        removeFromHistory(id);
        database.execSQL("INSERT INTO history (id) VALUES (" + id + ")");
    }

    /**
     * Same read loop as getHistoryIds, over bookmarks; gives an empty list when nothing is
     * bookmarked.
     */
    public ArrayList<Integer> getBookmarkIds() {

        ArrayList<Integer> ids = new ArrayList<>();
        // Each id appears at most once because id is the primary key, so DISTINCT changes nothing.
        Cursor c = database.rawQuery("SELECT DISTINCT id FROM bookmarks", null);
        c.moveToPosition(-1);

        while (c.moveToNext())
            ids.add(c.getInt(0));
        c.close();

        return ids;
    }

    /**
     * Unlike addToHistory, this does not delete first, so the id must not already be bookmarked;
     * isBookmarked answers that before calling.
     */
    public void addBookmark(int id) {
        // A second insert of the same id breaks the primary key and makes execSQL throw, not
        // silently ignore it.
        database.execSQL("INSERT INTO bookmarks (id) VALUES (" + id + ")");
    }

    /**
     * Records that the given number is verified for the user id saved in preferences; it does
     * nothing if that pair is already stored or if the saved id is not accepted.
     */
    public void saveVerifiedPhoneNumber(String phone) {

        // This check is the only thing that stops duplicate pairs, since the table has no unique
        // constraint.
        if (isPhoneNumberVerified(phone))
            return;

        // Reads the same preference key as isPhoneNumberVerified, so the check and the insert
        // always use the same user id.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = sp.getString("user_id", "");

        // The empty-string default is what a missing user_id gives, and the insert runs only when
        // Utils.isMeaningful accepts the id. String.valueOf on an already-String id only guards
        // against null by turning it into the text "null".
        if (Utils.isMeaningful(userId))
            database.execSQL("INSERT INTO verified_phone_numbers (user_id, phone_number) VALUES (?,?)", new Object[]{String.valueOf(userId), String.valueOf(phone)});

    }

    /**
     * True when at least one row matches both the saved user id and the exact phone text. No
     * normalization is done, so "+44 20" and "4420" count as different numbers.
     */
    public boolean isPhoneNumberVerified(String phone) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = sp.getString("user_id", "");
        // Values are bound as arguments rather than joined into the SQL, so quotes or other SQL
        // characters in the number cannot change the query.
        Cursor c = database.rawQuery("SELECT * FROM verified_phone_numbers WHERE user_id = ? AND phone_number = ?", new String[]{String.valueOf(userId), String.valueOf(phone)});

        // Only the row count matters: one matching row is enough, and the cursor is closed before
        // the result is returned.
        boolean verified = c.getCount() > 0;
        c.close();
        return verified;

    }

    /**
     * Removes the single row for this id if there is one; removing an id that was never bookmarked
     * is a no-op.
     */
    public void removeBookmark(int id) {
        database.execSQL("DELETE FROM bookmarks WHERE id = " + id);
    }

    /**
     * Answers whether addBookmark can be called for an id without breaking the primary key.
     */
    public boolean isBookmarked(int id) {

        // The id is an int, so concatenation can only yield a number literal.
        Cursor c = database.rawQuery("SELECT id FROM bookmarks WHERE id = " + id, null);
        c.moveToFirst();
        // The result comes from the row count, not from moveToFirst, so an empty result gives
        // false without reading any column.
        boolean bookmarked = c.getCount() != 0;
        c.close();

        return bookmarked;
    }

    /**
     * Lists each distinct ISO-style code from the seeded table, for example IL once even though it
     * is seeded twice. No ORDER BY is used, so the order is whatever SQLite scans.
     */
    public ArrayList<String> getCountryCodes() {

        ArrayList<String> codes = new ArrayList<>();
        // DISTINCT collapses country codes stored on more than one row.
        Cursor c = database.rawQuery("SELECT DISTINCT country_code FROM country_dial_codes", null);
        c.moveToPosition(-1);

        while (c.moveToNext())
            codes.add(c.getString(0));
        c.close();

        return codes;
    }

    /**
     * Maps a country code to its stored dial code text, for example "GB" to "44", "AS" to "1 684"
     * and "AQ" to "". The code must exist in the table, since the first row is read without
     * checking moveToFirst.
     */
    public String getDialCode(String code) {

        // Matching is exact and case-sensitive, so "gb" does not find the GB row.
        Cursor c = database.rawQuery("SELECT dial_code FROM country_dial_codes WHERE country_code = ?", new String[]{String.valueOf(code)});
        c.moveToFirst();
        // When a code occurs on several rows, only the first row is read; for IL both rows hold
        // the same value.
        String dialCode = c.getString(0);
        c.close();

        return dialCode;
    }

    /**
     * Replaces all stored categories with the given list by dropping and recreating the table, so
     * earlier rows never survive. This must run before any category lookup, since nothing else
     * creates the table.
     */
    public void replaceCategories(ArrayList<Category> allCategories) {

        // Dropping instead of deleting rows also replaces the schema, so column changes made here
        // take effect on the next call.
        database.execSQL("DROP TABLE IF EXISTS categories");
        // id is not a key here, so duplicate ids or names in the list are all stored; lookups then
        // take whichever matching row comes first.
        database.execSQL("CREATE TABLE categories (id INTEGER, name_en VARCHAR, name_bn VARCHAR, name_hi VARCHAR, hide_fields_id INTEGER)");

        // Names are escaped with DatabaseUtils.sqlEscapeString, which wraps them in single quotes
        // and doubles inner ones: a name like Kid's becomes 'Kid''s'. Ids are ints and go in as
        // plain numbers. Each insert runs as its own statement with no enclosing transaction.
        for (Category c : allCategories)
            database.execSQL("INSERT INTO categories (id, name_en, name_bn, name_hi, hide_fields_id) VALUES (" + c.getId() + "," + DatabaseUtils.sqlEscapeString(c.getNameEn()) + "," + DatabaseUtils.sqlEscapeString(c.getNameBn()) + "," + DatabaseUtils.sqlEscapeString(c.getNameHi()) + "," + c.getHideFieldsId() + ")");
    }

    /**
     * Finds a category id by its name in the current language, for example an "en" setting matched
     * against name_en. It returns 0 when nothing matches or the language is not en, bn or hi, so a
     * real category with id 0 looks the same as "not found".
     */
    public int getCategoryIdByName(String categoryName) {

        Cursor c = null;
        // The language is read on every call, so a change of saved language takes effect at once
        // without reloading categories.
        String currentLanguage = Utils.getSavedLanguage(context);
        // The name is bound as an argument, so quotes in category names need no escaping here.
        String[] args = new String[]{String.valueOf(categoryName)};

        // Only the three listed languages run a query; any other value leaves c null and falls
        // through to the 0 result.
        switch (currentLanguage) {
            case "en":
                c = database.rawQuery("SELECT id FROM categories WHERE name_en = ?", args);
                break;
            case "bn":
                c = database.rawQuery("SELECT id FROM categories WHERE name_bn = ?", args);
                break;
            case "hi":
                c = database.rawQuery("SELECT id FROM categories WHERE name_hi = ?", args);
                break;
        }

        // The null check covers the unknown-language case, and the count check covers a name with
        // no match, before any column is read.
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            int value = c.getInt(0);
            c.close();

            return value;

        } else {
            if (c != null)
                c.close();
            // 0 is the shared "not found" value for both no-match and unsupported-language cases.
            return 0;
        }
    }

    /**
     * Same lookup as getCategoryIdByName, but it returns hide_fields_id, the stored integer value
     * for that category. It also returns 0 when nothing matches.
     */
    public int getHideFieldsIdByName(String categoryName) {

        Cursor c = null;
        String currentLanguage = Utils.getSavedLanguage(context);
        String[] args = new String[]{String.valueOf(categoryName)};

        switch (currentLanguage) {
            case "en":
                c = database.rawQuery("SELECT hide_fields_id FROM categories WHERE name_en = ?", args);
                break;
            case "bn":
                c = database.rawQuery("SELECT hide_fields_id FROM categories WHERE name_bn = ?", args);
                break;
            case "hi":
                c = database.rawQuery("SELECT hide_fields_id FROM categories WHERE name_hi = ?", args);
                break;
        }

        // Checks for a cursor and for at least one row before reading, just as the id lookup does;
        // with duplicate names only the first row's value is used.
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            int value = c.getInt(0);
            c.close();

            return value;

        } else {
            if (c != null)
                c.close();
            // Callers get 0 both for a missing category and for one whose stored hide_fields_id is
            // 0.
            return 0;
        }
    }

    /**
     * The reverse of getCategoryIdByName: it takes an id and returns the name in the current
     * language. It returns null when the id is absent or the language is not en, bn or hi.
     */
    public String getCategoryName(int categoryId) {

        Cursor c = null;
        String currentLanguage = Utils.getSavedLanguage(context);

        // The chosen column follows the saved language, so the same id can give a name in a
        // different script after the language changes.
        switch (currentLanguage) {
            case "en":
                // categoryId is an int, so concatenation yields a plain number literal.
                c = database.rawQuery("SELECT name_en FROM categories WHERE id = " + categoryId, null);
                break;
            case "bn":
                c = database.rawQuery("SELECT name_bn FROM categories WHERE id = " + categoryId, null);
                break;
            case "hi":
                c = database.rawQuery("SELECT name_hi FROM categories WHERE id = " + categoryId, null);
                break;
        }

        // Guards both the unknown-language case (null cursor) and an id with no row before reading
        // the first column.
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            String name = c.getString(0);
            c.close();

            return name;

        } else {
            if (c != null)
                c.close();
            // Unlike the integer lookups, a miss here returns null, so callers must check for null
            // before using the name.
            return null;
        }
    }
}
