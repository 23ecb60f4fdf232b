/*
 * Robolectric tests of ForegroundService's first round of work. setUp grants fine, coarse and
 * foreground location permissions, turns the screen on and builds a fresh service controller. Each
 * test may then place a StandardTextWidget id, turn the screen off or withdraw permissions before
 * calling start, which creates the service, delivers one start command and drains its handler
 * thread. The checks cover the foreground notification, whether the service stopped itself, and
 * the ACTION_APPWIDGET_UPDATE broadcasts the app sent.
 */
package com.nornevan.clockwidgetsweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import widget.StandardTextWidget;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private Application app;
    private ServiceController<ForegroundService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.FOREGROUND_SERVICE_LOCATION");
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        // A fresh controller for each test; tearDown destroys the service it built.
        controller = Robolectric.buildService(ForegroundService.class);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void placeWidget(int id) {
        // Binds the id to the StandardTextWidget provider so AppWidgetManager reports a placed
        // widget for that provider.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, StandardTextWidget.class));
    }

    /** Starts the service and lets its handler thread run the first round. */
    private ForegroundService start() {
        // startCommand(0, 1) passes no flags and start id 1.
        ForegroundService service = controller.create().startCommand(0, 1).get();
        // The service's work runs on its own HandlerThread, read here through the private field
        // "handlerThread". Idling the main looper would not run that work, so this looper is idled
        // directly.
        HandlerThread worker = ReflectionHelpers.getField(service, "handlerThread");
        shadowOf(worker.getLooper()).idle();
        return service;
    }

    private List<Intent> widgetUpdates() {
        List<Intent> updates = new ArrayList<>();
        // Walks every broadcast the application has sent and keeps only widget update broadcasts.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) updates.add(sent);
        return updates;
    }

    @Test
    public void withAPlacedWidgetItNotifiesAndUpdatesThatProvider() {
        placeWidget(5);
        ForegroundService service = start();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isStoppedBySelf());
        List<Intent> updates = widgetUpdates();
        // Exactly one update, addressed to StandardTextWidget and carrying only id 5.
        assertEquals(1, updates.size());
        assertEquals(StandardTextWidget.class.getName(), updates.get(0).getComponent().getClassName());
        assertArrayEquals(new int[]{5}, updates.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    @Test
    public void withTheScreenOffItSendsNoUpdate() {
        // With the screen off the service sends no update but keeps running.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        placeWidget(5);
        ForegroundService service = start();

        assertTrue(widgetUpdates().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withNoWidgetPlacedItStopsItself() {
        // With no widget placed, the first round stops the service and sends nothing.
        assertTrue(shadowOf(start()).isStoppedBySelf());
        assertTrue(widgetUpdates().isEmpty());
    }

    @Test
    public void withApproximateLocationOnlyItStillUpdates() {
        // Coarse location from setUp remains, and that alone is enough to keep updating.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        placeWidget(5);
        assertFalse(shadowOf(start()).isStoppedBySelf());
        assertEquals(1, widgetUpdates().size());
    }

    @Test
    public void withoutLocationPermissionItStopsItself() {
        // Withdrawing both location permissions makes the service stop itself before sending any
        // update.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        placeWidget(5);
        assertTrue(shadowOf(start()).isStoppedBySelf());
        assertTrue(widgetUpdates().isEmpty());
    }
}
