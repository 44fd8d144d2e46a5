package com.welvatia.mobility.login;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.DownloadBitmapCommand;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.util.BrandingManager;

import java.util.Set;

/**
 * The Activity class that handles the loading and switching of user name login fragment and the 
 * customer id fragment.
 */
public class LoginActivity extends FragmentActivity {
	// Keys for saving state data
	public static final String CUSTOMER_ID_KEY = "customerId";
	public static final String CURRENT_CUSTOMER_ID_KEY = "CurrentCustomerIdKey";
	public static final String CURRENT_ERROR_MESSAGE_KEY = "CurrentErrorMessageKey";
	public static final String CURRENT_USERNAME_KEY = "CurrentUsernameKey";
	public static final String CURRENT_PASSWORD_KEY = "CurrentPasswordKey";
	public static final String CURRENT_VIEW_KEY = "CurrentViewKey";

	// Views that are managed by this activity
	public static final int USERNAME_LOGIN_VIEW = 0;
	public static final int CHANGE_CUSTOMER_ID_VIEW = 1;

	private ViewGroup mLoginBackground;
	private ImageView mAppLogo;
	private ImageView mJdaBranding;

	/**
	 * Keep a hard reference to the panels to prevent multiple construction and destruction
	 * behaviors between view changes.
	 */
	private UsernameLoginFragment mUsernameLoginFragment;
	/**
	 * Each fragment is created once and reused, so its arguments bundle persists across switches.
	 */
	private CustomerChangeLoginFragment mChangeCustomerFragment;

	private int mCurrentView;
	
	/**
	 * Intent extra key for the tabs URL.
	 */
	public static final String EXTRA_TABS_URL = "com.welvatia.mobility.EXTRA_TABS_URL";

