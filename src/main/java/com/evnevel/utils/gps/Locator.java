/*
 * Runs an endless one-second loop that fires several periodic jobs, each on its own tick counter,
 * and decides when to send the device position to the server. On each tick, task() runs the checks
 * in a fixed order, then loopCondition() compares the tick counter cont with the server polling
 * time, the push state and the send flag. A successful send in sendPositionAndQueryServices()
 * resets cont and contNoPush, which also stops the connection-loss alarms raised by
 * checkConnection(). The push flag is static, so activatePush() and deactivatePush() affect every
 * instance.
 */
package com.evnevel.utils.gps;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.Process;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.AutoUploadPictures;
import com.evnevel.business.AxaServiceUtils;
import com.evnevel.business.CService;
import com.evnevel.business.LdaServiceUtils;
import com.evnevel.business.PendientServiceAdviser;
import com.evnevel.comunication.Server;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Sound;
import com.evnevel.utils.connection.Connection;

import java.util.Date;

// Hilo que cada segundo ejecuta las tareas periodicas y envia la posicion al servidor
public class Locator extends Thread {
	
	private Server server;
	private Gps gps;
	private Connection notificator;
	private EfiActivity currentActivity;
	/**
	 * Static, so it is shared by all instances; it selects push or no-push timing in
	 * loopCondition() and checkConnection().
	 */
	private static boolean pushActive = false;
    private Context context;
	/**
	 * Each job counter counts ticks up to its limit, runs the job and restarts at 0, so a limit of
	 * 30 means one run every 31 ticks.
	 */
	private int contPendientAdviser = 0;
    private int contPhotoAutoupload = 0;
    private int contCheckAxaDistance = 0;
    private int contCheckLdaDistance = 0;
	/**
	 * Ticks since the last successful send; it is reset only on success, so after a failed send
	 * loopCondition() stays true and the send is retried every tick.
	 */
	private int cont = 0;
	/**
	 * Ticks without a successful send; it drives the alarm when push is inactive.
	 */
	private int contNoPush = 0;
	/**
	 * Both start at 0, which disables their checks, and run() sets them to 1.
	 */
	private int contServerQueue = 0;
	private int contGps = 0;
	private Date lastDateRequest;


	
	/**
	 * Periods in ticks: the queue is checked every 2 ticks and the GPS every 5.
	 */
	private static final int TIEMPO_COLA = 2;
	private static final int TIEMPO_GPS = 5;

	private double latitude = 0;
	private double longitude = 0;
	private double speed = 0;
    private double bearing = 0;
    /**
     * Forces a send on the next push-mode tick; it is true from construction, so the first such
     * tick sends at once.
     */
    private boolean send;
    private String serialNumber;
    private String version;
    private boolean gpsActive;
    /**
     * False until the system message has been sent; setGpsActive() clears it so the message goes
     * out again after each change.
     */
    private boolean gpsActiveReported;
    
    /**
     * Text of the last valid position, empty after a cycle without a fix; used to detect a
     * position that stops changing.
     */
    private String lastPositionSent = "";
    private int contPosiciones = 0;
    private int contSinCobertura = 0;
	
	public Locator(Context context, Server server, String serialNumber, Gps gps, Connection notificator, String version) {
		this.server = server;
		this.serialNumber = serialNumber;
		this.gps = gps;
		this.send = true;
		this.gpsActive =true;
        this.notificator = notificator;
        this.version = version;
        this.lastPositionSent = "";
        this.context = context;
	}
	
	/**
	 * Honoured only while push is active and the device is registered.
	 */
	public void send() {
		this.send = true;
	}
	
	public static boolean getPushActive() {
		return pushActive;
	}
	
	public static void activatePush() {
		pushActive = true;
	}
	
	public static void deactivatePush() {
		pushActive = false;
	}

	public void setGpsActive(Context context, boolean gpsActive) {
        if (gpsActive) {
            Log.write(context,"================ GPS ACTIVADO ================");
        } else {
            Log.write(context,"================ GPS DESACTIVADO ================");
        }
        this.gpsActive = gpsActive;
        this.gpsActiveReported = false;
        this.gps.setGpsEfiActive(gpsActive);
    }

