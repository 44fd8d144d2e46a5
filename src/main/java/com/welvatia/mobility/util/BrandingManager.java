/*
 * Fetches a customer's branding from its server and caches the theme color and logo URL in the
 * application's SharedPreferences, where the getters and the tint helper read them.
 * loadCustomerBranding takes the customer's "MPDT" URL, appends a "Branding" path segment and
 * sends a GET through a newly installed shared HttpClientWrapper. The response's brandItems supply
 * a logo chosen by device resolution name and a theme color. A null customer, a missing URL, bad
 * JSON and request failure each clear both stored values and then run the callback.
 * getDefaultColorInt turns the stored color into an int and falls back to the blue resource.
 */
package com.welvatia.mobility.util;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.cps.CPSUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingManager {

    private final static String TAG = BrandingManager.class.getName();
    private final static String CUSTOMER_THEME_COLOR_KEY = "customerThemeColor";
    private final static String CUSTOMER_THEME_LOGO_KEY = "customerThemeLogo";

    public static String getStoredCustomerThemeColor() {
        SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        return preferences.getString(CUSTOMER_THEME_COLOR_KEY, null);
    }

    public static String getStoredCustomerThemeLogo() {
        SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        return preferences.getString(CUSTOMER_THEME_LOGO_KEY, null);
    }

    /**
     * Accepts stored colors with or without a leading '#': e.g. "FF8800" becomes "#FF8800" and
     * parses to 0xFFFF8800. A string that Color.parseColor rejects is swallowed, and the blue
     * resource color is returned instead.
     */
    public static int getDefaultColorInt() {
        String themeColor = getStoredCustomerThemeColor();
        if (themeColor != null) {
            try {
                if (themeColor.startsWith("#") == false) {
                    themeColor = "#" + themeColor;
                }
                return Color.parseColor(themeColor);
            } catch (IllegalArgumentException iex) {
            }
        }

        // Also the result when no color is stored, e.g. before branding loads or after a reset.
        return MainApplication.getAppContext().getResources().getColor(R.color.blue);
    }

    public static void applyTint(Drawable d) {
        // MULTIPLY scales each channel of the drawable by the brand color, so white areas take the
        // brand color and black stays black; the drawable passed in is changed in place.
        d.setColorFilter(BrandingManager.getDefaultColorInt(), PorterDuff.Mode.MULTIPLY);
    }

    public static void loadCustomerBranding(CPSCustomerRecord activeCustomer, final Runnable callback) {
        // A null customer clears both stored values before the callback runs.
        if (activeCustomer == null) {
            _resetBrandingInformation();
            callback.run();
        } else {
            // A customer whose URL map has no "MPDT" entry gets no branding, just like a null
            // customer.
            CPSUrl brandingUrlItem = activeCustomer.getUrls().get("MPDT");
            if (brandingUrlItem == null) {
                _resetBrandingInformation();
                callback.run();
            } else {
                String brandURL = brandingUrlItem.getUrl();
                Uri brandUri = Uri.parse(brandURL);

                // buildUpon keeps the scheme, host, query and existing path, and appendPath adds
                // one segment, so a URL whose path is /api ends up with the path /api/Branding.
                Uri.Builder builder = brandUri.buildUpon();
                builder.appendPath("Branding");

                brandURL = builder.build().toString();

                // Use a fresh shared client for the branding request
                HttpClientWrapper.setSharedClient(new HttpClientWrapper(MainApplication.getAppContext()));

                // setSharedClient above replaces the process-wide client, so later getSharedClient
                // callers elsewhere also receive this new instance.
                HttpClientWrapper.getSharedClient()
                        .get(brandURL, new IHttpRequestHandler() {
                            @Override
                            public void onSuccess(String responseStr) {
                                try {
                                    // A body that is not a JSON object throws JSONException and
                                    // goes to the catch below.
                                    JSONObject root = new JSONObject(responseStr);
                                    String themeColor = null;

                                    // Clear this by default to prevent showing stale results
                                    _setStoredCustomerThemeLogo(null);

                                    // Without brandItems the logo stays cleared and themeColor
                                    // stays null, so the stored color is removed as well.
                                    if (root.has("brandItems")) {
                                        JSONObject brandItems = root.getJSONObject("brandItems");

                                        // isNull is also true when the key is absent, so a missing
                                        // logos or themeColor entry is skipped rather than
                                        // throwing.
                                        if (!brandItems.isNull("logos")) {
                                            JSONArray logosArray = brandItems.getJSONArray("logos");

                                            // Every logo whose name equals the device resolution
                                            // name overwrites the stored URL, so with duplicate
                                            // names the last match in the array wins; entries
                                            // lacking name or url are skipped.
                                            for (int i = 0; i < logosArray.length(); ++i) {
                                                JSONObject logoObj = logosArray.getJSONObject(i);
                                                if (logoObj.has("name") && logoObj.has("url")) {
                                                    String name = logoObj.getString("name");
                                                    if (name.equals(ScreenDensityUtils.getDeviceResolutionName())) {
                                                        _setStoredCustomerThemeLogo(logoObj.getString("url"));
                                                    }
                                                }
                                            }
                                        }

                                        if (!brandItems.isNull("themeColor")) {
                                            themeColor = brandItems.getString("themeColor");
                                        }
                                    }

                                    // Written even when null, which removes a color left by an
                                    // earlier customer.
                                    _setStoredCustomerThemeColor(themeColor);

                                    callback.run();

                                } catch (JSONException ex) {
                                    // A parse error partway through may already have stored a
                                    // logo, so both values are reset before the callback runs.
                                    _resetBrandingInformation();
                                    Log.d(TAG, "JSON error: Error in parsing branding information");
                                    callback.run();
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                // A failed request takes the same reset-then-callback path as a
                                // parse error.
                                _resetBrandingInformation();
                                Log.d(TAG, "JSON error: Error in parsing branding information");
                                callback.run();
                            }
                        });
            }
        }
    }

    /**
     * A null argument removes the key instead of storing null, so the getter then returns its null
     * default. apply() changes the in-memory value at once and writes to disk in the background.
     */
    private static void _setStoredCustomerThemeColor(String customerThemeColor) {
        SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
        if (customerThemeColor != null) {
            editor.putString(CUSTOMER_THEME_COLOR_KEY, customerThemeColor);
        } else {
            editor.remove(CUSTOMER_THEME_COLOR_KEY);
        }
        editor.apply();
    }

    private static void _setStoredCustomerThemeLogo(String customerThemeLogo) {
        SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
        if (customerThemeLogo != null) {
            editor.putString(CUSTOMER_THEME_LOGO_KEY, customerThemeLogo);
        } else {
            editor.remove(CUSTOMER_THEME_LOGO_KEY);
        }
        editor.apply();
    }

    /**
     * Clears both keys, each through its own editor and apply.
     */
    private static void _resetBrandingInformation() {
        _setStoredCustomerThemeColor(null);
        _setStoredCustomerThemeLogo(null);
    }
}
