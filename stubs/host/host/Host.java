// Stand-in for the Android device that hosts the app: Robolectric plays the system. It starts the
// back-office stand-in, grants the permissions the user would grant, and hands each service and
// activity the app starts to Robolectric as Android would. The app's own classes do the rest.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.activities.LauncherActivity;
import com.evnevel.activities.MainActivity;
import com.evnevel.activities.services.ServiceActivity;
import com.evnevel.activities.services.ServiceListActivity;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;

import evnevel.com.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backoffice.BackOffice;

public final class Host {

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** The device's IMEI, which the app sends as its id (nrotel). */
    public static final String IMEI = "356938035643809";

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the back office, launches the app with its permissions granted and returns MainActivity once it is shown. */
    public static MainActivity launch() {
        stop();
        BackOffice.start();
        // Every permission is granted up front with no dialog, where Android asks the user for
        // each dangerous permission at run time and the user may refuse.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        startNextService();
        return next(MainActivity.class);
    }

    /** Hands the service the app started last to Robolectric: created, then given its start command. */
    public static Service startNextService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null)
            throw new AssertionError("the app started no service");
        // The flags are always 0 and the start id always 1, where Android numbers each start of a
        // service upward from 1; a service is created and started only when a test calls this.
        return Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1).get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits, running the main looper, until the app starts an activity of this class, and shows it. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Started activities of other classes are taken off the queue and never shown, where
            // Android would start each of them; when several match, the last one found is shown.
            while ((i = shadowOf(app()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                    found[0] = i;
            return found[0] != null;
        });
        return show(type, found[0]);
    }

    /** Opens a service the app holds as the driver does: the services list (its finalized tab for a finalized
     *  service), then the service's row; returns the service's screen. */
    public static ServiceActivity openService(MainActivity main, int id) {
        waitFor(() -> Global.business().getServices().containsKey(id));
        main.onClickServices(null);
        ServiceListActivity list = next(ServiceListActivity.class);
        if (Global.business().getServices().get(id).state == ServiceState.SS_FINALIZED)
            list.onClickFinalizados(null);
        ListView rows = list.findViewById(R.id.lwServices);
        for (int i = 0; i < rows.getCount(); i++)
            if (((CService) rows.getItemAtPosition(i)).id == id)
                rows.performItemClick(null, i, i);
        return next(ServiceActivity.class);
    }

    /** Shows an activity for an intent, as the system does when the app starts it. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The device's GPS gets a fix at that position (10 m accuracy, now, standing still). */
    public static void fix(double latitude, double longitude) {
        fix(latitude, longitude, 0);
    }

    /** The device's GPS gets a fix at that position and speed in m/s (10 m accuracy, now). */
    public static void fix(double latitude, double longitude, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setSpeed(speed);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        // Android drops a fix that comes sooner after the last than the app's interval, by this
        // clock; Robolectric's SystemClock stands still, so the host's monotonic clock is used
        l.setElapsedRealtimeNanos(System.nanoTime());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    /** Taps the view of the activity's screen that shows this text, as the user does. */
    public static void click(Activity activity, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty())
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        found.get(0).performClick();
        idle();
    }

    /** Waits until an alert dialog whose message holds this text is shown, and returns it. */
    public static android.app.AlertDialog dialog(String text) {
        android.app.AlertDialog[] found = new android.app.AlertDialog[1];
        waitFor(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (d instanceof android.app.AlertDialog && d.isShowing()
                        && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).contains(text))
                    found[0] = (android.app.AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks and threads work, until the condition holds (60 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As waitFor, for the app's slower timers (the Locator's 31, 61 and 120 s checks): up to the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError late) {
                if (System.currentTimeMillis() > end)
                    throw late;
            }
        }
    }

    /** Stops the app as the system does: its Locator thread ends and the service is destroyed. */
    public static void stop() {
        if (Global.instance == null)
            return;
        Thread locator = Global.business() == null ? null : Global.business().getLocator();
        // Interrupted again until it has ended: the screens' frame listeners, which run on the Locator thread,
        // swallow an interrupt that comes while they pause (EfiActivity.OnFrameSent).
        while (locator != null && locator.isAlive()) {
            locator.interrupt();
            try {
                locator.join(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Global.instance.onDestroy();
    }
}
