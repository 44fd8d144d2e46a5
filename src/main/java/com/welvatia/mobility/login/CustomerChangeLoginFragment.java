/*
 * Shows the customer id form on the login screen, tinted with BrandingManager's default color, and
 * restores the typed id and any error from the fragment arguments. On submit, an empty trimmed id
 * shows an error at once; otherwise the shared UserAccount looks up the customer record
 * asynchronously while a loading mask covers the screen. On success the customer's branding is
 * loaded first, then a demo customer skips login and goes straight to the main activity, while any
 * other customer returns to the user-name view with the entered id. On failure the returned
 * message is shown.
 */
package com.welvatia.mobility.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.ui.views.LoadingMask;
import com.welvatia.mobility.util.BrandingManager;

/**
 * The support fragment class that renders the customer change view. This changes which customer id the user has
 * associated with their login.
 */
public class CustomerChangeLoginFragment extends Fragment implements View.OnClickListener {
	/**
	 * Recreated in each onCreateView with the current activity; both lookup callbacks hide it.
	 */
	private LoadingMask loadingMask;

	/**
	 * Replaced on each onCreateView; LoginActivity reads them through the getters when saving
	 * state, and they are null until the view exists.
	 */
	private EditText mCustomerIdTextField;
	private TextView mErrorMessageTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int defaultColor = BrandingManager.getDefaultColorInt();
		View rootView = inflater.inflate(R.layout.customerid_activity, container, false);
		
		TextView versionNumberTextView = (TextView) rootView.findViewById(R.id.versionNumber);
		versionNumberTextView.setText(MainApplication.getApplicationVersionName());

		mErrorMessageTextView = (TextView) rootView.findViewById(R.id.customerErrorMsg);
		mCustomerIdTextField = (EditText) rootView.findViewById(R.id.customerIdField);

		Button submitButton = (Button) rootView.findViewById(R.id.submitButton);
		submitButton.setOnClickListener(this);
		submitButton.setBackgroundColor(defaultColor);

		View customerIdToolbarLine = rootView.findViewById(R.id.customerToolbar);
		ShapeDrawable shapeDrawable = new ShapeDrawable();
		shapeDrawable.getPaint().setColor(defaultColor);
		// The toolbar background must be a LayerDrawable; its first layer is swapped for a shape
		// filled with the default color.
		LayerDrawable backgroundDrawable = (LayerDrawable) customerIdToolbarLine.getBackground();
		backgroundDrawable.setDrawableByLayerId(backgroundDrawable.getId(0), shapeDrawable);

		TextView customerIdToolbarTitle = (TextView) rootView.findViewById(R.id.customer_id_toolbar_title);
		customerIdToolbarTitle.setTextColor(defaultColor);

		// Prepare loading indicator
		loadingMask = new LoadingMask(getActivity());
		
		// Restore data from the fragment arguments
		String customerId = "";
		// Text typed before a rotation wins over the stored id; for example, arguments with only
		// CUSTOMER_ID_KEY "acme" fill the field with "acme", and with neither key the field starts
		// empty.
		Bundle extras = getArguments();
		if (extras != null) {
			customerId = extras.getString(LoginActivity.CURRENT_CUSTOMER_ID_KEY);
			if (customerId == null) {
				customerId = extras.getString(LoginActivity.CUSTOMER_ID_KEY);
			}

			if (customerId == null) {
				customerId = "";
			}

			// Read in message from previous state for possible errors
			String errorMsg = extras.getString(LoginActivity.CURRENT_ERROR_MESSAGE_KEY);

			// Any saved message, even an empty one, brings back the error styling.
			if (errorMsg != null) {
				mCustomerIdTextField.setBackgroundResource(R.drawable.edittext_error);
				mErrorMessageTextView.setVisibility(View.VISIBLE);
				mErrorMessageTextView.setText(errorMsg);
			}
		}

		mCustomerIdTextField.setText(customerId);

