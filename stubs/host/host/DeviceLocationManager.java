// Part of the Android device stand-in: the LocationManager of a device that runs an app targeting
// SDK 28. Android keeps the GpsStatus listener API for such apps (it is blocked only for targets
// above 30), while Robolectric's shadow blocks it on every SDK above 30. This shadow keeps the rest
// of Robolectric's LocationManager and accepts GpsStatus listeners as the device does; its GPS engine
// keeps the extra commands (A-GPS resets) it receives.
package host;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private final List<String> extraCommands = new ArrayList<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsListeners) {
            gpsListeners.add(listener);
        }
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsListeners) {
            gpsListeners.remove(listener);
        }
    }

    /** The device's GPS engine reports an event (GpsStatus.GPS_EVENT_*) to the app's listeners. */
    public void sendGpsStatus(int event) {
        List<GpsStatus.Listener> listeners;
        synchronized (gpsListeners) {
            listeners = new ArrayList<>(gpsListeners);
        }
        for (GpsStatus.Listener listener : listeners)
            listener.onGpsStatusChanged(event);
    }

    @Implementation
    protected boolean sendExtraCommand(String provider, String command, Bundle extras) {
        synchronized (extraCommands) {
            extraCommands.add(provider + ":" + command);
        }
        return true;
    }

    /** The extra commands the device's location providers received, as "provider:command". */
    public List<String> extraCommands() {
        synchronized (extraCommands) {
            return new ArrayList<>(extraCommands);
        }
    }
}
