/*
 * After the base start-up, launches the shared tools as "Employee" and turns off local tabs JSON
 * and embedded app code, so both come from the server.
 */
package com.welvatia.MobileEmployee;

import com.welvatia.mobility.HybridApplication;
import com.welvatia.mobility.MobileToolsApplication;

public class MobileEmployeeApplication extends HybridApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        MobileToolsApplication.launch(this, "Employee");
        MobileToolsApplication.setUseLocalTabsJson(false);
        MobileToolsApplication.setUseEmbeddedAppCode(false);
    }

}