    public boolean getGpsActive() {
	    return this.gpsActive;
    }

	@Override
	public void run() {
		
		try {
			
			// A partial wake lock keeps the CPU running so the loop continues with the screen off;
			// it is acquired once, before the loop.
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakelockLocator");
			wakeLock.acquire();
			
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			
			contServerQueue = 1;
			contGps = 1;

			while (true) {
				
				// Ejecutamos tareas periodicas
				try {
					task();
				} catch (Exception e) {
					Log.write(context, "Error ejecutando tarea Locator: " + e);
				} finally {
					// Sleeping in finally keeps the one-second pace even when a task fails; an
					// interrupt during the sleep leaves the loop and ends the thread through the
					// outer catch.
					Thread.sleep(1000);
				}
				
			}
			
		} catch (Exception e) {
			android.util.Log.e("THREAD ERROR", e.toString());
		}
		
    }
	
	/**
	 * checkConnection() reads cont before the increment at the end, and a successful send sets
	 * cont to 0 before that increment, so cont ends that tick at 1.
	 */
	private void task() throws Exception {
   	 	checkPendientAdviser();
        checkPhotoAutoupload();
        checkConnection();
   	 	checkServerQueue();
   	 	checkGps();
        checkAxaDistance();
        checkLdaDistance();
   	 	if (loopCondition()) {
	   	 	 if (Utils.checkPermissions(context)) {
				if (notificator.isConnected()) {
					Log.write(context,"Dispositivo SI conectado a internet.");
					
					 boolean posSent = sendPositionAndQueryServices();

					if (posSent) {					
						contNoPush = 0;
						Global.instance.evneVelConnectionLost = false;
						Global.business().onEvneVelConnectionLost(context, EfiActivity.EfiEvent.ALERTA_OK);
						cont = 0;
					}

                    // Runs on every connected cycle, whether or not the send succeeded.
                    if (!gpsActiveReported) {
                        server.sendMessage(serialNumber, "0", "SYSTEM_MSG:00004", new Date());
                        gpsActiveReported = true;
                    }

                    checkUpdates(context);

				} else {
					Log.write(context,"Dispositivo NO conectado a internet.");
				}
				
                // Cleared only when permissions pass, so a pending request survives a permission
                // failure.
                send = false;
                	 	
             } else {
            	 Log.write(context,"Dispositivo NO conectado a internet.");
             }
   	 	}
	   cont++;
    }