		// Keep the keyboard from switching to fullscreen extract mode
		mCustomerIdTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Like the user-name fragment, this one survives a rotation, so the customer lookup in
		// flight answers the new activity.
		setRetainInstance(true);
	}

	/**
	 * Saves the visible error, or null, into this fragment's own arguments so a later return to
	 * this view restores it, then hands the untrimmed field text to the user-name view.
	 */
	private void goBackToLogin() {
		LoginActivity loginActivity = (LoginActivity)getActivity();

		// Store the currently shown error message (or null) in this fragment's bundle
		Bundle arguments = new Bundle();
		String errorMessage = null;
		if (mErrorMessageTextView.getVisibility() == View.VISIBLE) {
			errorMessage = mErrorMessageTextView.getText().toString();
		}
		// A hidden error stores null here, so onCreateView later skips the error styling.
		arguments.putString(LoginActivity.CURRENT_ERROR_MESSAGE_KEY, errorMessage);
		loginActivity.updateBundleValue(this, arguments);

		// Populate the fragment bundle with the entered customer id and switch back to login
		arguments = new Bundle();
		arguments.putString(LoginActivity.CUSTOMER_ID_KEY, mCustomerIdTextField.getText().toString());
		// Called before the switch so the background and logo reflect the branding just loaded.
		loginActivity.updateBranding();
		loginActivity.switchView(LoginActivity.USERNAME_LOGIN_VIEW, arguments);
	}

	/**
	 * Marks the shared account as the logged-in user "Demo" without sending credentials, then
	 * opens the main activity and finishes the login activity.
	 */
	private void bypassLogin() {
		// Fake a login success and move to the next activity.
		UserAccount userAccount = MainApplication.getInstance().getUserAccount();
		userAccount.setUserName("Demo");
		userAccount.setLoggedIn(true);

		LoginActivity loginActivity = (LoginActivity)getActivity();
		// The keyboard is hidden only when a view has focus, since hiding needs that view's window
		// token.
		if (loginActivity.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}

		HttpClientWrapper.setSharedClient(new HttpClientWrapper(getActivity().getApplicationContext()));

		Intent intent = MainApplication.getInstance().getLoginCompleteIntent();
		loginActivity.startActivityForResult(intent, 0);
		loginActivity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		loginActivity.finish();
	}

	private void showErrorMessage(String message) {
		mCustomerIdTextField.setBackgroundResource(R.drawable.edittext_error);
		mErrorMessageTextView.setVisibility(View.VISIBLE);
		mErrorMessageTextView.setText(message);
	}
	
	/**
	 * GONE, not INVISIBLE; goBackToLogin and LoginActivity treat any visibility other than VISIBLE
	 * as no error.
	 */
	private void hideErrorMessage() {
		mCustomerIdTextField.setBackgroundResource(R.drawable.edittext_default);
		mErrorMessageTextView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Whitespace-only input such as "  " trims to empty, shows the error and sends no request.
		String customerId = mCustomerIdTextField.getText().toString().trim();
		if (customerId.isEmpty()) {
			showErrorMessage(getResources().getString(R.string.mf_cps_NoCustomerIdPresent));
			return;
		}

		loadingMask.showLoadingMask();

		final UserAccount userAccount = MainApplication.getInstance().getUserAccount();
		userAccount.obtainCustomerRecordForCustomer(customerId, new IRequestHandler() {
			@Override
			public void requestSucceeded() {
				// Deferred until loadCustomerBranding has applied the new customer's branding.
				Runnable brandingCommand = new Runnable() {
					@Override
					public void run() {
						// Turn off loading indicator
						loadingMask.hideLoadingMask();
						hideErrorMessage();

						// The demo flag of the record just fetched chooses between skipping login
						// and returning to the user-name view.
						boolean isDemoCustomer = userAccount.getCustomerRecord().isDemo();
						if (isDemoCustomer) {
							bypassLogin();
						}
						else {
							goBackToLogin();
						}
					}
				};

				BrandingManager.loadCustomerBranding(userAccount.getCustomerRecord(), brandingCommand);
			}

			@Override
			public void requestFailed(String message) {
				// The entered id stays in the field so the user can correct it.
				loadingMask.hideLoadingMask();

				showErrorMessage(message);
			}
		});
	}

	public EditText getCustomerIdTextField() {
		return mCustomerIdTextField;
	}

	public TextView getErrorMessageTextView() {
		return mErrorMessageTextView;
	}
}
