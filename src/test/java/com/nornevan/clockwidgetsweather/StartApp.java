/*
 * Runs the whole app once and records what it shows; nothing is asserted. It starts a local
 * forecast server and stores its URL in CWW, fakes a GPS fix, an interactive screen and granted
 * permissions, and opens the launcher activity. For each widget provider answering the update
 * action, it binds an id, opens the configure activity named in the provider's XML and presses
 * Add. Any service starts that result are fed to a single ForegroundService controller. After
 * twenty simulated seconds it saves each widget's bitmap, taps it, and prints its size, the
 * activity it opens and the stored weather text.
 */
package com.nornevan.clockwidgetsweather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way its users do, with Robolectric as the phone: the launcher opens the app,
 * then each widget is placed on the home screen and configured, and the clocks run for about 20 s.
 * Screens and widget pictures land in target/screens. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HomeScreenShadow.class, StartApp.OsloGeocoder.class}, qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    /** The phone's geocoder: the device stands in Oslo. */
    @Implements(Geocoder.class)
    public static class OsloGeocoder {
        /**
         * Every call returns the same single address, whatever latitude, longitude or maxResults
         * is passed.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "Karl Johans gate 1, 0154 Oslo, Norway");
            return Collections.singletonList(address);
        }
    }

    // Relative to the working directory; save and write put every PNG here, and a file with the
    // same name is overwritten.
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screens.mkdirs();

        // The forecast server, on a free local port
        int port;
        // Port 0 asks the system for any free port; the socket is closed again before the server
        // binds that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        metno.ForecastServer.main(new String[]{String.valueOf(port)});
        // commit writes synchronously, so the URL is stored before any widget or service can read
        // it.
        app.getSharedPreferences("CWW", Context.MODE_PRIVATE).edit()
                .putString("forecastBaseUrl", "http://localhost:" + port + "/weatherapi/").commit();

        // The phone: its clock at the current time, a location fix, the screen on, and what the user allows
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The fix is timestamped with the same wall time the simulated clock was just set to.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.9139);
        location.setLongitude(10.7522);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setIsInteractive(true);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);

        // The launcher
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = open(launch);
        save(main, "launcher-" + main.getClass().getSimpleName());
        System.out.println("Launcher opens " + main.getClass().getName());

        // The home screen places every widget that the app declares
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Widget providers are the package's receivers for the update action. GET_META_DATA is
        // needed so configureActivity can read each provider's XML resource id.
        List<ResolveInfo> providers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        List<ComponentName> placed = new ArrayList<>();
        ServiceController<ForegroundService> service = null;
        // Ids start at 1 and rise by one per provider, so the provider at index i of placed ends
        // up with id i + 1.
        int id = 1;
        for (ResolveInfo info : providers) {
            ComponentName provider = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            shadowOf(widgets).bindAppWidgetId(id, provider);
            // The configure class comes from the provider's own XML, not from a fixed table.
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(new ComponentName(app, configureActivity(app, info.activityInfo)))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            Activity screen = open(configure);
            save(screen, "config-" + screen.getClass().getSimpleName());
            // Add is pressed on every configure screen. Half a second of looper time then runs
            // whatever it posted, and any service it asked for is started next.
            screen.findViewById(R.id.btAdd).performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            service = startRequestedServices(app, service);
            placed.add(provider);
            id++;
        }

        // The clocks run; the service sends its updates and the weather arrives
        for (int second = 0; second < 20; second++) {
            // Each round sleeps 100 ms of real time and then advances the main looper by one
            // simulated second. Twenty rounds therefore cover 20 clock seconds in about 2 s of
            // wall time, plus the work itself.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Service starts requested during this second are served before the next round begins.
            service = startRequestedServices(app, service);
        }

        for (int i = 0; i < placed.size(); i++) {
            // Keeps the text after the last dot, e.g. widget.MeterWidgetProvider gives
            // MeterWidgetProvider.
            String name = placed.get(i).getClassName().substring(placed.get(i).getClassName().lastIndexOf('.') + 1);
            // getViewFor(i + 1) matches placed.get(i) because of the id numbering in the placing
            // loop.
            View view = shadowOf(widgets).getViewFor(i + 1);
            ImageView image = pictureOf(view);
            String size = "no picture";
            if (image != null) {
                // The cast holds because pictureOf only returns an ImageView whose drawable is a
                // BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                size = bitmap.getWidth() + "x" + bitmap.getHeight();
                write(bitmap, name);
            }
            String opens = "nothing";
            if (image != null && image.hasOnClickListeners()) {
                // Earlier starts are cleared so that the intent read next is the one this tap
                // sent. If the tap starts nothing, opens stays "nothing".
                shadowOf(app).clearNextStartedActivities();
                image.performClick();
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null) opens = started.getComponent().getClassName();
            }
            System.out.println(name + "  " + size + "  tap opens " + opens);
        }
        System.out.println("Weather: " + app.getSharedPreferences("CWW", Context.MODE_PRIVATE).getString("weatherText0", "none")
                + ", screens and widget pictures in " + screens.getAbsolutePath());
        // service is still null if no start was ever requested.
        if (service != null) service.destroy();
    }

    /** The phone starts each service that the app asked for. */
    private static ServiceController<ForegroundService> startRequestedServices(Application app, ServiceController<ForegroundService> service) {
        Intent requested;
        while ((requested = shadowOf(app).getNextStartedService()) != null) {
            // A controller whose service stopped itself is destroyed and replaced, so the next
            // intent goes through a fresh create. Otherwise the same instance receives every
            // command.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(ForegroundService.class, requested).create();
            }
            // Each command passes flags 0 and start id 1, however many starts came before.
            service.withIntent(requested).startCommand(0, 1);
        }
        // The caller must keep this controller and pass it back in, because it may differ from the
        // one passed in.
        return service;
    }

    /** The configure activity named by the provider's appwidget-provider info. */
    private static String configureActivity(Context context, ActivityInfo provider) throws Exception {
        // The provider's meta-data holds the resource id of its appwidget-provider XML.
        int xml = provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        try (XmlResourceParser parser = context.getResources().getXml(xml)) {
            // Skips the document start and anything before the first element, leaving the parser
            // on the root element, whose android:configure attribute names the activity.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            return parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component. Its class is loaded by name because the
        // launcher and configure targets are only known at run time.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static ImageView pictureOf(View view) {
        // Searches depth-first in child order: the first ImageView holding a BitmapDrawable wins,
        // and null is returned when the tree has none.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = pictureOf(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth(), height = root.getHeight();
        // A decor view that was never drawn has zero size, so it is measured and laid out to the
        // display size. For w411dp-h891dp at xxhdpi (3x) that is 1233 by 2673 pixels.
        if (width == 0 || height == 0) {
            width = activity.getResources().getDisplayMetrics().widthPixels;
            height = activity.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        // ARGB_8888 keeps the alpha channel, so areas nothing paints stay transparent in the PNG.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        write(bitmap, name);
    }

    private void write(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
