package com.welvatia.mobility;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.welvatia.mobility.menu.MenuErector;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaWebView;

/**
 * Main fragment to display what is contained in the shared WebView. This
 * fragment will be displayed when a tab containing a controller is pressed.
 *
 */
public class SenchaWebViewFragment extends Fragment {
    private String _route;
    private String _title;
    private final List<MenuErector> _menuErectors = new ArrayList<MenuErector>();
    private ViewFlipper _flipper;

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.
     * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final ApplicationActivity activity = (ApplicationActivity) this.getActivity();
        // This must come before reading the shared WebView, which would otherwise be null and fail
        // below.
        activity.loadWebViewIfNecessary();
        CordovaWebView webView = MobileToolsApplication.getSharedCordovaWebView();

        // We always attach and detach the webView in here since it is in
        // charge.
        ViewGroup parent = (ViewGroup) webView.getView().getParent();
        // A View can have only one parent. The shared WebView is taken from the previous
        // fragment's flipper before being added here.
        if (parent != null) {
            parent.removeView(webView.getView());
        }

        this._flipper = new ViewFlipper(activity);

        LinearLayout loadingLayout = new LinearLayout(activity);
        loadingLayout.setGravity(Gravity.CENTER);

        ProgressBar bar = new ProgressBar(activity);
        bar.setIndeterminate(true);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.setLayoutParams(layoutParams);
        loadingLayout.addView(bar);

        // Child 0 is the spinner and child 1 the WebView. onDetach relies on index 0 being the
        // spinner.
        this._flipper.addView(loadingLayout);
        this._flipper.addView(webView.getView());

        // We only display the WebView if its the active route.
        String route = MobileToolsApplication.getActiveRoute();

        // This comparison is null-safe, and two null routes count as a match. Otherwise the
        // flipper keeps its first child, the spinner.
        if (route == null ? this._route == null : route.equals(this._route)) {
            int indexOfChild = this._flipper.indexOfChild(webView.getView());
            _flipper.setDisplayedChild(indexOfChild);
        }

        // Navigate to the route
        MobileToolsApplication.navigateToRoute(this._route);

        this._updateActionBarTitle(this._title);

        // Without this, onCreateOptionsMenu is not called and the menu erectors never run.
        setHasOptionsMenu(true);

        return this._flipper;
    }

    @Override
    public void onDetach() {
        // This assumes onCreateView has run; otherwise _flipper is null.
        this.getFlipper().setDisplayedChild(0); // always display spinner
        super.onDetach();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.
     * Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Erectors run in the order they were added, every time the menu is rebuilt.
        for (MenuErector erector : _menuErectors) {
            erector.erect(this.getActivity(), menu);
        }
    }

    /**
     * Set the title for this tab.
     *
     * @param title
     */
    public void setTitle(String title) {
        this._title = title;
        this._updateActionBarTitle(this._title);
    }

    /**
     * Sets the route for this tab. This is the same route that can be
     * navigated to on the WebView.
     *
     * @param route
     */
    public void setRoute(String route) {
        this._route = route;
        // This registers with the app-wide route map, replacing any fragment already stored for
        // this route.
        MobileToolsApplication.setFragmentForRoute(this, _route);
    }

    /**
     * Adds menu erectors to this ViewFragment.
     *
     * @param menuErectors
     *            the menu erectors to be added
     */
    public void addMenuErectors(MenuErector... menuErectors) {
        List<MenuErector> erectors = Arrays.asList(menuErectors);
        this.addMenuErectors(erectors);
    }

    /**
     * Adds a list of menu erectors to this ViewFragment.
     *
     * @param menuErectors
     *            the list of menu erectors to be added
     */
    public void addMenuErectors(List<MenuErector> menuErectors) {
        this._menuErectors.addAll(menuErectors);
        // Before attachment there is no menu to invalidate. Erectors added then are applied at the
        // next onCreateOptionsMenu.
        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    public ViewFlipper getFlipper() {
        return this._flipper;
    }

    /**
     * Removes all menu erectors from this view fragment.
     */
    public void removeAllMenuErectors() {
        this._menuErectors.clear();
        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Updates the action bar title.
     *
     * @param title
     */
    private void _updateActionBarTitle(final String title) {
        // When the fragment is not added, the title is only stored. onCreateView applies it later.
        if (title != null && this.isAdded()) {
            final ApplicationActivity activity = (ApplicationActivity) this.getActivity();
            // The update is posted to the UI thread, so setTitle may be called from other threads.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getSupportActionBar().setTitle(title);

                    // The navigation drawer is optional and is updated only when found by its tag.
                    NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentByTag(NavigationDrawerFragment.TAG);
                    if (drawerFragment != null) {
                        drawerFragment.updateTabTitle(title);
                    }

                }
            });
        }
    }
}
