/*
 * Hosts the searcher's screens in one fragment container, switched by a bottom navigation bar with
 * home, bookmarks, history and map tabs. Each selection replaces the container's fragment with a
 * new instance, except that the map tab does nothing when a map fragment is already present.
 * Results from started activities are passed on to whichever fragment fills the container.
 */
package com.drariria.drariria.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.drariria.drariria.R;
import com.drariria.drariria.Utils;
import com.drariria.drariria.fragments.BookmarksFragment;
import com.drariria.drariria.fragments.HistoryFragment;
import com.drariria.drariria.fragments.SearcherHomeFragment;
import com.drariria.drariria.fragments.SearcherMapFragment;

/**
 * Activity for tab navigation and fragment switching
 */
public class SearcherMainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searcher_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar is registered as the action bar and then hidden straight away.
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be swiped open.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        BottomNavigationView navigation = findViewById(R.id.bn_searcher_main_activity);
        navigation.setOnNavigationItemSelectedListener((MenuItem item) -> switchFragment(item));
        // Selecting an item in code runs the listener just like a tap, which puts the home
        // fragment into the container at startup.
        navigation.setSelectedItemId(R.id.bn_menu_home);
    }

    /**
     * Handles bottom navigation menu clicks to switch fragments
     * @param item : clicked menu item
     */
    private boolean switchFragment(MenuItem item) {
        // Returning true marks the tapped item as selected; returning false leaves the current
        // selection unchanged.
        FragmentTransaction transaction;
        switch (item.getItemId()) {
            case R.id.bn_menu_home:
                // Home and map fragments are added with tags so they can be found with
                // findFragmentByTag; bookmarks and history are added untagged.
                transaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container_bn_searcher_main_activity,
                                new SearcherHomeFragment(),
                                "SearcherHomeFragment");
                break;

            case R.id.bn_menu_bookmarks:
                transaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container_bn_searcher_main_activity, new BookmarksFragment());
                break;

            case R.id.bn_menu_history:
                transaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container_bn_searcher_main_activity, new HistoryFragment());
                break;

            case R.id.bn_menu_map:
                // the map is already shown
                if (getSupportFragmentManager().findFragmentByTag("SearcherMapFragment") != null) {
                    return false;
                } else {
                    transaction = getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container_bn_searcher_main_activity,
                                    new SearcherMapFragment(),
                                    "SearcherMapFragment");
                }
                break;

            default:
                return false;
        }

        // A single commit serves every branch that built a transaction; branches that return false
        // skip it.
        transaction.commit();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the fragment now in the container, and does nothing when the
        // container is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_bn_searcher_main_activity);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
