/*
 * Runs the app's navigation drawer: it builds one stack of screens per drawer item from the loaded
 * model, tracks which item is selected, and decides what the back key does. Each tab's stack
 * starts with the item's root fragment. updateTabStack pushes screens opened inside the tab, and
 * goBack pops them together with the fragment back stack. navItemStack records the order in which
 * items were chosen, so that back at a tab's root returns to the previous item, and at the first
 * one offers to log out. For Refs logins that carry a session cookie, it also collects tab hosts
 * and passes them to CookieSync.
 */
package com.welvatia.mobility.ui.fragments.resource;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.CookieSync;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpClient;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;
import com.welvatia.mobility.routing.Router;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.adapters.NavigationDrawerAdapter;
import com.welvatia.mobility.ui.fragments.DrawerItemClickListener;
import com.welvatia.mobility.ui.fragments.NavigationDrawerToggle;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.models.TabData;
import com.welvatia.mobility.ui.models.navigation.NavigationDrawerModel;
import com.welvatia.mobility.ui.models.navigation.NavigationItem;
import com.welvatia.mobility.util.BrandingManager;
import com.welvatia.mobility.util.ViewUtils;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class NavigationDrawerFragment extends ResourceFragment<NavigationDrawerModel> {
  public static final String TAG = NavigationDrawerFragment.class.getName();
  /**
   * Preference key that decides whether the drawer opens by itself; this class only reads it.
   */
  private static final String HAS_USER_OPENED_NAV_DRAWER = "hasUserOpenedNavDrawer";

  /**
   * Hosts taken from tabs' url query parameters, with no duplicates; it only grows while a Refs
   * session cookie was found.
   */
  private List<String> domainsList = new ArrayList<>();
  /**
   * When true, promptExitDialog does nothing, so back at the root and the logout row both stay
   * silent.
   */
  public boolean preventAppClose;
  private ActionBarDrawerToggle drawerToggleListener;
  /**
   * Set at creation from the shared client's cookie store, only for Refs logins; non-null enables
   * domain collection.
   */
  private HttpCookie refsSessionCookie = null;
  private String actionBarTitle;
  /**
   * Set when back returns to an earlier drawer item; other code reads and clears it through the
   * accessors.
   */
  private boolean isRestorePreviousViewInTab;

  private NavigationDrawerAdapter adapter;
  /**
   * One stack per drawer item, in model order, so index i matches drawer position i; the bottom
   * entry is the item's root screen.
   */
  private List<Stack<TabData>> tabsStacks = new ArrayList<Stack<TabData>>();
  /**
   * -1 until an item has been selected; in that state back finishes the activity.
   */
  private int selectedNavItemIndex = -1;
  private NavigationItem navItem;
  private String _url;
  private Uri _uri;
  private MainActivity activity;
  private String appName;
  private DrawerLayout drawerLayout;
  private ListView drawerList;
  private ViewGroup drawerHeader;
  private DrawerItemClickListener drawerItemClickListener;
  private ListView stickyFooterListView;
  private NavigationDrawerAdapter footerAdapter;
  private ViewGroup headerWrapper;
  private View logoutLayout;
  private TextView label;
  private ImageView icon;
  /**
   * Drawer positions in the order they were selected; a position is not pushed twice in a row, and
   * after a selection its top equals selectedNavItemIndex.
   */
  private Stack<Integer> navItemStack = new Stack<>();
  private int headerColor;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    boolean isRefsLoginProvider;
    UserAccount userAccount = MainApplication.getInstance().getUserAccount();
    // Exact class comparison, so a subclass of RefsLoginProvider does not count.
    if (userAccount.getLoginProvider() != null && userAccount.getLoginProvider().getClass() == RefsLoginProvider.class) {
      isRefsLoginProvider = true;
    } else {
      isRefsLoginProvider = false;
    }

    if (isRefsLoginProvider) {
      IHttpClient client = HttpClientWrapper.getSharedClient();
      if (client != null) {
          CookieStore cookieStore = client.getCookieManager().getCookieStore();
          // If several cookies share the name, the last one in the store's list is kept.
          for (HttpCookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().equals(CookieSync.REFS_SESSION_ID_COOKIE_NAME)) {
              refsSessionCookie = cookie;
            }
          }
      }
    }

    // Retaining the instance keeps the tab stacks, navItemStack and the cookie across activity
    // recreation; onActivityCreated then binds the new activity's views.
    setRetainInstance(true);
  }

  public void onBackPressed() {
    // With nothing selected there is no tab stack to look at, so back closes the activity.
    if (selectedNavItemIndex == -1) {
      getActivity().finish();
    } else {
      TabData topTabData = tabsStacks.get(selectedNavItemIndex).peek();
      Fragment topTabDataFrag = topTabData.mFragment;

      boolean isTopTabDataAWebViewFrag;
      // Exact class comparison, so a subclass of WebViewFragment is handled like any other
      // fragment.
      if (topTabDataFrag.getClass() == WebViewFragment.class) {
        isTopTabDataAWebViewFrag = true;
      } else {
        isTopTabDataAWebViewFrag = false;
      }

      if (isTopTabDataAWebViewFrag) {
        WebViewFragment webViewFragment = (WebViewFragment) topTabDataFrag;
        WebView currentWebView = webViewFragment.getWebView();
        // History inside the web view is used first; only when it cannot go back does back move
        // through the tab stack.
        if (currentWebView != null && currentWebView.canGoBack()) {
          currentWebView.goBack();
        } else {
          goBack();
        }
      } else {
        goBack();
      }
    }
  }

  private void goBack() {
    // Three cases: a screen pushed in this tab is popped; the only screen of the only visited item
    // offers to exit; otherwise the tab is at its root and the item selected before it is
    // restored. Example: after selecting 0 then 2 and opening one screen in tab 2, back pops that
    // screen, the next back returns to item 0, and the one after prompts to exit.
    if (tabsStacks.get(selectedNavItemIndex).size() > 1) {
      tabsStacks.get(selectedNavItemIndex).pop();
      // Undoing the transaction that pushed the screen shows the one below it and keeps the
      // fragment back stack in step with the item stack that gotoPreviousNavItem pops.
      getActivity().getSupportFragmentManager().popBackStack();
    } else if (navItemStack.size() == 1 && tabsStacks.get(selectedNavItemIndex).size() == 1) {
      promptExitDialog();
    } else {
      gotoPreviousNavItem();
    }
  }

  private void gotoPreviousNavItem() {
    // Drops the current position so the one beneath it becomes current again, and sets the flag
    // readers use to restore that tab's view.
    navItemStack.pop();
    selectedNavItemIndex = navItemStack.peek(); //restore the previous value.
    isRestorePreviousViewInTab = true;
    getFragmentManager().popBackStack();
  }

  public void updateTabTitle(String title) {
    // Requires a selected item; with selectedNavItemIndex at -1 the list lookup throws.
    TabData data = tabsStacks.get(selectedNavItemIndex).peek();
    data.mTitle = title;
  }

  private ActionBarDrawerToggle getDrawerToggleListener() {
    // Builds a new toggle on each call; onActivityCreated stores it so resume, configuration and
    // menu events all reach the same instance.
    return new NavigationDrawerToggle(NavigationDrawerFragment.this, drawerLayout, R.string.mf_navigation_OpenDrawer, R.string.mf_navigation_CloseDrawer);
  }

  @Override
  protected void onModelDidLoad() {
    // The footer takes its item out of the list before the tabs are tracked, so positions agree.
    initFooter();
    initNavDrawerTracking();
  }

  @Override
  protected void updateView(FrameLayout view) {
    drawerItemClickListener = new DrawerItemClickListener(NavigationDrawerFragment.this);
    mActionBar.setDisplayShowTitleEnabled(true);
    adapter = new NavigationDrawerAdapter(this);
    drawerList.setAdapter(adapter);
    drawerList.setOnItemClickListener(drawerItemClickListener);
    // The first item opens by itself only when nothing is selected yet, through the same listener
    // a tap uses; a retained instance keeps its earlier selection.
    if (adapter.getCount() > 0 && selectedNavItemIndex == -1) {
      drawerItemClickListener.onItemClick(null, null, 0, 0);
      // Until the preference is set, the drawer is shown open and the title is reset to the app
      // name after the selection.
      if (!hasUserOpenedNavigationDrawer()) {
        drawerLayout.openDrawer(Gravity.LEFT);
        setTitle(appName);
      }
    }
    initHeader();
  }

  private void initFooter() {
    NavigationItem settings = null;
    for (NavigationItem item : getModel().getItems()) {
      // Compared case-insensitively with the localized Settings title; the first item that matches
      // moves to the footer.
      if (item.getTitle().equalsIgnoreCase(getString(R.string.mf_settings_Settings))) {
        settings = item;
        break;
      }
    }

    if (settings != null) {
      // This edits the model's own list, so the position lookup in updateSelectedNavItemIndex sees
      // the list without this entry.
      getModel().getItems().remove(settings);
      // A fixed-size list of one item.
      List<NavigationItem> footerItems = Arrays.asList(settings);
      footerAdapter = new NavigationDrawerAdapter(this);
      footerAdapter.setItems(footerItems);
      stickyFooterListView.setAdapter(footerAdapter);
      // The footer's item is no longer in the list, so it opens on top of the current tab.
      final NavigationItem footerItem = settings;
      stickyFooterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The screen link is read when the item is tapped, and the drawer is closed after
          // loading.
          Router.getInstance().loadResourceFragment(Uri.parse(footerItem.getUrlStringForRel("screen")), getActivity(), footerItem.getTitle());
          drawerLayout.closeDrawer(Gravity.LEFT);
        }
      });
    }
  }

  private void initHeader() {
    String usernameStr = MainApplication.getInstance().getUserAccount().getUserName();
    // A null or empty user name falls back to a fixed placeholder, so the header is never blank.
    if (usernameStr == null || usernameStr.isEmpty()) {
      usernameStr = "Username N/A";
    }
    label.setText(usernameStr);
    // The logout row goes through promptExitDialog, so it obeys preventAppClose and shows the demo
    // warning.
    logoutLayout.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                        promptExitDialog();
                                      }
                                    }
    );
    // The branding color at reduced opacity, computed in getHeaderColor.
    headerWrapper.setBackgroundColor(getHeaderColor());
  }

  private void initNavDrawerTracking() {
    // Built only once: if the stacks already exist on a retained instance, a new model load keeps
    // them and their pushed screens.
    if (tabsStacks.size() == 0) {
        for (NavigationItem item : getModel().getItems()) {
          String url = item.getUrlStringForRel("screen");
          Uri uri = Uri.parse(url);
          TabData tabData = new TabData(url, item.getTitle());
          // Each tab's root fragment is created up front from its screen link, before that item is
          // ever selected.
          tabData.mFragment = Router.getInstance().fragmentForUri(uri, getActivity());
          if (tabData.mFragment instanceof ResourceFragment<?>) {
            ResourceFragment<?> resourceFragment = (ResourceFragment<?>) tabData.mFragment;
            // Only ResourceFragment roots get the item's title; other fragments are stored without
            // one.
            resourceFragment.setTitle(item.getTitle());
          }
          Stack<TabData> tabStack = new Stack<TabData>();
          tabStack.push(tabData);
          tabsStacks.add(tabStack);
        }
    }
  }

  @Override
  public Class<NavigationDrawerModel> resourceClass() {
    return NavigationDrawerModel.class;
  }

  public void replaceTabStackItem(Fragment originalFragment, Fragment newFragment) {
    // Swaps only the top of the current tab, and only when it is the same instance; in any other
    // case the stack is unchanged.
    TabData peekedData = tabsStacks.get(selectedNavItemIndex).peek();
    if (peekedData.mFragment == originalFragment) {
      peekedData.mFragment = newFragment;
    }
  }

  public void updateTabStack(Fragment fragment, String title, Uri uri) {
    // Records a screen opened in the current tab so back can pop it; it does not show the fragment
    // itself.
    TabData tabData = new TabData(uri.toString(), title);
    tabData.mFragment = fragment;
    tabsStacks.get(selectedNavItemIndex).push(tabData);
  }

  @Override
  public void setTitle(String str) {
    // A nested drawer is titled by its parent before it has an action bar.
    if (str != null && mActionBar != null) {
      mActionBar.setTitle(str);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The cast requires the host to be MainActivity; the drawer views are looked up in the
    // activity, not in this fragment's view.
    activity = (MainActivity) getActivity();
    mActionBar = activity.getSupportActionBar();
    mActionBar.setDisplayHomeAsUpEnabled(true);
    mActionBar.setHomeButtonEnabled(true);
    appName = (String) activity.getTitle();
    drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    drawerList = (ListView) activity.findViewById(R.id.drawerList);
    headerWrapper = (ViewGroup) activity.findViewById(R.id.headerInclude);
    logoutLayout = activity.findViewById(R.id.logoutLabel);
    label = (TextView) activity.findViewById(R.id.label);
    icon = (ImageView) activity.findViewById(R.id.icon);
    stickyFooterListView = (ListView) activity.findViewById(R.id.stickyFooterListView);
    drawerToggleListener = getDrawerToggleListener();
    // The toggle listens to the drawer, which links drawer slides with the action bar's home
    // indicator.
    drawerLayout.setDrawerListener(drawerToggleListener);
    if (!hasUserOpenedNavigationDrawer()) {
      drawerLayout.openDrawer(Gravity.LEFT);
    }
  }

  private boolean hasUserOpenedNavigationDrawer() {
    SharedPreferences preferences =  MainApplication.getInstance().getPreferences();
    return preferences.getBoolean(HAS_USER_OPENED_NAV_DRAWER, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Brings the indicator in line with the drawer's open state; the toggle must already exist
    // from onActivityCreated.
    drawerToggleListener.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    drawerToggleListener.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle handles taps on the home icon by opening or closing the drawer; other items go to
    // the superclass.
    if (drawerToggleListener.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void selectNavItemByFragment(Fragment targetFrag) {
    // Compares each tab's root entry by identity, so screens pushed later never match; if nothing
    // matches, nothing happens.
    for (int i = 0; i < tabsStacks.size(); i++) {
      TabData tabData = tabsStacks.get(i).get(0);
      if (tabData.mFragment == targetFrag) {
        drawerItemClickListener.onItemClick(null, null, i, -1);
        break;
      }
    }
  }

  public void updateSelectedNavItemIndex(int position) {
    // The position is pushed unless it is already on top, so tapping the current item again adds
    // no back step. Example: selecting 0, 2, 2, 1 leaves [0, 2, 1].
    if (navItemStack.size() == 0) {
      navItemStack.push(position);
    } else if (navItemStack.size() > 0 && navItemStack.peek() != position) {
      navItemStack.push(position);
    }

    selectedNavItemIndex = position;
    // The position indexes the model list after initFooter's removal, the same order as the tab
    // stacks.
    navItem = getModel().getItems().get(getSelectedNavItemIndex());
    _url = navItem.getUrlStringForRel("screen");
    _uri = Uri.parse(_url);

    if (refsSessionCookie != null) {
      String queryParameter = _uri.getQueryParameter("url");
      if (queryParameter != null) {
        Uri tabUri = Uri.parse(queryParameter);
        String domain = tabUri.getHost();
        if (!domainsList.contains(domain)) {
          domainsList.add(domain);
        }
      }

    }

    // Runs on every selection once any domain is known, and hands over the whole list built so
    // far, not just the new host.
    if (domainsList.size() > 0) {
      MainApplication.getInstance().getUserAccount().setTabsDomains(domainsList);
      CookieSync.duplicateDefaultCookies(domainsList);
    }

    drawerList.setItemChecked(position, true);
    actionBarTitle = navItem.getTitle();
    setTitle(navItem.getTitle());
    drawerLayout.closeDrawer(Gravity.LEFT);
  }

  public boolean isNavDrawerOpen() {
    return drawerLayout.isDrawerOpen(Gravity.LEFT);
  }

  private void promptExitDialog() {
    // Demo accounts see a warning first, and the logout confirmation opens only from that
    // warning's callback.
    if (!preventAppClose) {
      boolean isDemo = MainApplication.getInstance().getUserAccount().getCustomerRecord().isDemo();
      if (isDemo) {
        ViewUtils.showLeavingDemoModeWarningDialog(getActivity(), new Runnable() {
          @Override
          public void run() {
            showLogoutDialog();
          }
        });
      } else {
        showLogoutDialog();
      }
    }
  }

  private void showLogoutDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.mf_generic_Confirm);
    builder.setMessage(R.string.mf_generic_Are_you_sure_you_want_to_exit_);
    String okStr = getResources().getString(android.R.string.ok);
    builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Confirming logs out through the application; cancel has no listener and just closes the
        // dialog.
        MainApplication.getInstance().logout(getActivity());
      }
    });
    String cancelStr = getResources().getString(android.R.string.cancel);
    builder.setNegativeButton(cancelStr, null);
    builder.show();
  }

  /**
   * Keeps the default color's red, green and blue bytes and sets alpha to 178 of 255, about 70%
   * opacity. Example: 0xFF1E88E5 becomes 0xB21E88E5.
   */
  public static int getHeaderColor() {
      int color = BrandingManager.getDefaultColorInt();
      int[] channels = new int[3];
      channels[0] = (color >> 16) & 0xFF;// 2 byte
      channels[1] = (color >> 8) & 0xFF; // 1 byte
      channels[2] = color & 0xFF; // 0 byte
      return Color.argb(178, channels[0], channels[1], channels[2]);
  }

  public String getActionBarTitle() {
    return actionBarTitle;
  }

  public void setActionBarTitle(String actionBarTitle) {
    this.actionBarTitle = actionBarTitle;
  }

  public String get_url() {
    return _url;
  }

  public Uri get_uri() {
    return _uri;
  }

  public boolean isRestorePreviousViewInTab() {
    return isRestorePreviousViewInTab;
  }

  public void setRestorePreviousViewInTab(boolean isRestorePreviousViewInTab) {
    this.isRestorePreviousViewInTab = isRestorePreviousViewInTab;
  }

  public List<Stack<TabData>> getTabsStacks() {
    return tabsStacks;
  }

  public void setTabsStacks(List<Stack<TabData>> tabsStacks) {
    // A non-empty replacement stops initNavDrawerTracking from building the stacks again.
    this.tabsStacks = tabsStacks;
  }

  public int getSelectedNavItemIndex() {
    return selectedNavItemIndex;
  }

  public void setSelectedNavItemIndex(int selectedNavItemIndex) {
    // Skips navItemStack, so a value set here is not recorded for back navigation.
    this.selectedNavItemIndex = selectedNavItemIndex;
  }

  public NavigationItem getNavItem() {
    return navItem;
  }

  public void setNavItem(NavigationItem navItem) {
    this.navItem = navItem;
  }

  public DrawerLayout getDrawerLayout() {
    return drawerLayout;
  }

  public void setDrawerLayout(DrawerLayout drawerLayout) {
    this.drawerLayout = drawerLayout;
  }
}
