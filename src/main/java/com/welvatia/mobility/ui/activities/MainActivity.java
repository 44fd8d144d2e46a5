/*
 * Hosts the main screen. On first creation it routes a tabs URI, built from the login intent's
 * tabs URL, to a fragment and adds it under the navigation drawer tag, then sets up the branded
 * toolbar. Back presses go to that drawer fragment, and options menu items hide while the drawer
 * is open.
 */
package com.welvatia.mobility.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.routing.Router;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.util.BrandingManager;

public class MainActivity extends ActionBarActivity {
    private MainApplication mApplication;
    private DrawerLayout drawerLayout;
    private ViewGroup drawerContainer;

    @Override
    protected void onStart() {
        super.onStart();
        mApplication = (MainApplication) getApplication();
        // Runs on every start, so the application is handed this activity again each time it
        // becomes visible.
        mApplication.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerContainer = (ViewGroup) findViewById(R.id.left_drawer);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the FragmentManager restores the tagged drawer fragment, so the tabs
        // fragment is built only on first creation.
        if (fm.findFragmentByTag(NavigationDrawerFragment.TAG) == null) {
            String tabsUrl = getIntent().getStringExtra(
                    LoginActivity.EXTRA_TABS_URL);
            // Encoded, so the tabs URL's own query and fragment stay inside the url parameter.
            Uri uri = Uri.parse("://tabs" + "?url=" + Uri.encode(tabsUrl));
            Fragment frag = Router.getInstance().fragmentForUri(uri, this);
            // Container id 0 adds the fragment without placing it in a view; the tag lets
            // onBackPressed and the router find it later.
            Router.getInstance().addResourceFragment(fm, 0, frag, NavigationDrawerFragment.TAG);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.mfAction);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(BrandingManager.getDefaultColorInt());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // NavigationDrawerToggle invalidates the menu when the drawer opens and closes, which
        // reruns this and flips the visibility of every item.
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerContainer);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        NavigationDrawerFragment f = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentByTag(
                NavigationDrawerFragment.TAG);
        if (f != null) {
            f.onBackPressed();
        } else {
            super.onBackPressed();
            finish();
        }
    }
}
