package com.welvatia.mobility.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.welvatia.mobility.networking.IHttpClient;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.ui.views.LoadingMask;
import com.welvatia.mobility.util.ToastUtils;
import com.welvatia.mobility.util.ViewUtils;

/**
 * This is the username/password login view for the application.
 */
public class UsernameLoginFragment extends Fragment implements View.OnClickListener
{
	/**
	 * The username text field.
	 */
	private EditText mUsernameTextField;
	/**
	 * The password text field.
	 */
	private EditText mPasswordTextField;
	/**
	 * The loading mask.
	 */
	private LoadingMask mLoadingMask;
	/**
	 * The login button
	 */
	private Button mLoginButton;
	/**
	 * The customer button
	 */
	private Button mCustomerButton;
	
	/**
	 * Invoked when the fragment needs to create a view.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Both lookups are repeated each time the view is created. Because the instance is
		// retained, this runs again for every new activity, and the fields are rebound to the new
		// views.
		final MainApplication mainApplication = MainApplication.getInstance();
		final UserAccount userAccount = mainApplication.getUserAccount();
		View view = inflater.inflate(R.layout.activity_login, container, false);
		
		// Set application title
		final TextView loginTitle = (TextView)view.findViewById(R.id.login_title);
		loginTitle.setText(mainApplication.getAppTitle());
		 
		// Set up the login button click listener.
		mLoginButton = (Button)view.findViewById(R.id.login);
		mLoginButton.setOnClickListener( this );
		
		// The user name and password fields.
		mUsernameTextField = (EditText)view.findViewById(R.id.username);
		mUsernameTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		mPasswordTextField = (EditText)view.findViewById(R.id.password);
		mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		// Check for a saved user to pre-populate the username
		String username = null;
		// Arguments are optional. Without them, neither field is pre-filled and focus is not
		// changed here.
		Bundle extras = getArguments();
		if( extras != null )
		{
			// See if user called us back from obtaining CPS
			username = extras.getString(LoginActivity.CURRENT_USERNAME_KEY);             
            // A username passed in the arguments takes precedence over the stored account name.
            // The password is only restored together with it.
            if( username != null )
			{
				mUsernameTextField.setText(username);
				
				// Check for a current password
				String currentPassword = extras.getString(LoginActivity.CURRENT_PASSWORD_KEY);
				if( currentPassword != null )
					mPasswordTextField.setText(currentPassword);
			}
            else
            {
        		// User is returning, so just pre-populate
    			username = userAccount.getUserName();

    			// An empty stored name counts as no name, so the password field only takes focus
    			// when a username has been filled in before it.
    			if( username != null && username.length() > 0 )
    			{
    				// Populate the username
    				mUsernameTextField.setText(username);
    						
    				// Focus the password field.
    				focusOnPasswordEditText();
    			}
            }
			
			// Started with the special launch flags value
			if( getActivity().getIntent().getFlags() == LoginActivity.FLAG_FROM_LOGOUT )
			{
				// Focus the username field with the cursor at its end
				mUsernameTextField.requestFocus();
				// A selection at the text length puts the cursor after the last character. For an
				// empty field that is position 0.
				mUsernameTextField.setSelection(mUsernameTextField.getText().length());
			}
		}
		
		// This button shows two different strings depending on whether customer has been obtained
		mCustomerButton = (Button)view.findViewById(R.id.customer);        
		// A null stored customer shows the change-customer label. Otherwise the label resource is
		// used as a format string with the ID as its only argument.
		String customerId = userAccount.getStoredCustomerId();        
        if( customerId == null )
        {
        	mCustomerButton.setText(getString(R.string.mf_cps_ChangeCustomerButton));
        }
        else
        {       	
        	String label = getActivity().getString(R.string.mf_cps_NotWithCustomerLabel);
        	label = String.format( label, customerId );
        	mCustomerButton.setText(label);
        }

		// Now set the click listener for the customer button.
        mCustomerButton.setOnClickListener(this);
        
		// The loading mask and show it if we are already logging in.
		mLoadingMask = new LoadingMask( getActivity() );
		// The logging-in flag lives on the shared account, so a login started before the view was
		// recreated shows the mask again on the new view.
		if( userAccount.isLoggingIn() )
		{
			mLoadingMask.showLoadingMask();
		}

		return view;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// The same fragment object survives configuration changes, so callbacks of a request in
		// flight still update this instance's mask and buttons.
		setRetainInstance( true );
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// The mask is hidden so it does not outlive the fragment's attachment to an activity.
		mLoadingMask.hideLoadingMask();
	}

	/**
	 * Called when the login or customer buttons are pressed.
	 * 
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick( View v )
	{
		// Both buttons share this listener, and the view ID picks the action. Clicks from any
		// other view do nothing.
		switch( v.getId() )
		{
			case R.id.login :
				attemptLogin();
			break;
			case R.id.customer :
				changeCustomer();
			break;
		}
	}
	
	/**
	 * @return The username text field.
	 */
	public EditText getUserNameTextField()
	{
		return mUsernameTextField;
	}
	
	/**
	 * @return The password text field.
	 */
	public EditText getPasswordTextField()
	{
		return mPasswordTextField;
	}
			
