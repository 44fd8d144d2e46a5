package com.welvatia.mobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welvatia.MobileEmployee.MobileEmployeeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsCustomerIdScreenWithVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MobileEmployeeApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.customerIdField).getVisibility());
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.versionNumber)).getText().toString());
        assertEquals("MobileEmployee", MobileToolsApplication.getAppName());
    }
}
