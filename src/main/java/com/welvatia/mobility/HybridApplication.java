/*
 * Picks the screen shown after login. With embedded app code it goes straight to
 * ApplicationActivity flagged as having code; otherwise it goes through AppUpdateActivity to fetch
 * code first.
 */
package com.welvatia.mobility;

import android.content.Intent;

import com.welvatia.mobility.application.MainApplication;

public class HybridApplication extends MainApplication {

    @Override
    public Intent getLoginCompleteIntent() {
        Intent intent;

        if (MobileToolsApplication.getUseEmbeddedAppCode()) {
            intent = new Intent(this, ApplicationActivity.class);
            intent.putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, Boolean.TRUE);
        } else {
            intent = new Intent(this, AppUpdateActivity.class);
        }

        return intent;
    }

    @Override
    public String getAppTitle() {
        return MobileToolsApplication.getAppTitle();
    }
}
