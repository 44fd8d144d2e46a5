/*
 * Shows a modal re-login dialog when a session has expired. WebView cookies are cleared, the
 * username is shown read-only, and the entered password is used to log out and log in again
 * through the account's login provider. A loading mask shows while the request runs. Success syncs
 * cookies and reports to the application; failure reports a failed login. The Exit button
 * dismisses the dialog and logs out, and the username text survives recreation through the saved
 * state.
 */
package com.welvatia.mobility.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.CookieSync;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;

import java.util.List;

public class SessionTimeoutDialogFragment extends DialogFragment{
	public static final String SESSION_TIMEOUT_FRAGMENT_TAG = "SessionTimeoutFragment";
	public static final String SESSION_TIMEOUT_LOADING_MASK_FRAGMENT_TAG = "SessionTimeoutLoadingMask";
	private static final String USER_NAME_TAG = "UserNameTag";

	private EditText _userNameEdit;
	
	
	//UserName value is saved on configuration change
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		// Saves the field's text rather than the account name, so a recreated dialog shows what
		// the user saw.
		String retainedUserName = _userNameEdit.getText().toString();
		saveInstanceState.putString(USER_NAME_TAG, retainedUserName);	
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();     
		// Runs each time the dialog is built, including after rotation, so the WebView's cookies
		// are gone before the new login.
		clearAllCookies(activity);
		View layout = activity.getLayoutInflater().inflate(R.layout.webview_auth_dialog, null);
		TextView instruction = (TextView) layout.findViewById(R.id.instruction);
		_userNameEdit = (EditText) layout.findViewById(R.id.usernameEdit);
		final EditText passwordText = (EditText) layout.findViewById(R.id.passwordEdit);

		final SessionTimeoutLoginLoadingMaskFragment loadingMask = new SessionTimeoutLoginLoadingMaskFragment();
		_userNameEdit.setEnabled(false);
		// Disabled with no input type, so the name can be shown but not edited.
		_userNameEdit.setInputType(InputType.TYPE_NULL);
		instruction.setText(activity.getString(R.string.mf_network_ReLoginPrompt));
		AlertDialog.Builder httpAuthDialogBuilder = new AlertDialog.Builder(activity);
		
		if(savedInstanceState != null && savedInstanceState.containsKey(USER_NAME_TAG) && savedInstanceState.getString(USER_NAME_TAG) != null) {
			String retainedUserName = savedInstanceState.getString(USER_NAME_TAG);
			_userNameEdit.setText(retainedUserName);
		} else {
			_userNameEdit.setText(MainApplication.getInstance().getUserAccount().getUserName());
		}
		 httpAuthDialogBuilder.setTitle(R.string.mf_network_AuthenticationRequired) 
				.setView(layout)
				.setCancelable(false)
				.setPositiveButton(R.string.mf_login_LogIn,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							// With no provider there is nothing to sign in with, so the sign-in fails.
							if (MainApplication.getInstance().getUserAccount().getLoginProvider() == null) {
								MainApplication.sessionTimeoutLoginFailed();
								return;
							}
							loadingMask.show(getActivity().getSupportFragmentManager(),
									SESSION_TIMEOUT_LOADING_MASK_FRAGMENT_TAG);
							final UserAccount userAccount = MainApplication.getInstance().getUserAccount();

							// The name is read from the account, not from the read-only field.
							final String username = userAccount.getUserName();
							final String userPass =  passwordText.getText().toString();
							final CPSCustomerRecord customerRecord = userAccount.getCustomerRecord();
							final List<String> domains = userAccount.getTabsDomains();
							// Compares exact classes, so a subclass of RefsLoginProvider doesn't
							// count.
							final boolean isRefsLoginProvider = userAccount.getLoginProvider() != null &&
							        userAccount.getLoginProvider().getClass() == RefsLoginProvider.class;

							//Log out before logging in again.
							userAccount.getLoginProvider().logout();
							// The values read above are captured now, so the callbacks use the
							// name, password and domains from the moment of the tap.
							userAccount.getLoginProvider().login(username, userPass, customerRecord, new IRequestHandler(){
								@Override
								public void requestFailed(String message) {
									MainApplication.sessionTimeoutLoginFailed();
								}

								@Override
								public void requestSucceeded() {
									userAccount.setUserName(username);
								    userAccount.setLoggedIn(true);

								    // WebView cookies are synced before success is reported, and
								    // for the Refs provider CookieSync is also handed the tab
								    // domains.
								    HttpClientWrapper.getSharedClient().synchronizeWebViewCookies(activity);
									if (isRefsLoginProvider) {
										CookieSync.duplicateDefaultCookies(domains);
									}
								    
								    MainApplication.sessionTimeoutLoginSucceeded();
								    SessionTimeoutDialogFragment.this.dismiss();
								}
								
							});
						}
						}
					)
				.setNegativeButton(activity.getString(R.string.mf_generic_Exit),
					new DialogInterface.OnClickListener() {
						 
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
					    	 SessionTimeoutDialogFragment.this.dismiss();
					    	 MainApplication.getInstance().logout(SessionTimeoutDialogFragment.this.getActivity());
					    	 
						     }
						});
		 
		       
			 AlertDialog dialog = httpAuthDialogBuilder.create();
		     dialog.setCanceledOnTouchOutside(false);
			 // The dialog is cancelable, but outside touches are ignored and the key listener
			 // below swallows BACK, so neither closes it.
			 dialog.setCancelable(true);
             dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                 @Override
                 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                     if(keyCode == KeyEvent.KEYCODE_BACK){
                         // Returning true for both the down and up events of BACK consumes the key
                         // entirely.
                         return true;
                     }else {
                         return false; // pass on to be processed as normal
                     }
                 }
             });
		   
			 return dialog;
		 }
	
	
	public void clearAllCookies(Context context){  
	      // createInstance must come first, as CookieSyncManager.getInstance throws until it has
	      // been called; sync() then pushes the removal of every cookie to storage.
	      CookieSyncManager.createInstance(context);  
	      CookieManager cm = CookieManager.getInstance();  
	      cm.removeAllCookie();  
	      CookieSyncManager.getInstance().sync();  
	}
	         
	}
