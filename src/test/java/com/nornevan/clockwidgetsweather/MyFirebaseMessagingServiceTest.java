/*
 * Checks that the app's manifest sends the messaging event action to MyFirebaseMessagingService
 * alone. It then checks that a new token gives exactly one log line under the service's tag, and
 * that the token text appears in no log.
 */
package com.nornevan.clockwidgetsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void newTokenIsLoggedWithoutItsValue() {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        // A second matching service in the app's own package, or none, fails here before the
        // service is even built.
        assertEquals(1, services.size());
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, event).create().get();
        service.onNewToken("abc");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MyFirebaseMsgService");
        assertEquals(1, logs.size());
        assertEquals("Refreshed token", logs.get(0).msg);
        // Scans the logs of every tag, not only the service's, so the token may not show up
        // through any other logger either.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains("abc"));
        }
    }
}