	/**
	 * Intent flags set on the intent that opens this activity after a logout.
	 */
	public static final int FLAG_FROM_LOGOUT = 20141007;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);

		// Initialize background image
		mLoginBackground = (ViewGroup) findViewById(R.id.login_background);
		mAppLogo = (ImageView) findViewById(R.id.jda_logo);

		// Initialize JDA branding image
		mJdaBranding = (ImageView) findViewById(R.id.branding);
		mJdaBranding.setImageDrawable(MainApplication.getInstance().getJdaBranding());

		updateBranding();

		// Check to see if the saved customer ID is valid and if its demo or not
		UserAccount userAccount = MainApplication.getInstance().getUserAccount();
		String storedCustomerId = userAccount.getStoredCustomerId();
		boolean storedCustomerDemoFlag = userAccount.getStoredCustomerDemoFlag();

		// Restore the previously shown view if there is one. Otherwise show the username view for a
		// stored non-demo customer, or the customer id view.
		if (savedInstanceState != null) {
			// -1 means no view was saved.
			mCurrentView = savedInstanceState.getInt(CURRENT_VIEW_KEY, -1);
		}
		else {
			mCurrentView = -1;
		}
		if (mCurrentView != -1) {
			// The screen was changed, so put whatever view they were on back up. The retained
			// fragment comes back with it and is reused, so its request in flight answers here.
			Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (restored instanceof UsernameLoginFragment) mUsernameLoginFragment = (UsernameLoginFragment) restored;
			if (restored instanceof CustomerChangeLoginFragment) mChangeCustomerFragment = (CustomerChangeLoginFragment) restored;
			switchView(mCurrentView, savedInstanceState);
		}
		else if (storedCustomerId == null || storedCustomerId.isEmpty() || storedCustomerDemoFlag) {
			mCurrentView = CHANGE_CUSTOMER_ID_VIEW;
			// We've got a blank slate, so show the customer id panel
			switchView(CHANGE_CUSTOMER_ID_VIEW, savedInstanceState);
		}
		else {
			mCurrentView = USERNAME_LOGIN_VIEW;
			switchView(USERNAME_LOGIN_VIEW, savedInstanceState);
		}
        if (getActionBar() != null) getActionBar().hide();
	}

	@Override
	public void onBackPressed() {
		// Default back handling is used only on the customer id view when its arguments are
		// non-empty. Otherwise the activity finishes.
		if (mCurrentView == CHANGE_CUSTOMER_ID_VIEW && !mChangeCustomerFragment.getArguments().isEmpty()) {
			super.onBackPressed();
		}
		else {
			finish();
		}
	}
	
	/**
	 * Fragments are built only on first use. After that, new arguments reach them through
	 * updateBundleValue, not setArguments. An unknown viewID leaves currentFragment null.
	 */
	public void switchView(int viewID, Bundle arguments) {
		Fragment currentFragment = null;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// Backtracking is disabled
		transaction.disallowAddToBackStack();

		if(arguments == null)
			arguments = new Bundle();

		switch (viewID) {
		case USERNAME_LOGIN_VIEW:
			if (mUsernameLoginFragment == null) {
				mUsernameLoginFragment = new UsernameLoginFragment();

				// Bundle will be handled by setArguments
				mUsernameLoginFragment.setArguments(arguments);
			}

			currentFragment = mUsernameLoginFragment;
			break;

		case CHANGE_CUSTOMER_ID_VIEW:
			if (mChangeCustomerFragment == null) {
				mChangeCustomerFragment = new CustomerChangeLoginFragment();

				String storedCustomerId = MainApplication.getInstance().getUserAccount().getStoredCustomerId();
				if (storedCustomerId != null) {
					// The stored id goes under CUSTOMER_ID_KEY. CustomerChangeLoginFragment reads
					// CURRENT_CUSTOMER_ID_KEY first when it is present.
					arguments.putString(CUSTOMER_ID_KEY, storedCustomerId);
				}

				// Bundle will be handled by setArguments
				mChangeCustomerFragment.setArguments(arguments);
			}

			currentFragment = mChangeCustomerFragment;
			break;
		}

		// For a fragment created just above, this copies the bundle onto itself.
		updateBundleValue(currentFragment, arguments);

		transaction.replace(R.id.fragment_container, currentFragment, null);
		transaction.commit();
		
		mCurrentView = viewID;
	}

	/**
	 * Only string values are copied; a value of another type arrives as null under its key. Does
	 * nothing if either bundle is null. Existing keys in the fragment's bundle are overwritten.
	 */
	public void updateBundleValue(Fragment f, Bundle newValues) {
		Bundle existingValues = f.getArguments();

		if (existingValues == null || newValues == null)
			return;

		// Copy new values over
		Set<String> keys = newValues.keySet();
		for (String k : keys) {
			existingValues.putString(k, newValues.getString(k));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		// Saves the fragments too, so the retained login fragment comes back after a rotation.
		super.onSaveInstanceState(saveInstanceState);

		// Remember which view is showing
		saveInstanceState.putInt(CURRENT_VIEW_KEY, mCurrentView);

		if (mCurrentView == USERNAME_LOGIN_VIEW) {
			// The user has entered a username and/or password and has yet to submit
			EditText usernameField = mUsernameLoginFragment.getUserNameTextField();
			EditText passwordField = mUsernameLoginFragment.getPasswordTextField();

			if (usernameField != null) {
				saveInstanceState.putString(CURRENT_USERNAME_KEY, usernameField.getText().toString());
			}

			if (passwordField != null) {
				saveInstanceState.putString(CURRENT_PASSWORD_KEY, passwordField.getText().toString());
			}
		}
		else {
			// The user has entered the customer id but has yet to press submit and validate
			EditText customerIdField = mChangeCustomerFragment.getCustomerIdTextField();
			if (customerIdField != null) {
				saveInstanceState.putString(CURRENT_CUSTOMER_ID_KEY, customerIdField.getText().toString());
			}

			TextView errorMsgTextField = mChangeCustomerFragment.getErrorMessageTextView();
			String error = null;

			// Retrieve text from the error message field in the customer id activity if it exists
			if (errorMsgTextField.getVisibility() == View.VISIBLE) {
				error = errorMsgTextField.getText().toString();
			}

			// Null is saved when no error is visible, so no stale message is restored.
			saveInstanceState.putString(CURRENT_ERROR_MESSAGE_KEY, error);
		}
	}

	public void updateBranding() {
		updateBackgroundColor();
		updateLogo();
	}

	private void updateBackgroundColor() {
		String backgroundColor = BrandingManager.getStoredCustomerThemeColor();
		if(backgroundColor != null) {
			// A customer theme color hides the default branding image.
			mJdaBranding.setVisibility(View.GONE);
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
			mLoginBackground.setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
		} else {
			mJdaBranding.setVisibility(View.VISIBLE);
		}
	}
	private void updateLogo() {
		String logoUrl = BrandingManager.getStoredCustomerThemeLogo();
		if(logoUrl == null) {
			mAppLogo.setImageBitmap(null);
			mAppLogo.setVisibility(View.GONE);
		} else {

            // The shared client is replaced on every logo update, before the download starts.
            HttpClientWrapper.setSharedClient(new HttpClientWrapper(LoginActivity.this));
			DownloadBitmapCommand downloadAppLogoCommand = new DownloadBitmapCommand(logoUrl, new DownloadBitmapCommand.OnBitmapDownloadHandler() {
				@Override
				public void onBitmapDownloaded(Bitmap bitmap) {
					mAppLogo.setImageBitmap(bitmap);
					mAppLogo.setVisibility(View.VISIBLE);
				}

				@Override
				public void onBitmapDownloadFailure(String error) {
					// If downloading app logo fails, just leave it blank
				}
			});
			downloadAppLogoCommand.execute();
		}
	}
}
