/*
 * Hosts one JavaScript-enabled WebView in a fragment and loads the URL given through setUrl the
 * first time a view is requested. The WebView is kept in a field and returned again on later view
 * creations, so its page and history survive the fragment's view being rebuilt. When a page asks
 * for HTTP authentication, the client shows a dialog that either passes the typed user name and
 * password to the handler or cancels the request. setUrl must be called before the first
 * onCreateView, because a later call never reloads the page.
 */
package com.welvatia.mobility.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatia.mobility.R;

public class WebViewFragment extends Fragment {

  private WebView _webView;

  private String _url;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    if (_webView == null) {
      _webView = _createWebView();
      // _url is read only here, when the WebView is first built, and never again.
      _webView.loadUrl(_url);
    } else {
        // Reuse the existing WebView; detach it from its previous parent first
        ViewGroup parent = (ViewGroup)_webView.getParent();
        // A view can have only one parent, so it must be detached before the new container adds it
        // again.
        if (parent != null) {
            parent.removeView(_webView);
        }
    }
    
    return _webView;
  }

  public WebView getWebView() {
    return _webView;
  }

  public void setUrl(final String url) {
    _url = url;
  }

  private WebView _createWebView() {
    final WebView webView = new WebView(getActivity());
    final WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host,
          final String realm) {
        _showHttpAuthDialog(handler, host);
      }
    });

    return webView;
  }

  private void _showHttpAuthDialog(final HttpAuthHandler handler, final String host) {
    final View layout = getActivity().getLayoutInflater().inflate(R.layout.webview_auth_dialog, null);
    final TextView instruction = (TextView) layout.findViewById(R.id.instruction);
    // String.format puts the host into the resource text; if the text has no placeholder, the host
    // is ignored.
    instruction.setText(String.format(getString(R.string.mf_network_ServerRequiresCredentials), host));
    final AlertDialog.Builder httpAuthDialogBuilder = new AlertDialog.Builder(getActivity());
    // Because the dialog cannot be cancelled, back or an outside tap cannot dismiss it, so one of
    // the two buttons must settle the handler.
    httpAuthDialogBuilder
      .setTitle(R.string.mf_network_AuthenticationRequired)
      .setView(layout).setCancelable(false)
      .setPositiveButton(R.string.mf_login_LogIn, new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // The fields are read when the button is tapped, so the values are what the user
            // typed; empty fields are passed as empty strings.
            EditText etUserName = (EditText)layout.findViewById(R.id.usernameEdit);
            String userName = etUserName.getText().toString();
            EditText etUserPass = (EditText)layout.findViewById(R.id.passwordEdit);
            String userPass = etUserPass.getText().toString();
            handler.proceed(userName, userPass);
        }

      })
      .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            handler.cancel();
        }

      })
      .create().show();
  }
}
