/*
 * Starts the app under Robolectric and checks what the launcher shows: the application object is a
 * MobileEmployeeApplication, the customer-id field is visible, the version label reads exactly
 * 1.0.0 and the app name is MobileEmployee. The version and the name are compared as literal
 * strings.
 */
package com.welvatia.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.welvatia.MobileEmployee.MobileEmployeeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

    @Test
    public void launcherShowsCustomerIdScreenWithVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MobileEmployeeApplication);

        Activity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.customerIdField).getVisibility());
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.versionNumber)).getText().toString());
        assertEquals("MobileEmployee", MobileToolsApplication.getAppName());
    }
}
