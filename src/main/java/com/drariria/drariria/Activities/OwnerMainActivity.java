/*
 * Home screen for a signed-in owner, reached from MainActivity after the saved token is checked.
 * It shows the owner's name and phone from shared preferences in the navigation drawer header and
 * opens the add-rent screen from a button. Drawer items lead to the owner's rents, password change
 * or sign-out. Sign-out restarts MainActivity in a cleared task, then posts a logout request and
 * blanks the saved "token" on either answer, so the next owner entry goes to the sign-in dialog.
 */
package com.drariria.drariria.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OwnerMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    TextView nameHeader;
    TextView phoneHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate and inflation, as in MainActivity, so the
        // drawer and toolbar texts use the saved language.
        Utils.applySavedLocale(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu icon to the drawer. syncState sets the icon to match
        // the drawer's state at creation.
        ActionBarDrawerToggle navigationBarToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(navigationBarToggle);
        navigationBarToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header values come from the preferences written by MainActivity.onUserDetailsResponse;
        // empty strings are shown if they were never saved.
        nameHeader = navigationView.getHeaderView(0).findViewById(R.id.tvOwnerMainNavigationHeader1);
        phoneHeader = navigationView.getHeaderView(0).findViewById(R.id.tvOwnerMainNavigationHeader2);
        nameHeader.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_name", ""));
        phoneHeader.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("user_phone", ""));

        final ImageButton addRentButton = findViewById(R.id.btnAddRent);
        addRentButton.setOnClickListener(this::onAddRentClick);
    }

    /**
     * Categories are requested again before AddRentActivity opens.
     */
    private void onAddRentClick(View v) {
        AppDataManager.getInstance().fetchCategories(this);
        Intent intent = new Intent(this, AddRentActivity.class);
        startActivity(intent);
    }

    /**
     * Back first closes an open drawer. Otherwise this activity finishes and MainActivity is
     * started again.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.owner_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The back menu item also returns to MainActivity and finishes this screen.
        if(id == R.id.btnOwnerMainBack) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent;

        // The drawer closes after any item, including sign-out, and returning true marks the item
        // as selected.
        if (id == R.id.nav_my_rents) {
            intent = new Intent(this, RentsOfUserActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_change_password) {
            intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_owner_sign_out) {
            signOut();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Offline, nothing happens apart from the drawer closing. Online, MainActivity starts first
     * with NEW_TASK and CLEAR_TASK, which clears the existing activities from the task. The logout
     * request is added to the shared queue afterwards.
     */
    private void signOut() {
        if(Utils.isNetworkAvailable(this)) {
            // Proceed to the start screen in a fresh task
            Intent intent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // Tell the server to log out; the saved token is cleared once it answers
            JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST, "https://www.rentora.example/api/logout", null,
                    response -> onLogoutResponse(response),
                    error -> onLogoutError(error)
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    // The token is read when Volley builds the headers, before either callback
                    // blanks it.
                    final String ownerToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token", "");
                    headers.put("Authorization", "Bearer " + ownerToken);
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(50000, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppDataManager.getInstance().requestQueue.add(request);
        }
    }

    /**
     * Blanking "token" makes MainActivity.checkLoginStatus go straight to the sign-in dialog next
     * time.
     */
    private void onLogoutResponse(JSONObject response) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("token", "").apply();
        finish();
    }

    /**
     * A failed logout shows a toast and still clears the token locally, so the device ends up
     * signed out either way.
     */
    private void onLogoutError(VolleyError error) {
        Utils.showToast(this, getString(R.string.an_error_occurred));
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("token", "").apply();
        finish();
    }
}
