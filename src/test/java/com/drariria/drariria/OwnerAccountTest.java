/*
 * Exercises the owner's account flows: sign-in, the start-screen token check, sign-up, the owner
 * screen, password change and sign-out. startMain marks first_launch false and builds a fresh
 * MainActivity before each test. The helpers type into fields, click and poll for an expected
 * toast, wait for and take the next started activity, and reach the owner screen with a token
 * fetched by login. Tests confirm changes on the server side through login and call, and on the
 * device through shared preferences and AppDatabase.
 */
package com.drariria.drariria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drariria.drariria.Activities.AddRentActivity;
import com.drariria.drariria.Activities.ChangePasswordActivity;
import com.drariria.drariria.Activities.MainActivity;
import com.drariria.drariria.Activities.OwnerMainActivity;
import com.drariria.drariria.Activities.OwnerSignUpActivity;
import com.drariria.drariria.Activities.RentsOfUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The owner's account jobs, from "Enter as owner" on the start screen. */
public class OwnerAccountTest extends ServerTest {

    private MainActivity main;

    @Before
    public void startMain() {
        // Saved before the activity is built, so its start-up already sees the value.
        prefs().edit().putString("first_launch", "false").apply();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View signInDialog(MainActivity from) {
        from.findViewById(R.id.btnEnterAsOwner).performClick();
        // The sign-in form is a fragment tagged "OwnerSignIn" that appears after the click, hence
        // the wait before its view is read.
        waitFor(() -> from.getSupportFragmentManager().findFragmentByTag("OwnerSignIn") != null);
        return from.getSupportFragmentManager().findFragmentByTag("OwnerSignIn").getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits for the toast. */
    private static void tapFor(View button, String toast) {
        // The toast record is cleared first, so a toast with the same text from an earlier step
        // cannot satisfy the wait.
        ShadowToast.reset();
        button.performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static <T extends Activity> T opened(Activity from, Class<T> expected) {
        // peek leaves the intent queued for next() to take, so the wait does not consume it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    private static String started(Activity from) {
        // get removes the intent from the queue, so successive calls read successive launches in
        // order.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Enters as owner with a token the server knows. */
    private OwnerMainActivity ownerScreen() throws Exception {
        // A fresh token is fetched from the server and saved first, so entering as owner takes the
        // token path and skips the sign-in dialog.
        prefs().edit().putString("token", login("owner@example.com", "owner123").getJSONObject("data").getString("token")).apply();
        main.findViewById(R.id.btnEnterAsOwner).performClick();
        return opened(main, OwnerMainActivity.class);
    }

    private void assertOwnerSaved() {
        // The six saved fields are joined with slashes so one assertion shows the whole record;
        // user_type is "user" and user_id is 3 for this account.
        assertEquals("Karim Hossain/user/3/House 40, Road 3, Mirpur 10, Dhaka/8801711000003/owner@example.com",
                String.join("/", prefs().getString("user_name", ""), prefs().getString("user_type", ""),
                        prefs().getString("user_id", ""), prefs().getString("user_address", ""),
                        prefs().getString("user_phone", ""), prefs().getString("user_email", "")));
        // Sign-in also leaves a number marked verified in AppDatabase, and it is not the one saved
        // as user_phone.
        assertTrue(AppDatabase.getInstance(main).isPhoneNumberVerified("8801811000033"));
    }

    /**
     * Fires the drawer item through the NavigationView's menu directly, without opening the drawer
     * first.
     */
    private static void drawerItem(OwnerMainActivity owner, int id) {
        ((NavigationView) owner.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void enterWithoutTokenOrWithRefusedTokenOpensSignIn() {
        signInDialog(main);
        // First no token, then a token the server refuses: both starts must show the sign-in
        // dialog.
        prefs().edit().putString("token", "unknown").apply();
        // A new MainActivity is built so that its start-up reads the refused token just saved.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        signInDialog(again);
        // A refused token starts no activity.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void enterWithKnownTokenSavesDetailsAndOpensOwnerScreen() throws Exception {
        ownerScreen();
        assertOwnerSaved();
    }

    @Test
    public void signInNamesEmptyFieldsAndRefusesWrongOrBanned() {
        View dialog = signInDialog(main);
        View button = dialog.findViewById(R.id.btnOwnerSignIn);
        // Each tap fills one more field, so each toast names the first problem left: empty email,
        // empty password, wrong password, then an account the server reports as banned.
        tapFor(button, main.getString(R.string.email_required));
        type(dialog, R.id.etOwnerSignInEmail, "owner@example.com");
        tapFor(button, main.getString(R.string.password_required));
        type(dialog, R.id.etOwnerSignInPassword, "wrong1");
        tapFor(button, main.getString(R.string.wrong_credentials));
        type(dialog, R.id.etOwnerSignInEmail, "banned@example.com");
        type(dialog, R.id.etOwnerSignInPassword, "banned123");
        tapFor(button, main.getString(R.string.account_banned));
        // None of the refused attempts starts an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signInSavesOwnerAndOpensOwnerScreen() {
        View dialog = signInDialog(main);
        type(dialog, R.id.etOwnerSignInEmail, "owner@example.com");
        type(dialog, R.id.etOwnerSignInPassword, "owner123");
        dialog.findViewById(R.id.btnOwnerSignIn).performClick();
        opened(main, OwnerMainActivity.class);
        assertOwnerSaved();
        // A non-empty token is saved, beside the user fields checked by assertOwnerSaved.
        assertTrue(prefs().getString("token", "").length() > 0);
    }

    @Test
    public void signInLinksOpenResetPageAndSignUp() {
        View dialog = signInDialog(main);
        dialog.findViewById(R.id.tvForgotPassword).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        // The forgot-password link opens the reset page in a browser through ACTION_VIEW rather
        // than an in-app screen.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.rentapp.example/password/reset", browser.getDataString());
        dialog.findViewById(R.id.tvSignUp).performClick();
        next(main, OwnerSignUpActivity.class);
    }

    @Test
    public void signUpNamesFirstMissingFieldOrMismatchAndCancels() {
        // Found in main's own view tree, without opening the sign-in dialog.
        main.findViewById(R.id.tvSignUp).performClick();
        OwnerSignUpActivity signUp = next(main, OwnerSignUpActivity.class);
        View button = signUp.findViewById(R.id.btnOwnerSignup);
        View form = signUp.getWindow().getDecorView();
        // Name, email and password are filled one per tap; with the confirmation still empty, the
        // last tap reports that the passwords do not match.
        tapFor(button, main.getString(R.string.name_required));
        type(form, R.id.etOwnerSignupFullname, "Selim Reza");
        tapFor(button, main.getString(R.string.email_required));
        type(form, R.id.etOwnerSignupEmail, "selim@example.com");
        tapFor(button, main.getString(R.string.password_required));
        type(form, R.id.etOwnerSignupPassword, "selim123");
        tapFor(button, main.getString(R.string.passwords_did_not_match));
        // Cancel starts MainActivity and finishes the sign-up screen.
        signUp.findViewById(R.id.btnOwnerSignupCancel).performClick();
        next(signUp, MainActivity.class);
        assertTrue(signUp.isFinishing());
    }

    private OwnerSignUpActivity signUp(String email) {
        main.findViewById(R.id.tvSignUp).performClick();
        OwnerSignUpActivity signUp = next(main, OwnerSignUpActivity.class);
        View form = signUp.getWindow().getDecorView();
        type(form, R.id.etOwnerSignupFullname, "Selim Reza");
        type(form, R.id.etOwnerSignupEmail, email);
        type(form, R.id.etOwnerSignupPhone, "8801911000005");
        type(form, R.id.etOwnerSignupPassword, "selim123");
        // Password and confirmation match, so only the server can refuse what this form sends.
        type(form, R.id.etOwnerSignupConfirmPassword, "selim123");
        type(form, R.id.etOwnerSignupPermanentAddress, "Uttara, Dhaka");
        return signUp;
    }

    @Test
    public void signUpOfNewAccountSavesItAndOpensOwnerScreen() throws Exception {
        OwnerSignUpActivity signUp = signUp("selim@example.com");
        signUp.findViewById(R.id.btnOwnerSignup).performClick();
        opened(signUp, OwnerMainActivity.class);
        assertTrue(signUp.isFinishing());
        // user_id is left out of this check, unlike assertOwnerSaved, and the other five fields
        // come from the form just sent.
        assertEquals("Selim Reza/user/Uttara, Dhaka/8801911000005/selim@example.com",
                String.join("/", prefs().getString("user_name", ""), prefs().getString("user_type", ""),
                        prefs().getString("user_address", ""), prefs().getString("user_phone", ""),
                        prefs().getString("user_email", "")));
        // The saved token is accepted by the server: user_details answers 200 with it.
        assertEquals(200, call("/api/user_details", prefs().getString("token", ""), null).getResponseCode());
    }

    @Test
    public void signUpShowsServerFieldErrors() {
        OwnerSignUpActivity signUp = signUp("owner@example.com");
        // The server's field error becomes the toast text, the field name followed by its message
        // array, and no screen opens.
        tapFor(signUp.findViewById(R.id.btnOwnerSignup), "Email ERROR: [\"The email has already been taken.\"]");
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void ownerScreenShowsOwnerAndOpensItsScreens() throws Exception {
        OwnerMainActivity owner = ownerScreen();
        // The drawer header is header view 0 and shows the saved name and phone.
        View header = ((NavigationView) owner.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Karim Hossain", ((TextView) header.findViewById(R.id.tvOwnerMainNavigationHeader1)).getText().toString());
        assertEquals("8801711000003", ((TextView) header.findViewById(R.id.tvOwnerMainNavigationHeader2)).getText().toString());
        drawerItem(owner, R.id.nav_my_rents);
        // Each started() call takes one launch, so the two drawer items and the add button are
        // checked in the order they fired.
        assertEquals(RentsOfUserActivity.class.getName(), started(owner));
        drawerItem(owner, R.id.nav_change_password);
        assertEquals(ChangePasswordActivity.class.getName(), started(owner));
        owner.findViewById(R.id.btnAddRent).performClick();
        assertEquals(AddRentActivity.class.getName(), started(owner));
    }

    @Test
    public void ownerScreenBackClosesDrawerThenMenuBackReturns() throws Exception {
        OwnerMainActivity owner = ownerScreen();
        DrawerLayout drawer = owner.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes the drawer: no activity starts and the screen
        // does not finish.
        owner.onBackPressed();
        // A frame after the closing slide has run its time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the drawer's settled position after the clock has moved.
        drawer.computeScroll();
        waitFor(() -> !drawer.isDrawerOpen(GravityCompat.START));
        assertNull(shadowOf(owner).getNextStartedActivity());
        assertFalse(owner.isFinishing());
        // The back item in the options menu starts MainActivity and finishes the owner screen.
        shadowOf(owner).clickMenuItem(R.id.btnOwnerMainBack);
        assertEquals(MainActivity.class.getName(), started(owner));
        assertTrue(owner.isFinishing());
    }

    private ChangePasswordActivity changePassword(String newPassword, String confirmation) throws Exception {
        OwnerMainActivity owner = ownerScreen();
        drawerItem(owner, R.id.nav_change_password);
        ChangePasswordActivity screen = next(owner, ChangePasswordActivity.class);
        View form = screen.getWindow().getDecorView();
        // The old password is always the right one, so only the new password and its confirmation
        // decide the outcome.
        type(form, R.id.etChangePasswordOldPassword, "owner123");
        type(form, R.id.etChangePasswordNewPassword, newPassword);
        type(form, R.id.etChangePasswordNewPasswordConfirmation, confirmation);
        return screen;
    }

    @Test
    public void changePasswordRefusesShortOrMismatchedAndCancels() throws Exception {
        // "short" has five characters and is refused for length first; "longer1" passes the length
        // check but no longer matches the confirmation.
        ChangePasswordActivity screen = changePassword("short", "short");
        View save = screen.findViewById(R.id.btnChangePasswordSave);
        tapFor(save, main.getString(R.string.password_length_required));
        type(screen.getWindow().getDecorView(), R.id.etChangePasswordNewPassword, "longer1");
        tapFor(save, main.getString(R.string.passwords_did_not_match));
        // Neither refused attempt changed the server: the old password still logs in.
        assertEquals("success", login("owner@example.com", "owner123").getString("message"));
        screen.findViewById(R.id.btnChangePasswordCancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changePasswordChangesItOnServerAndShowsItsAnswer() throws Exception {
        ChangePasswordActivity screen = changePassword("newpass1", "newpass1");
        // The answer comes after 11 s, past the old 10 s wait, and the change is not sent twice.
        server.delayNextReply("/api/change_password", 11000);
        // The toast is the server's own success message.
        tapFor(screen.findViewById(R.id.btnChangePasswordSave), "Password changed successfully.");
        assertEquals("success", login("owner@example.com", "newpass1").getString("message"));
        // After the change the new password logs in and the old one is refused.
        assertEquals("error", login("owner@example.com", "owner123").getString("message"));
    }

    @Test
    public void signOutForgetsTokenAndEnterAsksToSignIn() throws Exception {
        OwnerMainActivity owner = ownerScreen();
        String token = prefs().getString("token", "");
        drawerItem(owner, R.id.nav_owner_sign_out);
        MainActivity start = next(owner, MainActivity.class);
        waitFor(owner::isFinishing);
        // The token is reset to an empty string, not removed: read with a null default it still
        // gives "".
        assertEquals("", prefs().getString("token", null));
        // The old token is also revoked on the server, which now answers 401 to it.
        assertEquals(401, call("/api/user_details", token, null).getResponseCode());
        // The MainActivity opened by sign-out asks for sign-in again.
        signInDialog(start);
    }
}