	/**
	 * Attempt to log the user in.
	 */
	private void attemptLogin()
	{
		final MainApplication mainApplication = MainApplication.getInstance();
		final UserAccount userAccount = mainApplication.getUserAccount();
		String customerId = userAccount.getStoredCustomerId();
		// Inputs are trimmed, so entries of only whitespace count as empty. Checks run in the
		// order customer, username, password, and only the first missing value is reported.
		String userName = mUsernameTextField.getText().toString().trim();
		String password = mPasswordTextField.getText().toString().trim();
				
		// If they have no customer, username or password specified then do nothing.
		if( customerId == null || customerId.isEmpty() )
		{
			ToastUtils.makeText(getActivity(), R.string.mf_cps_PleaseEnterCustomer );
		}
		else if( userName.isEmpty() )
		{
			ToastUtils.makeText(getActivity(), R.string.mf_login_NoUserNameEntered );
		}
		else if( password.isEmpty() )
		{
			ToastUtils.makeText(getActivity(), R.string.mf_login_NoPasswordEntered );
		}
		else
		{
			// Disable the login and customer buttons
			mLoginButton.setEnabled(false);
			mCustomerButton.setEnabled(false);

			// Show the loading mask
			mLoadingMask.showLoadingMask();
			
			// Set a flag to indicate that we're logging into the server.
			userAccount.setLoggingIn(true);
			
			// Start the login process.
			obtainCustomerEnvironment(userAccount, getActivity());
		}
	}
	
	/**
	 * Change the customer.
	 * 
	 * @note This kicks off the CPS authentication process.
	 */
	private void changeCustomer()
	{      
        // The host activity must be a LoginActivity, or the cast below throws. The stored customer
        // ID may be null and is passed as is.
        Bundle bundle = new Bundle();
        bundle.putString(LoginActivity.CUSTOMER_ID_KEY, MainApplication.getInstance().getUserAccount().getStoredCustomerId());
        ((LoginActivity) getActivity()).switchView(LoginActivity.CHANGE_CUSTOMER_ID_VIEW, bundle);
	}
	
	/**
	 * Obtains the customer record for the current customer.
	 */
	private void obtainCustomerEnvironment( final UserAccount userAccount, final Activity activity )
	{	
		// The customer record is fetched first, and login starts only from its success callback,
		// because performLogin reads that record from the account.
		final String customerString = userAccount.getStoredCustomerId();
		
		// Get the customer record information before logging in.
		userAccount.obtainCustomerRecordForCustomer( customerString, new IRequestHandler() 
		{	
			// The retained fragment answers the activity it is attached to now, which a rotation
			// replaces while the request is in flight.
			@Override
			public void requestSucceeded()
			{
				performLogin(userAccount, isAdded() ? getActivity() : activity);
			}
			
			// This failure path restores the buttons, the mask and the logging-in flag so the
			// screen is usable again.
			@Override
			public void requestFailed( String message )
			{
				// Show an error message than could not get customer information
				ViewUtils.createErrorDialog(message, isAdded() ? getActivity() : activity);
				
				// Enable buttons
				mLoginButton.setEnabled( true );
				mCustomerButton.setEnabled(true);
				
				// Hide the loading mask
				mLoadingMask.hideLoadingMask();
				
				// The user has completed the login process.
				userAccount.setLoggingIn(false);
			}
		} );
		
	}
	
	private void performLogin( final UserAccount userAccount, final Activity activity )
	{
		// Get the Customer Record for the Customer ID
		final CPSCustomerRecord customerRecord = userAccount.getCustomerRecord();
        
		// The fields are read again here instead of being passed from attemptLogin, so any edits
		// made while the customer record loaded are what get sent. The password is sent as typed.
		final String username = mUsernameTextField.getText().toString().trim();
		final String password = mPasswordTextField.getText().toString();
		
		// The shared client may be null. The cache is only cleared when a client exists, and
		// always before the login request starts.
		IHttpClient client = HttpClientWrapper.getSharedClient();
		if( client != null )
			client.clearCache();
	    
		// Start the login process
		userAccount.getLoginProvider().login(username, password, customerRecord,
			new IRequestHandler()
			{
				@Override
				public void requestSucceeded()
				{
					final Activity current = isAdded() ? getActivity() : activity;
					// Set the username and that we are logged in.
					userAccount.setUserName(username);
					// Name and logged-in state are set before the cookie sync and before the next
					// activity starts, so anything launched can read them.
					userAccount.setLoggedIn(true);

					HttpClientWrapper.getSharedClient().synchronizeWebViewCookies(current);

					// Hide the keyboard.
					if( current.getCurrentFocus() != null )
					{
						InputMethodManager imm = (InputMethodManager)current.getSystemService( Context.INPUT_METHOD_SERVICE );
						// The keyboard is hidden through the focused view's window token before
						// this activity finishes.
						imm.hideSoftInputFromWindow( current.getCurrentFocus().getWindowToken(), 0 );
					}

					// Now start the new intent
					Intent intent = MainApplication.getInstance().getLoginCompleteIntent();
					current.startActivityForResult( intent, 0 );

					// Hide the loading mask.
					mLoadingMask.hideLoadingMask();

					// The user has completed the login process.
					userAccount.setLoggingIn( false );

					// The override applies to the activity start or finish next to it, so it must
					// stay between startActivityForResult and finish.
					current.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

					// Kill the login activity.
					current.finish();
				}

				@Override
				public void requestFailed( String message )
				{
					final Activity current = isAdded() ? getActivity() : activity;
					// Enable the currently disabled components (login and customer buttons).
					mLoginButton.setEnabled( true );
					mCustomerButton.setEnabled(true);

					// Display a message to the user that authentication failed.
					if( message == null )
						message = getString(R.string.mf_login_AuthenticationFailed);
					// A null message falls back to the generic authentication-failed string. A
					// non-null message is shown as given.
					ViewUtils.createErrorDialog(message, current);

					// Hide the loading mask.
					mLoadingMask.hideLoadingMask();

					// The user has completed the login process.
					userAccount.setLoggingIn(false);
				}
			} );
	}
	
	/**
	 * Set focus to the password edit text view and show the keyboard to the user.
	 */
	private void focusOnPasswordEditText()
	{
		mPasswordTextField.requestFocus();		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard rather than forcing it, so calling it while the keyboard is
		// already visible hides it.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