    /**
     * Runs only while the remote arrival distance is set and positive; the counter goes from 0 to
     * 3, so the check runs every fourth tick. When the server answers "POST OK", the service is
     * marked as sent and saved, and a save error is only printed.
     */
    private void checkAxaDistance() {
        Integer axaDistanciaLlegadaAutomatica = Global.business().remoteConfig().axaDistanciaLlegadaAutomatica;

        if (axaDistanciaLlegadaAutomatica != null && axaDistanciaLlegadaAutomatica > 0) {
            CService service = null;
            if (contCheckAxaDistance == 3) {
                service = AxaServiceUtils.checkLlegadaAutomatica();
                contCheckAxaDistance = 0;
            } else {
                contCheckAxaDistance++;
            }

            if (service != null) {
                String result = Global.business().enviarLlegadaAutomaticaAxa(service);
                if (result != null && result.equals("POST OK")) {
                    service.axaLlegadaAutomaticaEnviada = true;
                    try {
                        service.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same pattern as checkAxaDistance(), with a counter from 0 to 5, so it runs every sixth tick;
     * currentActivity is null until setCurrentActivity() is called.
     */
    private void checkLdaDistance() {
        Integer ldaDistanciaLlegadaAutomatica = Global.business().remoteConfig().ldaDistanciaLlegadaAutomatica;

        if (ldaDistanciaLlegadaAutomatica != null && ldaDistanciaLlegadaAutomatica > 0) {
            CService service = null;
            if (contCheckLdaDistance == 5) {
                service = LdaServiceUtils.checkLlegadaAutomatica();
                contCheckLdaDistance = 0;
            } else {
                contCheckLdaDistance++;
            }

            if (service != null) {
                LdaServiceUtils.autoLocalizeService(currentActivity,service);
            }
        }
    }

    /**
     * The GPS fix is used only while GPS is active; otherwise, or when it gives 0,0, the last
     * known location is tried. A fix counts as valid only if both coordinates are non-zero.
     */
    private boolean sendPositionAndQueryServices() throws Exception {
		
		latitude = 0;
		longitude = 0;
		speed = 0;
        bearing = 0;
		
		if (gpsActive) {
			// NO forzamos el GPS inicialmente, sino uno de fondo.
			latitude = gps.getLastValidLatitude();
			longitude = gps.getLastValidLongitude();
			speed = gps.getSpeed();
			bearing = gps.getBearing();
		}
		
		if (latitude == 0 && longitude == 0) {
			Location location = gps.getLastKnownLocation(context);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		}
		
		if (latitude != 0 && longitude != 0) {
			contSinCobertura = 0;
			// Aquí comprobar si la coordenada es igual que en el ciclo anterior,
			if (lastPositionSent.equals(gps.getGpsPositionInString(latitude, longitude))) {
				// lastPositionSent is set on the first sighting, so onGpsError() fires on the
				// sixth consecutive call that repeats it; these counts are send cycles, not
				// seconds.
				if (contPosiciones >= 5) {
					// y reiniciar el GPS.
					Log.write(context,"Error gps, 5 minutos con la misma posici\u00f3n, borramos la cache del GPS");
					Global.business().onGpsError(context);
					contPosiciones = 0;
				} else {
					contPosiciones++;
				}
			} else {
				lastPositionSent = gps.getGpsPositionInString(latitude, longitude) ;
				contPosiciones = 0;
			}
		} else { // Sin cobertura!!
			lastPositionSent = "";
			contPosiciones = 0;
			// The same threshold applies to cycles without a valid fix: the sixth in a row
			// triggers onGpsError().
			if (contSinCobertura >= 5) {
				// Reiniciar el GPS.
				Log.write(context,"Error gps, 5 minutos sin coger cobertura, borramos la cache del GPS");
				Global.business().onGpsError(context);
				contSinCobertura = 0;
			} else {
				contSinCobertura++;
			}
		}
		
		// Built even without a fix, so a 0,0 position is still sent.
		String position = gps.getGpsPositionInString(latitude, longitude);
		

        if (Global.business() != null && Global.business().userInfo != null &&
                Global.business().userInfo.isColaboradorTecofisa) {
            Global.business().sendLocationToTecofisa(context, latitude, longitude, speed, bearing);
        }
        // The fourth argument is 0 while GPS is active and 1 otherwise.
        return server.sendPosition(context, serialNumber, 0, (gpsActive ? 0 : 1), position, String.valueOf(speed),
				String.valueOf(bearing), "", version);
		
	}

	/**
	 * Unregistered devices send after 300 ticks. Registered devices with push send after
	 * pollingTime ticks or when send is set; without push they send after half of it, so a
	 * pollingTime of 60 gives 30 ticks. All three cases are false when Global.business() is null.
	 */
	private boolean loopCondition() {
        boolean timeReachedToShowRegister = Global.business() != null && (!Global.business().getDeviceRegistered()) && (cont >= 300);
        boolean timeReachedAndPush = (Global.business() != null && Global.business().getDeviceRegistered()) && (pushActive) && ( (cont >= Global.serverConfig().pollingTime) || (send));
		boolean timeReachedAndNoPush = (Global.business() != null && Global.business().getDeviceRegistered()) && (!pushActive) && (cont >= (Global.serverConfig().pollingTime / 2));
		return (timeReachedToShowRegister | timeReachedAndNoPush | timeReachedAndPush );
	}
	
	/**
	 * Alarms every 120 ticks without a successful send, counted by cont with push and by
	 * contNoPush without it; the event chosen depends on whether the internet is reachable, and
	 * nothing happens unless the alert is enabled.
	 */
	private void checkConnection() {
        if ((cont > 0 && pushActive && (cont % 120 == 0)) || (contNoPush > 0 && !pushActive && (contNoPush % 120 == 0))) {

            if (Global.instance.preferences.isConnectionAlertActive()) {
                Sound.playDefault(context);

                Global.instance.evneVelConnectionLost = true;

                if (notificator.isConnected()) {
                    Global.business().onEvneVelConnectionLost(context, EfiActivity.EfiEvent.ALERTA_DESCONEXION_EFI);
                } else {
                    Global.business().onEvneVelConnectionLost(context, EfiActivity.EfiEvent.ALERTA_DESCONEXION_INTERNET);
                }
            }
        }
        // Incremented after the test, so the first no-push alarm comes on tick 121.
        contNoPush++;
	}
	
	/**
	 * contServerQueue is both timer and busy flag: 1 becomes 2, and at 2 a run starts if the queue
	 * is ready, otherwise it is retried every tick. onPreExecute runs inside execute() on this
	 * thread, so the check is idle before the next tick, and onPostExecute restores 1 even if
	 * processQueue() failed.
	 */
	private void checkServerQueue() {
		
		if (contServerQueue > 0) {
			if (contServerQueue % TIEMPO_COLA != 0) {
				contServerQueue++;
			} else {
				final Context context = this.context;
				if (server.isQueueReady()) {
					new AsyncTask() {
		    	    	// Antes
		    	    	@Override
		    	    	protected void onPreExecute() {
		    	    		contServerQueue = 0;
		    	    	}
		    	        
		    	    	// Durante
		    			@Override
						protected Object doInBackground(Object... params) {
		    				try {
		    					 server.processQueue(context);
		    				} catch (Exception e) {
		    					Log.write(context,"checkServerQueue error: " + e);
		    				}
		    				return null;
		    			}
		    			
		    			// Despues
		    			@Override
		    			protected void onPostExecute(Object nu) {
		    				contServerQueue = 1;
		    			}
						
					}.execute();
						
					
				}
				
			}
		}
		
	}
	
	/**
	 * contGps climbs from 1 to 5, then gps.check() runs and the counter restarts at 1; it is
	 * frozen while GPS is off.
	 */
	private void checkGps() {
		
		if (gpsActive) {
			if (contGps > 0) {
				if (contGps % TIEMPO_GPS != 0) {
					contGps++;
				} else {
					try {
	                    gps.check(context);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
					contGps = 1;
				}
			}
		}
		
	}

    /**
     * Runs every 31 ticks; if work() throws, the counter stays at 30 and the rest of that tick's
     * task() is skipped, so the job is retried on the next tick.
     */
    private void checkPhotoAutoupload() throws Exception {
        if (contPhotoAutoupload == 30) {
            AutoUploadPictures.work(context);
            contPhotoAutoupload = 0;
        } else {
            contPhotoAutoupload++;
        }
    }

    /**
     * Runs every 61 ticks; because this check comes first, a throw skips the whole tick and is
     * retried each second until it succeeds.
     */
    private void checkPendientAdviser() throws Exception {
		
		if (contPendientAdviser == 60) {
            PendientServiceAdviser.check(context);
			contPendientAdviser = 0;
		} else {
			contPendientAdviser++;
		}
	}

    /**
     * Asks at most once a day, between 12:00 and 20:59, and compares only the day of the month.
     * lastDateRequest is set only when an update exists, so until then the check repeats on every
     * connected cycle within that window.
     */
    private void checkUpdates(Context context) throws Exception {
        boolean isTime = (new Date().getHours() >= 12 && new Date().getHours() <= 20);
        boolean needUpdate = (lastDateRequest == null || lastDateRequest.getDate() != new Date().getDate());

        if (isTime && needUpdate && Utils.existUpdate(context)) {
            lastDateRequest = new Date();
            Global.business().onExistUpdate(this.context);
        }
    }

	public void setCurrentActivity(EfiActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

}
