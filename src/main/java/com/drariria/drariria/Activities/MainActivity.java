/*
 * Entry screen of the app: it applies the saved language, shows a four-page image carousel with
 * fading captions, and sends the user either to the searcher screens or, for owners, through a
 * check of the saved token against the server. On the first run, tracked by the "first_launch"
 * preference, a privacy policy dialog must be accepted. Accepting leads straight into the language
 * picker, and rejecting kills the process. Picking a language saves its code and restarts this
 * activity so onCreate rebuilds the views. The owner path reads "token", fetches user details,
 * copies them into shared preferences and the local database, and opens OwnerMainActivity, falling
 * back to the sign-in dialog when the check fails.
 */
package com.drariria.drariria.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.LanguageConfig;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.fragments.OwnerSignInFragment;
import com.crashlytics.android.Crashlytics;
import com.synnapps.carouselview.CarouselView;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Shows the short code of the current language, taken from a translated string resource, so it
     * follows whichever locale was applied before inflation.
     */
    TextView languageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, since the views inflated
        // afterwards take their styling from it.
        setTheme(R.style.AppTheme);

        // Apply the saved language before the views are inflated
        Utils.applySavedLocale(this);

        super.onCreate(savedInstanceState);

        // Crashlytics is registered with Fabric early in onCreate, so the rest of setup runs with
        // crash reporting active.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        // getSupportActionBar can return null when the theme provides no action bar, hence the
        // check before hiding it.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            //hide the action bar
            actionBar.hide();
        }

        // checkLoginStatus and OwnerMainActivity.signOut add their requests to AppDataManager's
        // requestQueue, so the queue is initialised here on the entry screen, before categories
        // are fetched and the interstitial is loaded.
        AppDataManager.getInstance().initRequestQueue(this);
        AppDataManager.getInstance().fetchCategories(this);
        AppDataManager.getInstance().loadInterstitial(this);

        final Button enterAsSearcherButton = findViewById(R.id.btnEnterAsSearcher);
        final Button enterAsOwnerButton = findViewById(R.id.btnEnterAsOwner);

        CarouselView carouselView = findViewById(R.id.carouselViewMainActivity);
        LinearLayout changeLanguageButton = findViewById(R.id.btnChangeLanguage);
        TextView signUpTextView = findViewById(R.id.tvSignUp);

        languageLabel = findViewById(R.id.tvCurrentLanguage);
        languageLabel.setText(getString(R.string.language_short_code_translated));

        // first_launch is stored as the string "true" or "false". A missing value defaults to
        // "true", so a fresh install sees the privacy policy. Rejecting writes "true" back and
        // only accepting stops the dialog.
        String first_launch_status = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("first_launch", "true");
        if(first_launch_status.equals("true")) {
            showPrivacyPolicy();
        }

        changeLanguageButton.setOnClickListener(this::onChangeLanguageClick);

        // Four pages match the four cases in loadCarouselImage and in the caption switch below; a
        // position outside 0 to 3 would get no image and no new caption.
        carouselView.setPageCount(4);
        carouselView.setIndicatorVisibility(View.GONE);
        carouselView.setImageListener((pos, imageView) -> loadCarouselImage(pos, imageView));
        final TextSwitcher labelSwitcher = findViewById(R.id.tvMainActivityCarouselLabel);
        carouselView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            // The fade animations are set before each setText, so the TextSwitcher cross-fades
            // from the old caption to the new one. For example, when page 2 settles,
            // positionOffset is 0 and main_carousel_text_3 fades in.
            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
                // Only once the page has settled, not on every frame of the swipe.
                if (positionOffset != 0)
                    return;
                labelSwitcher.setInAnimation(getApplicationContext(), android.R.anim.fade_in);
                labelSwitcher.setOutAnimation(getApplicationContext(), android.R.anim.fade_out);

                switch (position) {
                    case 0:
                        labelSwitcher.setText(getString(R.string.main_carousel_text_1));
                        break;
                    case 1:
                        labelSwitcher.setText(getString(R.string.main_carousel_text_2));
                        break;
                    case 2:
                        labelSwitcher.setText(getString(R.string.main_carousel_text_3));
                        break;
                    case 3:
                        labelSwitcher.setText(getString(R.string.main_carousel_text_4));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });

        enterAsSearcherButton.setOnClickListener(this::onSearcherClick);
        enterAsOwnerButton.setOnClickListener(this::onOwnerClick);
        signUpTextView.setOnClickListener(this::onSignUpClick);

    }

    /**
     * Opens OwnerSignUpActivity on top of this screen, with no network check.
     */
    private void onSignUpClick(View view) {
        Intent intent = new Intent(this, OwnerSignUpActivity.class);
        startActivity(intent);
    }

    /**
     * Static because it only touches the given ImageView. Positions 0 to 3 map to images 1 to 4,
     * and FIT_CENTER scales each image to fit inside the page without cropping.
     */
    private static void loadCarouselImage(int position, ImageView imageView) {
        switch (position) {
            case 0:
                imageView.setImageResource(R.mipmap.main_carousel_image_1);
                break;
            case 1:
                imageView.setImageResource(R.mipmap.main_carousel_image_2);
                break;
            case 2:
                imageView.setImageResource(R.mipmap.main_carousel_image_3);
                break;
            case 3:
                imageView.setImageResource(R.mipmap.main_carousel_image_4);
                break;
        }

        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /*** Called when the user taps on "Enter as owner" */
    private void onOwnerClick(View view) {
        // Offline, a tap here does nothing, because checkLoginStatus only does its work when a
        // network is available.
        checkLoginStatus(); // Validates the saved token while showing a progress dialog

    }

    /**
     * Used both by the language button and right after the privacy policy is accepted. The tapped
     * index goes to onLanguageSelected, and cancelling keeps the current language.
     */
    void showLanguageDialog() {
        AlertDialog.Builder languagePickerDialogBuilder = new AlertDialog.Builder(this);
        languagePickerDialogBuilder.setTitle(getString(R.string.choose_language))
                .setItems(LanguageConfig.languageNames, this::onLanguageSelected);
        languagePickerDialogBuilder.setNegativeButton(getString(R.string.cancel), MainActivity::onLanguageCancelled);
        languagePickerDialogBuilder.create();
        languagePickerDialogBuilder.show();
    }

    /**
     * Offline taps are ignored. Online, categories are requested again on each entry before
     * SearcherMainActivity opens.
     */
    private void onSearcherClick(View v) {
        if(Utils.isNetworkAvailable(this)) {
            AppDataManager.getInstance().fetchCategories(this);
            Intent intent = new Intent(this, SearcherMainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * super.onBackPressed is never called, so Back never closes this screen directly; only the
     * dialog's exit button ends the app.
     */
    @Override
    public void onBackPressed() {
        // Just implement the behavior for exit confirmation

        AlertDialog.Builder exitConfirmationDialogBuilder = new AlertDialog.Builder(this);
        exitConfirmationDialogBuilder.setTitle(getString(R.string.exit))
                .setMessage(getString(R.string.exit_confirmation))
                .setPositiveButton(getString(R.string.exit), MainActivity::onExitConfirmed);
        exitConfirmationDialogBuilder.setNegativeButton(getString(R.string.cancel), MainActivity::onExitCancelled);
        AlertDialog backButtonDialog = exitConfirmationDialogBuilder.create();
        backButtonDialog.show();

    }

    /**
     * The index selects a display name, which LanguageConfig.languageCodes maps to the code stored
     * under "language"; for example, which = 1 stores the code for languageNames[1]. The
     * interstitial is destroyed because the new onCreate calls loadInterstitial again. The
     * activity then finishes and restarts with its own intent, so onCreate applies the saved
     * locale before inflating the views again.
     */
    private void onLanguageSelected(DialogInterface dialogInterface, int which) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString("language", LanguageConfig.languageCodes.get(LanguageConfig.languageNames[which])).apply();
        AppDataManager.getInstance().destroyInterstitial();
        Intent intent = this.getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Cancelling only dismisses the dialog.
     */
    private static void onLanguageCancelled(DialogInterface i, int id) {
    }

    private void onChangeLanguageClick(View v) {
        showLanguageDialog();
    }

    /**
     * killProcess ends this app's process, and System.exit(1) follows as a second way out.
     */
    private static void onExitConfirmed(DialogInterface i, int id) {
        // Exiting the app by killing its process
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    private static void onExitCancelled(DialogInterface i, int id) {
    }

    /**
     * Offline, nothing happens and no dialog appears. Online, a progress dialog is shown and each
     * path below dismisses it: at once when there is no token, otherwise in the response or error
     * handler. An empty "token", which is also the default when none was ever saved, means no
     * owner is signed in, so the sign-in dialog opens directly.
     */
    private void checkLoginStatus() {
        if(Utils.isNetworkAvailable(this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.checking_login_status));
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            final String ownerToken = PreferenceManager.getDefaultSharedPreferences(this).getString("token", "");
            if (!ownerToken.equals("")) {
                // The token is sent as a Bearer header from getHeaders, which this anonymous
                // subclass overrides. ownerToken is final so the anonymous class can capture it.
                JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, "https://www.rentora.example/api/user_details", null,
                        response -> onUserDetailsResponse(progressDialog, response),
                        error -> onUserDetailsError(progressDialog, error)
                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + ownerToken);
                        headers.put("Accept", "application/json");

                        return headers;
                    }
                };

                // Each attempt waits up to 50000 ms, and Volley retries up to 5 times with the
                // default backoff multiplier. On a slow link the progress dialog can therefore
                // stay up for several minutes before onUserDetailsError runs.
                request.setRetryPolicy(new DefaultRetryPolicy(50000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppDataManager.getInstance().requestQueue.add(request);
            }
             else {
                // Proceed to log-in mode
                progressDialog.dismiss();
                OwnerSignInFragment ownerSigninFragment = new OwnerSignInFragment();
                ownerSigninFragment.show(getSupportFragmentManager(), "OwnerSignIn");
            }
        }
    }

    /**
     * There are three outcomes. "success" stores the user and opens OwnerMainActivity, "error"
     * opens the sign-in dialog, and a missing "message" raises JSONException, which also opens
     * sign-in. Any other message leaves this screen as it is, with the progress dialog already
     * gone.
     */
    private void onUserDetailsResponse(ProgressDialog progressDialog, JSONObject response) {
        progressDialog.dismiss();
        try {
            if(response.getString("message").equals("success")) {
                // The writes run one by one, so a missing field stops them at that point. For
                // example, if "permanent_address" is absent, name, type and id are saved but
                // address, phone, email and the phone numbers are not. The navigation after this
                // catch still happens in that case.
                try {
                    JSONObject jsonObject    = response.getJSONObject("data");
                    JSONObject userJsonObject = jsonObject.getJSONObject("user");
                    JSONArray phoneNumbersJsonArray = jsonObject.getJSONArray("verified_phone_numbers");

                    // Set user details in shared preferences
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("user_name", userJsonObject.getString("name"))
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("user_type", userJsonObject.getString("type"))
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("user_id", userJsonObject.getString("id"))
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("user_address", userJsonObject.getString("permanent_address"))
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("user_phone", userJsonObject.getString("phone"))
                            .apply();
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("user_email", userJsonObject.getString("email"))
                            .apply();

                    // Persist verified phone numbers in database
                    for(int i = 0; i < phoneNumbersJsonArray.length(); i++) {
                        JSONObject verifiedNumber = phoneNumbersJsonArray.getJSONObject(i);
                        // Each verified number is saved on its own; a malformed entry ends the
                        // loop through the catch below, and numbers saved before it stay saved.
                        AppDatabase.getInstance(this).saveVerifiedPhoneNumber(verifiedNumber.getString("phone_number"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Categories are requested again before the owner screen opens.
                AppDataManager.getInstance().fetchCategories(this);
                // Proceed to the rents view
                Intent intent = new Intent(this, OwnerMainActivity.class);
                startActivity(intent);
            }
            // This check also runs after the success branch, but a "success" message never matches
            // "error".
            if(response.getString("message").equals("error")) {
                OwnerSignInFragment ownerSigninFragment = new OwnerSignInFragment();
                ownerSigninFragment.show(getSupportFragmentManager(), "OwnerSignIn");
            }
        } catch (JSONException e) {
            OwnerSignInFragment ownerSigninFragment = new OwnerSignInFragment();
            ownerSigninFragment.show(getSupportFragmentManager(), "OwnerSignIn");
        }
    }

    /**
     * Any Volley failure lands here, whether no answer came after all retries or the server
     * replied with an error status.
     */
    private void onUserDetailsError(ProgressDialog progressDialog, VolleyError error) {
        progressDialog.dismiss();

        // The user will have to authenticate
        // Show them the authentication modal

        OwnerSignInFragment ownerSigninFragment = new OwnerSignInFragment();
        ownerSigninFragment.show(getSupportFragmentManager(), "OwnerSignIn");
    }

    /**
     * The policy text is embedded HTML, converted into styled text for the dialog message.
     */
    private void showPrivacyPolicy() {
        AlertDialog.Builder privacyDialogBuilder = new AlertDialog.Builder(this);

        final String privacyPolicyHtml = "<p>For the Application to provide a safe and useful service, it is important for Rentora to collect, use, and share personal information.</p>\n\n"
                + "<p><br><b>Collection</b></p>\n\n"
                + "<p>Information posted on Rentora is publicly available. If you choose to provide us with personal information, you are consenting to the transfer and storage of that information on our servers. We collect and store the following personal information:</p>\n\n"
                + "<p><br><b>Basic information</b>: Email address, contact information (depending on the service used).</p>\n\n"
                + "<p><br><b>Location permission</b>: We need to collect map location for ensuring better service. User need to grant us access to their location or else any data cannot be collected.</p>\n\n"
                + "<p><br><b>Gallery and Camera access</b>: In order to upload picture Rentora need to access user gallery and camera. This includes better facility.</p>\n\n"
                + "<p><br><b>Storage</b>: For better facility Rentora sometimes requires storage access.</p>\n\n"
                + "<p>.</p>\n\n"
                + "<p><br><b>Use</b></p>\n\n"
                + "<p>We use user\u2019s personal information to:</p>\n\n"
                + "<ul>\n"
                + "<li>Provide our services</li>\n"
                + "<li>Resolve disputes, collect fees, and troubleshoot problems</li>\n"
                + "<li>Encourage safe trading and enforce our policies </li>\n"
                + "<li>Customize users experience, measure interest in our services</li>\n"
                + "<li>Improve our services and inform users about services and updates</li>\n"
                + "<li>Communicate marketing and promotional offers to you according to your preferences</li>\n"
                + "<li>Do other things for users as described when we collect the information</li>\n"
                + "</ul>\n\n"
                + "<p><br><b>Disclosure</b></p>\n\n"
                + "<p>We don't sell or rent user\u2019s personal information to third parties for their marketing purposes without user\u2019s explicit consent. We may disclose personal information to respond to legal requirements, enforce our policies, respond to claims that a posting or other content violates other's rights, or protect anyone's rights, property, or safety.</p>\n\n"
                + "<p><br><b>Communication and email tools</b></p>\n\n"
                + "<p>You agree to receive marketing communications about consumer goods and services on behalf of our third party advertising partners unless you tell us that you prefer not to receive such communications. If you don't wish to receive marketing communications from us, simply indicate your preference by following directions provided with the communication. You may not use our site or communication tools to harvest addresses, send spam or otherwise breach our Terms of Use or Privacy Policy. We may automatically scan and manually filter email messages sent via our communication tools for malicious activity or prohibited content. If you use our tools to send content to a friend, we don't permanently store your friends' addresses or use or disclose them for marketing purposes. To report spam from other users, please contact customer support.</p>\n\n"
                + "<p><br><b>Security</b></p>\n\n"
                + "<p>We use lots of tools (encryption, passwords, physical security) to protect your personal information against unauthorized access and disclosure.</p>\n\n"
                + "<p>All personal electronic details will be kept private by the Service except for those that you wish to disclose.<br />\n"
                + "It is unacceptable to disclose the contact information of others through the Service.<br />\n"
                + "If you violate the laws of your country of residence and/or the terms of use of the Service you forfeit your privacy rights over your personal information.</p>\n\n"
                + "<p><br><b>Children</b></p>\n\n"
                + "<p>According to our policy structure we do not collect information aged under 18. If It happens, may happen unknowingly, we collect information that government approves to collect. To all parents and guardian, we request that if you find your child provided personal information contact us info@rentora.example. We will delete that info from our database.</p>\n\n"
                + "<p><br><b>Contact details</b></p>\n\n"
                + "<p>Customer Support e-mail: <br><b><a href=\"mailto:info@rentora.example\">info@rentora.example</a></b></p>\n\n"
                + "<p><br><b>Advertisement policy</b></p>\n\n"
                + "<p>As Rentora service is totally free, in order to continue this service we need to provide Facebook Audience ads.</p>\n\n"
                + "<p><br><b>Unsubscribe information</b></p>\n\n"
                + "<p>If any time you wish to have your information removed from our active databases, please contact us. Additionally, you will be able to unsubscribe anytime by clicking on the unsubscribe link at the bottom of all our email communications.</p>\n\n"
                + "<p>This website makes use of Display Advertising and uses Remarketing technology with Google Analytics to advertise online. Third-party vendors, including Google, may show our ads on various websites across the Internet, using first-party cookies and third-party cookies together to inform, optimize, and serve ads based on past visits to our website.</p>\n\n"
                + "<p>Visitors can opt-out of Google Analytics for Display Advertising and customize Google Display Network ads using the Ads Preferences Manager.</p>\n";

        // The Html.fromHtml form with a mode flag exists from API 24 (N); older releases use the
        // one-argument form. COMPACT mode separates block elements with single line breaks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            privacyDialogBuilder.setMessage(Html.fromHtml(privacyPolicyHtml, Html.FROM_HTML_MODE_COMPACT));
        } else {
            privacyDialogBuilder.setMessage(Html.fromHtml(privacyPolicyHtml));
        }

        // Neither button simply closes the dialog: rejecting kills the app, and accepting moves on
        // to the language picker.
        privacyDialogBuilder.setTitle(getString(R.string.privacy_policy_title))
                .setNegativeButton(
                        getText(R.string.exit),
                        this::onPrivacyRejected)
                .setPositiveButton(
                        getString(R.string.accept),
                        this::onPrivacyAccepted)
                .create().show();
    }

    private void onPrivacyRejected(DialogInterface dialogInterface, int id) {
        // Re-showing the privacy policy dialog the next time they open the app

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("first_launch", "true").apply();

        // Same exit path as onExitConfirmed.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * The language picker opens right after acceptance, and first_launch is set to "false" so
     * later launches skip the policy. Choosing a language restarts this activity, which then reads
     * "false".
     */
    private void onPrivacyAccepted(DialogInterface dialogInterface, int id) {
        showLanguageDialog();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("first_launch", "false").apply();
    }
}
