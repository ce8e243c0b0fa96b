/*
 * Follows the device position through Android's LocationManager: a nested listener stores each
 * fix's coordinates, bearing and speed, adds speed times elapsed seconds to a running distance,
 * and keeps the coordinates as last valid when accuracy and timing allow. A GPS status listener
 * records whether the GPS engine is running. check, called from outside, reports provider on/off
 * changes to the business layer, reselects the provider, and when tracking is on queues a
 * TrackingData frame through TrackingManager. Updates are registered only once fine location
 * permission is granted, by the constructor, setStatus or check.
 */
package com.evnevel.utils.gps;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Log;

import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class Gps {
    /**
     * Largest accuracy radius in metres for a GPS fix to count as valid in isValidAccuracy;
     * network fixes use the next constant.
     */
    public static final int MAX_GPS_ACCURACY_METERS = 60;
    public static final int MAX_NETWORK_ACCURACY_METERS = 250;
    public static final int GPS_COUNTDOWN_TIME = 60 * 1000;
    public static final int GPS_RETRY_TIME = 60 * 5 * 1000;
    /**
     * Written only by the static checkIfGpsEnabled and checkIfNetworkLocationEnabled, so they hold
     * whatever the last such call saw.
     */
    public static boolean gpsLocationEnabled;
    public static boolean networkLocationEnabled;
    /**
     * When false, check skips both the settings check and tracking.
     */
    private boolean gpsEfiActive = true;
    /**
     * Empty at start and null after setStatus(false); checkBestProvider treats null as a request
     * to pick GPS and register again.
     */
    private String provider = "";
    private double latitude = 0, longitude = 0;
    private double lastValidLatitude = 0, lastValidLongitude = 0;
    private float bearing = 0, speed = 0;
    private int trip_begin = 0;
    private double lastSendedLatitude = 0, lastSendedLongitude = 0;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private GpsStatus.Listener gpsStatusListener;
    private Calendar lastPositionDate = Calendar.getInstance();
    /**
     * Time of the last queued tracking frame, set at construction and after each frame; a gap of
     * more than three minutes starts a new trip.
     */
    private Calendar lastDateFrame = Calendar.getInstance();
    private double speedAverage = 0;
    /**
     * distance is in metres, since Location speed is in metres per second and seconds counts whole
     * seconds between fixes.
     */
    private long seconds = 0, distance = 0, mLastLocationMillis = 0;
    private String gpsDateTime = "";
    /**
     * gpsproviderenabled remembers the last state reported to the business layer so
     * onGpsStatusChange fires only when it changes.
     */
    private boolean gpsEnabled = false, gpsproviderenabled = true;
    /**
     * Number of frames queued in the current trip, used as the weight of the running speed
     * average.
     */
    private int contFrames = 0;



    /**
     * Without fine location permission it returns right after making the listeners, so no updates
     * are requested until setStatus or check finds the permission granted.
     */
    public Gps(Context context) {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new EfiLocationListener();
        gpsStatusListener = new EfiGpsStatusListener();
        if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        locationManager.addGpsStatusListener(gpsStatusListener);

        checkBestProvider(context);
    }

    /**
     * Sends three commands to the gps provider: first clear its assistance data, then request XTRA
     * and time injection, the last two sharing one empty Bundle.
     */
    public void deleteAGpsDatas() {

        //Delete GPS AGPS
        locationManager.sendExtraCommand("gps", "delete_aiding_data", null);
        Bundle additionalCommand = new Bundle();
        locationManager.sendExtraCommand("gps", "force_xtra_injection", additionalCommand);
        locationManager.sendExtraCommand("gps", "force_time_injection", additionalCommand);

    }

    public void setGpsEfiActive(boolean gpsEfiActive) {
        this.gpsEfiActive = gpsEfiActive;
    }

    /**
     * Enabling reselects the provider, which registers location updates when permission is held,
     * and adds the status listener. Disabling nulls provider as well as removing both listeners,
     * so the next checkBestProvider call sees a change and registers again.
     */
    public void setStatus(Context context, boolean enabled) {

        if (enabled) {
            checkBestProvider(context);
            if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationManager.addGpsStatusListener(gpsStatusListener);
        } else {
            provider = null;
            locationManager.removeUpdates(locationListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    private void onGpsStatusChange(Context context, boolean enabled) {
        Global.business().gpsEnabledChange(context, enabled);
    }

    public float getBearing() {
        return bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public double getLastValidLongitude() {
        return lastValidLongitude;
    }

    public double getLastValidLatitude() {
        return lastValidLatitude;
    }

    /**
     * Either fine or coarse permission is enough. Among enabled providers it returns the cached
     * fix with the smallest accuracy radius, or null when none has one, using its own
     * LocationManager and leaving this object's fields untouched.
     */
    public Location getLastKnownLocation(Context context) {
        if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location bestLocation = null;
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null)
                continue;
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }


    /**
     * Moves the sign into the hemisphere letter, with substring(1) dropping the minus: 40.5 and
     * -3.7 give "40.5;N;3.7;W;", and zero counts as north or east.
     */
    public String getGpsPositionInString(double latitud, double longitud) {
        String latString = String.valueOf(latitud).replace(',', '.');
        String lonString = String.valueOf(longitud).replace(',', '.');
        latString = (latitud >= 0) ? latString += ";N;" : (latString += ";S;").substring(1);
        lonString = (longitud >= 0) ? lonString += ";E;" : (lonString += ";W;").substring(1);
        return latString + lonString;
    }

    /**
     * The settings check runs on every call. Provider selection and tracking run only if the
     * business layer exists, the device is registered, gpsEfiActive is set, and either the
     * connection is not marked lost or the last connection was within the past ten minutes.
     */
    public void check(Context context) {
        checkLocationSettings(context);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -10);
        if (Global.business() != null
                && Global.business().getDeviceRegistered()
                && (Global.business().getConectionStatus() != EfiActivity.EfiEvent.ON_EVNEVEL_CONNECTION_LOST
                || !Global.business().getLastDateConnection().before(calendar))
                && (Global.business().getConectionStatus() != EfiActivity.EfiEvent.ON_EVNEVEL_CONNECTION_LOST
                || Global.business().getConectionStatus() == EfiActivity.EfiEvent.ON_EVNEVEL_CONNECTION_LOST)
                && gpsEfiActive ) {

            checkBestProvider(context);
            if (Global.business() != null && Global.instance.preferences.isTrackingActive())
            {
                tracking();
            }

        }
    }

    /**
     * Queues a frame only for nonzero coordinates that moved more than 0.0001 degrees in latitude
     * or longitude since the last queued frame, at a speed above 0.8 metres per second.
     */
    private void tracking() {
        if (isValidCoordinates()
                && (!isEqualAprox(latitude, lastSendedLatitude)
                || !isEqualAprox(longitude, lastSendedLongitude))
                && speed > 0.8) {
            // Adding three minutes to the previous frame time and comparing with now marks a new
            // trip when the previous frame is older than three minutes; the field is then reset to
            // now.
            lastDateFrame.add(Calendar.MINUTE, 3);
            trip_begin = lastDateFrame.compareTo(Calendar.getInstance()) < 0 ? 1 : 0;
            lastDateFrame = Calendar.getInstance();
            lastSendedLatitude = latitude;
            lastSendedLongitude = longitude;
            // A new trip clears distance, frame count and average before this frame is counted, so
            // this frame starts the new averages.
            if (trip_begin == 1) {
                distance = 0;
                contFrames = 0;
                speedAverage = 0;
            }
            // Running mean over the trip's frames: with an average of 10 over 2 frames and speed
            // 16, the new average is (10·2+16)/3 = 12.
            speedAverage = (speedAverage * contFrames + speed) / (contFrames + 1);
            contFrames++;
            TrackingManager.add(new TrackingData(gpsDateTime, String.valueOf(latitude), String.valueOf(longitude), String.valueOf(speed), String.valueOf(bearing), trip_begin, String.valueOf(distance), String.valueOf(speedAverage)));
        }
    }

    public static boolean isEqualAprox(double d1, double d2) {
        return (Math.abs(d1 - d2) < 0.0001);
    }

    /**
     * While both network and GPS providers are off, reports false once and opens the location
     * settings screen on every call; when either comes back, reports true once.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
     */
    private void checkLocationSettings(Context context) {
        if (!gpsEfiActive) return;
        if (areLocationProvidersDisabled()) {
            if(gpsproviderenabled){
                gpsproviderenabled = false;
                onGpsStatusChange(context, gpsproviderenabled);
            }
            Intent intent =
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        } else {
            if(!gpsproviderenabled) {
                gpsproviderenabled = true;
                onGpsStatusChange(context, gpsproviderenabled);
            }
        }
    }

    private boolean areLocationProvidersDisabled() {
        return (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

    }

    /**
     * GPS is chosen when enabled, and also when provider is null even if GPS is off; otherwise
     * network, otherwise none and false is returned. Updates are re-registered every 1200 ms with
     * no distance threshold only when the choice differs from the current provider. The local
     * gpsEnabled shadows the field set by the status listener.
     */
    private boolean checkBestProvider(Context context) {
        if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        boolean status = false;
        String bestProvider;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsEnabled || provider == null) {
            bestProvider = LocationManager.GPS_PROVIDER;
        } else if (networkEnabled) {
            bestProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            bestProvider = null;
        }
        if (bestProvider != null) {
            status = true;
            if (provider == null || !provider.equals(bestProvider)) {
                Log.write(context, "Cambio de localizacion tipo " + provider + " a " + bestProvider);
                provider = bestProvider;
                locationManager.removeUpdates(locationListener);
                locationListener = new EfiLocationListener();
                locationManager.requestLocationUpdates(provider,
                        1200, 0, locationListener);

            }
        }
        return status;
    }

    /**
     * Runs after the listener stores the new coordinates, so isValidCoordinates checks this fix. A
     * fix becomes the last valid one only if accurate enough and more than three seconds newer
     * than the previous valid fix.
     */
    private void setValidLocations(Location location) {
        if (isValidAccuracy(location) && isValidCoordinates() && isValidLocationTime(location)) {
            mLastLocationMillis = location.getTime();
            lastValidLongitude = this.longitude;
            lastValidLatitude = this.latitude;
        }
    }

    /**
     * Providers other than gps and network, such as passive, never pass.
     */
    private boolean isValidAccuracy(Location location) {
        float accuracy = location.getAccuracy();
//gps accuracy 60 metros
        //network accuracy 250 metros
        return (location.getProvider().equalsIgnoreCase("gps")
                && accuracy <= MAX_GPS_ACCURACY_METERS)
                || (location.getProvider().equalsIgnoreCase("network")
                && accuracy <= MAX_NETWORK_ACCURACY_METERS);
    }

    private boolean isValidCoordinates() {
        return (this.longitude != 0 && this.latitude != 0);
    }

    private boolean isValidLocationTime(Location location) {
        return location.getTime() - mLastLocationMillis > 3000;
    }


    /**
     * Stores the result in the shared static flag as well as returning it.
     */
    public static boolean checkIfGpsEnabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        gpsLocationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsLocationEnabled;
    }


    public static boolean checkIfNetworkLocationEnabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        networkLocationEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return networkLocationEnabled;
    }

    /**
     * Fields are updated in a fixed order: coordinates first so setValidLocations sees them, then
     * distance grows by the previous fix's speed before speed is replaced. For a previous speed of
     * 10 m/s and 5 s between fixes, 50 m are added.
     */
    private class EfiLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {


            longitude = location.getLongitude();
            latitude = location.getLatitude();

            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            setValidLocations(location);
            bearing = location.getBearing();
            seconds = (Calendar.getInstance().getTimeInMillis() - lastPositionDate.getTimeInMillis()) / 1000;
            distance = distance + Math.round(speed * seconds);
            lastPositionDate = Calendar.getInstance();
            speed = location.getSpeed();
            gpsDateTime = EfiDate.getCurrentUTCDateTime();

        }
        @Override
        public void onProviderDisabled(String provider) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
    /**
     * Any event other than GPS_EVENT_STOPPED, including start, first fix and satellite updates,
     * marks GPS as running.
     */
    private class EfiGpsStatusListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {

            if (event == GpsStatus.GPS_EVENT_STOPPED) {
                gpsEnabled = false;
            } else {
                gpsEnabled = true;
            }
        }
    }
}
