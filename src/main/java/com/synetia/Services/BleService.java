/*
 * Runs a long-lived foreground Android service that scans for BLE beacons and ESL devices, turns
 * the sightings into queued messages for a RabbitMQ exchange, and reports GPS positions, battery
 * levels, phone state and event logs to HTTP endpoints. Settings come first from the cached
 * LOGIN_DATA JSON and then from the server through ReadDevicePresenter, and startInternalServices
 * copies them into fields and the shared static Constant values before restarting each loop. Work
 * is split between two java.util.Timer threads and the main-thread handlerRepeat. The Timer
 * threads build beacon messages and run periodic HTTP reports. handlerRepeat drives the RabbitMQ
 * send loop, scan restarts, log and telemetry uploads, ESL picture uploads, wake-lock renewal and
 * re-reads of the device settings. Only one loop message is in flight at a time, because the send
 * loop posts its next step only when sendMessageCallback gets the previous result.
 */
package com.synetia.Services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.rabbitmq.client.Channel;
import com.synetia.Bean.AndroidLogsBean;
import com.synetia.Bean.BatteryBean;
import com.synetia.Bean.BeaconBatteryBean;
import com.synetia.Bean.BeaconBatteryBeans;
import com.synetia.Bean.BeaconBeanList;
import com.synetia.Bean.BeaconPortableBeans;
import com.synetia.Bean.EslBean;
import com.synetia.Bean.EslBeanList;
import com.synetia.Bean.GpsLocationBean;
import com.synetia.Enum.Constant;
import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Network.ReadDevicePresenter;
import com.synetia.Presenter.BeaconBleControl;
import com.synetia.Presenter.DeviceAlivePresenter;
import com.synetia.Presenter.EslPictureDownloadPresenter;
import com.synetia.Presenter.MonitoringDeviceRestartPresenter;
import com.synetia.Presenter.NewVersionCheckPresenter;
import com.synetia.Presenter.SendAnroidLogs;
import com.synetia.Presenter.SendBeaconListRequest;
import com.synetia.Presenter.SendTelemetryLogs;
import com.synetia.RabbitMq.Database;
import com.synetia.RabbitMq.DatabaseTelemetry;
import com.synetia.RabbitMq.RabbitMq;
import com.synetia.RabbitMq.RabbitMqSendMessage;
import com.synetia.Receivers.BleBroadcastReceiver;
import com.synetia.Receivers.BleServiceRestarterBroadcastReceiver;
import com.synetia.Receivers.GPSTracker;
import com.synetia.Receivers.OnGPSTrackerLocation;
import com.synetia.Ui.LandingView;
import com.synetia.Ui.R;
import com.synetia.Utility.BeaconsToSend;
import com.synetia.Utility.CheckBleDeviceParams;
import com.synetia.Utility.DatabaseHelper;
import com.synetia.Utility.EslBleControl;
import com.synetia.Utility.LoginSession;
import com.synetia.Utility.NetworkConnection;
import com.synetia.Utility.PermissionUtil;
import com.synetia.Utility.onAsynkTaskResult;
import com.synetia.Utility.onGetBeaconBatteryInfo;
import com.synetia.Utility.onGetBeaconBatteryStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so the accelerometer registered in registerSensorListener reports
 * straight to onSensorChanged on this service.
 */
public class BleService extends Service implements SensorEventListener {

    /**
     * ACTION_RUN_SERVICE is also the action assumed when onStartCommand gets a null intent, as on
     * a sticky restart; any action not matched there, ACTION_UPDATE_SERVICE included, falls
     * through to runService as well.
     */
    public final static String ACTION_RUN_SERVICE = "com.synetia.Ui.ACTION_RUN_SERVICE";
    public final static String ACTION_RestartService = "com.synetia.Ui.ACTION_RestartService";
    public final static String ACTION_STOP_SERVICE = "com.synetia.Ui.ACTION_STOP_SERVICE";
    public final static String ACTION_UPDATE_SERVICE = "com.synetia.Ui.ACTION_UPDATE_SERVICE";
    /**
     * RequestUpdateViewSetDetails arrives as a start action and is answered by setDetails
     * broadcasting UpdateViewSetDetails. ShutdownApplication and ShowLoginScreen are only sent, by
     * shutdownAppOnly and showLoginScreen, each limited to the app package.
     */
    public final static String ACTION_RequestUpdateViewSetDetails = "com.synetia.Ui.RequestUpdateViewSetDetails";
    public final static String ACTION_UpdateViewSetDetails = "com.synetia.Ui.UpdateViewSetDetails";
    public final static String ACTION_ShutdownApplication = "com.synetia.Ui.ShutdownApplication";
    public final static String ACTION_ShowToast = "com.synetia.Ui.ShowToast";
    public final static String ACTION_ShowLoginScreen = "com.synetia.Ui.ShowLoginScreen";
    public static final String ACTION_PUSH_NOTIFICATION = "com.synetia.Ui.PUSH_NOTIFICATION";

    /**
     * The same id goes to both startForeground variants in onCreate, so the single ongoing
     * notification built by getNotification is the one the service holds.
     */
    private final int NOTIFICATION_ID = 123;
    /**
     * Serves both as the notification channel id and as the builder's channel; getNotification
     * creates the channel only when it does not exist yet.
     */
    private final String FOREGROUNG_NOTIFICATION_ID = "FOREGROUNG_NOTIFICATION_ID";

    /**
     * Last values seen by logState on API 28 and later, which logs a PING_ row only for values
     * that differ from these and then overwrites all of them; the first run therefore compares
     * against these starting values.
     */
    boolean prevInteractive = false;
    boolean prevDeviceIdleMode = true;
    boolean prevPowerSaveMode = true;
    boolean prevIgnoringBatteryOptimizations = false;
    int prevLocationPowerSaveMode = 3;
    int prevAppStandbyBucket = 40;
    boolean prevAppInactive = true;

    /**
     * rabbitMq owns the channel and rabbitMqSendMessage sends through it. Both are replaced
     * together in runWithReceivedCredentials, and onDestroy drops the sender so a send-loop step
     * that still runs does nothing.
     */
    private RabbitMq rabbitMq;
    private RabbitMqSendMessage rabbitMqSendMessage;
    /**
     * timer carries the slow periodic jobs from initializeTimerTask and timerServices the beacon
     * tick and UI broadcast from restartTimerServicesTask; both are java.util.Timer, so their
     * tasks run on a background thread, not the main one.
     */
    private Timer timer;
    private Timer timerServices;
    private Database db;
    private DatabaseHelper databaseHelper;
    private DatabaseTelemetry dbTelemetry;
    private BeaconsToSend beaconsToSend;
    private BeaconBleControl beaconBleControl;
    /**
     * FIFO of beacon messages: the tick task appends, the send loop reads index 0, and
     * sendMessageCallback removes that head only after a non-empty result that carries neither the
     * TM01 nor the GPS header.
     */
    private List<String> rabbitMessageToSend;
    /**
     * GPS points gathered since the last flush; saveGpsDataIntoDatabase joins them into one
     * database row and empties the list.
     */
    private ArrayList<GpsLocationBean> gpsMessagesToSend;
    private BeaconBeanList beaconBeans;
    private LoginSession loginSession;
    /**
     * Latest battery reading per beacon MAC, filled by beaconBatteryInfo, sent as the TM01 payload
     * by startBeaconTelemetryLogTransfer, and cleared when sendMessageCallback sees that payload's
     * result.
     */
    private BeaconBatteryBeans beaconBatteryBeans = new BeaconBatteryBeans();
    private EslBeanList eslBeans;
    private EslBleControl eslBleControl;
    /**
     * Built in onCreate with the no-argument Handler constructor, so it posts to the looper of the
     * thread running onCreate, which for a service is the main thread; every self-rescheduling
     * Runnable in this class goes through it.
     */
    private Handler handlerRepeat = null;
    /**
     * The single pending step of the RabbitMQ send loop; each reschedule removes the old one
     * first, so no more than one step is ever queued.
     */
    private Runnable currentRunnable = null;
    private Runnable wakelockRunnable = null;

    private CheckBleDeviceParams bleDevices;
    /**
     * Per-device battery readings handed to CheckBleDeviceParams and posted hourly by
     * timerTaskSendBatteryStatus, which walks the map on a Timer thread while scans may still add
     * to it.
     */
    private ConcurrentHashMap<String, BatteryBean> batteryBeans;
    /**
     * Set just before restartBluetoothAdapter turns the adapter off, so
     * BluetoothStateChangeBroadcastReceiver turns it back on at STATE_OFF; cleared once enable
     * succeeds or when disable is refused.
     */
    private boolean isMeRestartBluetooth = false;

    private ReadDevicePresenter readDevicePresenter;

    /**
     * Static, so the lock outlives a single service instance; internalRunWakeLock acquires a fresh
     * lock before releasing the one held here.
     */
    protected static PowerManager.WakeLock wakeLock;
    private Runnable rIsAppAllowed;
    /**
     * Result handler for every RabbitMqSendMessage.execute call: loop messages, GPS rows and the
     * TM01 payload. The leading header of the result string decides which store is trimmed.
     */
    private onAsynkTaskResult<String> sendMessageCallback = new onAsynkTaskResult<String>() {
        @Override
        public void onResult(String result, Exception e) {
            if (e == null) {
                Log.i("RMQ", "Result after asynk, result: " + result);
                // An empty result is treated as a failed send: the channel is rebuilt when missing
                // or closed, and the queued message stays at index 0 so the next loop step sends
                // it again.
                if (result.isEmpty()) {

                    Channel channel = rabbitMq.getChannel();
                    if (channel == null) {
                        rabbitMq.createChannel();
                    } else {
                        if (!channel.isOpen()) {
                            rabbitMq.createChannel();
                        }
                    }
                } else {
                    if (result.indexOf(Constant.TELEMETRY_HEADER_PAYLOAD) == 0) {
                        beaconBatteryBeans.clear();
                        Log.i("RMQ", "Result after asynk, removed TM01 data");
                        // The TM01 send is not part of the send loop, which may have a message in
                        // flight, so the loop is left as it is.
                        return;
                    } else if (result.indexOf(Constant.GPS_HEADER_PAYLOAD) == 0) {
                        // A GPS result means the row from db.getGpsMessage went out, so the GPS
                        // table is trimmed instead of the beacon queue; the log line reports how
                        // many GPS rows remain.
                        db.deleteMessages(-1, -1, Database.TABLE_GPS);
                        Log.i("RMQ", "Result after asynk, removed GPS, now: " + db.countGpsMessages());
                    } else {
                        // remove(0) on an empty list would throw IndexOutOfBoundsException, hence
                        // the size check before dropping the head.
                        if (rabbitMessageToSend.size() > 0) {
                            rabbitMessageToSend.remove(0);
                            Log.i("RMQ", "Result after asynk, removed one, now: " + rabbitMessageToSend.size());
                        }
                    }
                }
            }
            // Runs after a failed send too, so the send loop never stalls on an error. It uses
            // the 50 ms delay while anything is still queued and the 1 s delay otherwise.
            runTimerTaskSendBeaconsDataOnce(rabbitMessageToSend.size() > 0 || db.countGpsMessages() > 0);
        }
    };
    /**
     * Receives the server's device settings. requestDeviceInformation runs first on every outcome,
     * exceptions included, so the next read is always scheduled: 1 h after a result, 30 s after
     * null.
     */
    private onAsynkTaskResult<JSONObject> readDevicePresenterCallback = new onAsynkTaskResult<JSONObject>() {
        @Override
        public void onResult(JSONObject result, Exception e) {
            requestDeviceInformation(result);

            if (e != null) {
                e.printStackTrace();
            } else {
                // A null result without an exception is taken as a logout: LOGIN_DATA is emptied,
                // so runServiceWithDefaultStoredSettings finds nothing to parse on the next start
                // and the login screen is requested.
                if (result == null) {
                    loginSession.setValue("LOGIN_DATA", "");
                    Log.i("TESTTTT", "Log out :(");
                    showLoginScreen();
                } else {
                    loginSession.setValue("LOGIN_DATA", result.toString());
                    Log.i("TESTTTT", "LOGGED IN WITH DATA FROM SERVER");
                    // allow_bluetooth_switch is stored only when the key is present, with "---"
                    // marking it missing; restartBluetoothAdapter later refuses to turn off an
                    // enabled adapter when BLUETOOTH_SWITCH is "false".
                    String bluetoothEnable = result.optString("allow_bluetooth_switch", "---");
                    if (!bluetoothEnable.equalsIgnoreCase("---")) {
                        loginSession.setValue("BLUETOOTH_SWITCH", bluetoothEnable);
                    }
                    // Same path the cached settings take at start, now with fresh values, so every
                    // subsystem is restarted with them.
                    startInternalServices(result);
                }
            }
        }
    };
    private boolean isNetworkConnected;

    /**
     * Filled from the settings JSON in startInternalServices; before that they hold no id, the
     * integer parse in androidLogWebApiCall fails, and log rows are stored with zero ids.
     */
    private String user_id = "";// taken from login
    String company_id = "";
    private String slave_company_id = "";
    private String device_id = "";
    private String slave_device_id = "";
    private String portable_reading_device = "";
    private String rabbitmq_server = "";
    private String rabbitmq_user_id = "";
    private String rabbitmq_password = "";
    private String rabbitmq_virtual_host = "/";
    private onAsynkTaskResult<Long> bleTickDevice = new onAsynkTaskResult<Long>() {
        @Override
        public void onResult(Long result, Exception e) {
        }
    };
    /**
     * Tracks one battery reading per beacon MAC. A known MAC gets its battery and a fresh
     * timestamp in place; a new MAC is added only when beaconBeans maps it to a minor above -1,
     * otherwise the reading is dropped.
     */
    private onGetBeaconBatteryInfo beaconBatteryInfo = new onGetBeaconBatteryInfo() {

        @Override
        public void onBeaconBatteryInfo(String macAddress, int battery) {
            long timeStamp = System.currentTimeMillis();

            if (beaconBatteryBeans.exists(macAddress)) {
                BeaconBatteryBean beaconBatteryBean = beaconBatteryBeans.get(macAddress);
                beaconBatteryBean.setBattery(battery);
                beaconBatteryBean.setTimestamp(timeStamp);
            } else {
                int minor = beaconBeans.getMinorForMac(macAddress);
                if (minor > -1) {
                    beaconBatteryBeans.add(macAddress, battery, minor, timeStamp);
                }
            }
        }
    };
    /**
     * Called with a beacon minor and its device to read the beacon's battery. A good read is
     * posted to SEND_BATTERY_STATUS, and the minor is marked done only when the server answered,
     * so a failed post can be tried again on a later request.
     */
    private onGetBeaconBatteryStatus beaconBatteryStatus = new onGetBeaconBatteryStatus() {
        @Override
        public void onBeaconBatteryStatusRequest(int result, BluetoothDevice device) {
            final int minorId = result;
            // One GATT read at a time, and once per minor until batteryBeaconsProcessed is reset.
            if (beaconBleControl.isBusy() || batteryBeaconsProcessed.containsKey(Integer.toString(minorId))) {
                return;
            }
            beaconBleControl.setDevice(device);
            beaconBleControl.getBatteryStatus(new onAsynkTaskResult<JSONObject>() {
                @Override
                public void onResult(JSONObject result, Exception ex) {
                    timeOnBeaconBatteryStatusRequest = System.currentTimeMillis();
                    if (result != null) {
                        try {
                            if (result.getBoolean("status")) {
                                int cur_battery_volt = result.getInt("battery");
                                Log.i("GBLE", "beacon battery " + minorId + ": " + result.toString());
                                JSONObject params = new JSONObject();
                                params.put("company_id", company_id);
                                params.put("type", "beacon");
                                params.put("beacon_number", minorId);
                                params.put("battery_status", cur_battery_volt);
                                // SendHttpPost returns the parsed reply directly, so this callback
                                // blocks until the server answers or the call fails.
                                JSONObject response = ReadBeaconHttpClient.SendHttpPost(new NEW_URL(BleService.this).getCallURL(NEW_URL.SEND_BATTERY_STATUS), params);
                                if (response != null) {
                                    Log.e(TAG, "battery status response: " + response.toString());
                                    batteryBeaconsProcessed.put(Integer.toString(minorId), Long.valueOf(1));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    };
    private GPSTracker gpsTracker = null;
    /**
     * Shared sink for both location sources: GPSTracker calls it directly and locationCallback
     * forwards fused results. Points are ignored while Constant.LOCATION is still empty, i.e.
     * before settings set a location.
     */
    private OnGPSTrackerLocation onGPSTrackerLocation = new OnGPSTrackerLocation() {

        @Override
        public void onNewLocation(Location location, Exception e) {
            if (Constant.LOCATION.isEmpty()) {
                return;
            }

            Log.i("GPSLOC", location.getProvider() + ": " + location.getLatitude() + " , " + location.getLongitude());

            // Smoothing only while this and the previous fix both report under 0.5 m/s: each fix
            // pulls the average halfway, e.g. avgLat 48.10 then fixes 48.12 and 48.12 give 48.11
            // and 48.115. A moving or speedless fix resets the average to the raw value.
            if (lastLocation != null && lastLocation.hasSpeed() && lastLocation.getSpeed() < 0.5 && location.hasSpeed() && location.getSpeed() < 0.5) {
                avgLat = (avgLat + location.getLatitude()) / 2.;
                avgLng = (avgLng + location.getLongitude()) / 2.;
            } else {
                avgLat = location.getLatitude();
                avgLng = location.getLongitude();
            }

            lastLocation = location;

            // Each bean keeps the raw fix together with the smoothed pair computed above.
            gpsMessagesToSend.add(new GpsLocationBean(location, avgLat, avgLng));

            // With a period under 2 s every fix is flushed at once; otherwise fixes are batched
            // until more than SEND_SERVER_PERIOD seconds have passed since the last flush, e.g.
            // period 5 flushes on the first fix arriving over 5000 ms after it.
            if (Constant.SEND_SERVER_PERIOD < 2) {
                saveGpsDataIntoDatabase();
            } else if (System.currentTimeMillis() - timeLastGpsMessagesPreparedToSend > Constant.SEND_SERVER_PERIOD * 1000) {
                //Save to database
                saveGpsDataIntoDatabase();
            }

        }
    };
    private FusedLocationProviderClient mFusedLocationClient = null;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private boolean gpsAllowGps;
    private boolean gpsAllowNetwork;
    private long gpsMinimumDistance;
    private long gpsMinimumInterval;
    /**
     * Fused-provider path: each non-null location of a batch goes to onGPSTrackerLocation in
     * order, so both sources produce the same kind of GPS message.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            for (Location location : locationResult.getLocations()) {
                if (location == null) {
                    continue;
                }

                onGPSTrackerLocation.onNewLocation(location, null);
            }
        }
    };
    private boolean isGpsGeoPositionEnabled = true;
    /**
     * Registered in runLocationServices with a very long interval and distance, so it serves for
     * provider on/off changes; each change writes a bluetooth telemetry row with the current
     * location and adapter state.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
            update();
        }

        public void onProviderDisabled(String provider) {
            update();
        }

        private void update() {
            boolean loc = isLocationServicesAvailable(BleService.this);
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean bt = btAdapter != null && btAdapter.isEnabled();
            telemetryBluetooth(loc, bt);
        }
    };
    private BeaconPortableBeans beaconPortableBeans = new BeaconPortableBeans();
    /**
     * Refreshed by registerSensorListener and by every accelerometer event.
     */
    private long lastAccelerometerActive;
    /**
     * True after 20 s of readings within 0.2 of the baseline on every axis; cleared by the first
     * larger change.
     */
    private boolean isNoAccelerationOnPhone;
    /**
     * Baseline sample for stillness detection; it moves only when a change of 0.2 or more arrives,
     * not on every event, so a slow drift still counts against it.
     */
    private float previousSensorEvent_X;
    private float previousSensorEvent_Y;
    private float previousSensorEvent_Z;
    private long previousSensorEvent_timestamp;
    private NetworkConnection networkConnection;
    private NetworkReceiverBR networkReceiverBR;

    String TAG = "BLES";
    /**
     * Both receivers are registered once in onStartCommand, guarded by these null checks, and
     * unregistered in onDestroy.
     */
    private NewBleDeviceToCheckBroadcastReceiver receiver;
    private BluetoothStateChangeBroadcastReceiver bluetoothStateBroadcastReceiver;
    /**
     * Handles of self-rescheduling jobs on handlerRepeat; each start method removes its old
     * Runnable before posting a new one, and onDestroy removes them all.
     */
    private Runnable rBeaconTelemetrySendTick;
    private Runnable rTelemetrySendTick;
    private Runnable rLogsSendGps;
    private Runnable rEnableBluetooth;
    private Runnable rReadDevice;
    private ScanCallback scanCallback;
    /**
     * Non-null while a PendingIntent scan runs on Android O and later; stopBluetoothScanning
     * rebuilds the matching PendingIntent from it.
     */
    private Intent intentBleBroadcastReceiver;
    /**
     * Pending stop-and-restart of the BLE scan posted by restartBleScan.
     */
    private Runnable currentScan;
    private Runnable rLogsSendTick;
    /**
     * Time of the last GPS flush; onNewLocation compares against it to decide when the next batch
     * is written.
     */
    private long timeLastGpsMessagesPreparedToSend = 0;
    /**
     * Minors whose battery status the server accepted. timerDeviceBatteryByBeaconsReset swaps in
     * an empty map every 8 h, so each beacon is reported at most once per such period.
     */
    HashMap<String, Long> batteryBeaconsProcessed;
    /**
     * Time of the last scan-result broadcast, refreshed by NewBleDeviceToCheckBroadcastReceiver
     * and read by the watchdog.
     */
    private long timestampLastBleTick = 0;
    private boolean shouldTerminateService = false;// this flag is used to avoid restart service on ondestroy
    private double avgSpeed;
    private double avgAccuracy = -1.0;
    private Location lastLocation = null;
    private double avgLat;
    private double avgLng;
    /**
     * Set by processPingPush and after each full logState snapshot; logState skips its snapshot
     * until 300030 ms have passed since then.
     */
    private Long lastPingPush = 0L;
    private Runnable rCheckNewVersion;
    private boolean isTorchOn;
    private Camera camera;
    private Timer timerTorch;
    /**
     * Id of the first camera that reports a flash; while empty, torchChangeState does nothing on M
     * and later.
     */
    private String cameraIdForTorch = "";
    long timeOnBeaconBatteryStatusRequest = 0;


    /**
     * Start-only service: binding returns null, so other components reach it through start intents
     * and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Sets up what must exist before any start command: foreground status, databases, BLE helpers,
     * the main handler and the network receiver. loginSession is not built here, so the logState
     * call below returns at once on a fresh instance.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        Notification notification = getNotification();
        // On API 31 and later the three-argument form with FOREGROUND_SERVICE_TYPE_MANIFEST uses
        // the foreground types declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        Log.i("ONOFF", getClass().getSimpleName() + " onCreate ");
        logState();

        shouldTerminateService = false;

        // db holds queued GPS rows and is opened once here, for the send loop and GPS flush to
        // read; databaseHelper holds android log rows and dbTelemetry telemetry rows.
        db = new Database(this);
        db.open();
        databaseHelper = new DatabaseHelper(this);
        dbTelemetry = new DatabaseTelemetry(this);

        beaconBleControl = new BeaconBleControl(this);
        batteryBeaconsProcessed = new HashMap<>();

        beaconsToSend = new BeaconsToSend();
        // beaconBeans writes into beaconsToSend, which the tick task turns into RabbitMQ messages,
        // so both must share this one instance.
        beaconBeans = new BeaconBeanList(beaconsToSend);
        // The tick timer adds while the main thread sends and removes.
        rabbitMessageToSend = Collections.synchronizedList(new ArrayList<>());
        gpsMessagesToSend = new ArrayList<>();
        timeLastGpsMessagesPreparedToSend = System.currentTimeMillis();
        batteryBeans = new ConcurrentHashMap<>();

        eslBeans = new EslBeanList();

        // Every scan result goes through checkNewBleDevice on this object, with these lists and
        // callbacks as its outputs.
        bleDevices = new CheckBleDeviceParams(beaconBeans, eslBeans, batteryBeans, bleTickDevice, beaconBatteryStatus, beaconBatteryInfo, beaconPortableBeans);
        handlerRepeat = new Handler();
        eslBleControl = new EslBleControl(this);

        // Set 2 min ahead, so the watchdog, which restarts Bluetooth after more than 2 min without
        // a result, first fires about 4 min after creation when no result arrives.
        timestampLastBleTick = System.currentTimeMillis() + 2 * 60 * 1000;

        networkConnection = new NetworkConnection(this);// network event receiver
        networkReceiverBR = new NetworkReceiverBR();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered once here and removed first in onDestroy; updateNetworkStatus seeds
        // isNetworkConnected before any broadcast arrives.
        registerReceiver(networkReceiverBR, intentFilter);
        updateNetworkStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ONOFF", getClass().getSimpleName() + " onStart ");
        super.onStartCommand(intent, flags, startId);

        // Built lazily on the first start command and reused by later ones.
        if (loginSession == null) {
            Context c = getApplicationContext();
            if (c == null) {
                c = getBaseContext();
            }
            loginSession = new LoginSession(c);
        }

        // Runs before isAppAllowed, so a DEVICE_ON_OFF push changes the stored on/off flags before
        // they are checked.
        testForceRestartPush(intent);

        // When the service is switched off, isAppAllowed has already started the shutdown;
        // START_STICKY is still returned.
        if (!isAppAllowed()) {
            return START_STICKY;
        }

        internalRunWakeLock();

        if (receiver == null) {
            receiver = new NewBleDeviceToCheckBroadcastReceiver();
            IntentFilter intentfilter = new IntentFilter(CheckBleDeviceParams.actionBleDeviceToCheck);
            // Only this app's own scan receiver may hand results on.
            ContextCompat.registerReceiver(this, receiver, intentfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (bluetoothStateBroadcastReceiver == null) {
            bluetoothStateBroadcastReceiver = new BluetoothStateChangeBroadcastReceiver();
            IntentFilter intentfilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothStateBroadcastReceiver, intentfilter);
        }

        // First start only: readDevicePresenter stays null until runService builds it, and stays
        // null while there is neither a phone MAC nor an app token.
        if (readDevicePresenter == null) {
            runService();
        }

        // A null intent acts as ACTION_RUN_SERVICE, and a real intent with a null action falls to
        // the final else, so both end in runService.
        String action = ACTION_RUN_SERVICE;
        if (intent != null) {
            action = intent.getAction();
        }

        if (Constant.PUSH_NOTIFICATION.equals(action)) {//Push notification
            processPushNotification(intent);
        } else if (ACTION_RequestUpdateViewSetDetails.equals(action)) {// Request input data
            setDetails();
        } else if (ACTION_STOP_SERVICE.equals(action)) {//Switched of via command
            // Setting shouldTerminateService before stopSelf keeps onDestroy from broadcasting the
            // restart; ACTION_RestartService leaves the flag false, so that restart broadcast does
            // go out.
            shouldTerminateService = true;
            stopSelf();
        } else if (ACTION_RestartService.equals(action)) {//restart service by broadcast
            stopSelf();
        } else {
            runService();
        }

        // Run on every start command, whatever the action: location setup, a fresh BLE scan and a
        // version check in 30 s.
        runLocationServices();

        stopBluetoothScanning();
        connectToServiceBeacon();

        runNewVersionCheck(30000);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Resets both timers, applies the cached settings, then asks the server for fresh ones. On
     * later calls the existing presenter is reused and the pending re-read is dropped, because its
     * callback schedules a new one.
     */
    private void runService() {
        Log.i(TAG, "Service isJustCreated: true");
        Log.i("ONOFF", "Service isJustCreated: true");
        stoptimertask();
        initializeTimerTask();

        // Cached settings go first so scanning and sending can start before the server answers, or
        // when it cannot be reached.
        runServiceWithDefaultStoredSettings();

        if (readDevicePresenter == null) {
            // Only when both phone MAC and app token are empty is the login screen requested;
            // either one alone is enough to query the server.
            if (loginSession.getPhoneMac().isEmpty() && loginSession.getAppToken().isEmpty()) {
                showLoginScreen();
            } else {
                readDevicePresenter = new ReadDevicePresenter(this, loginSession.getPhoneMac(), loginSession.getPhoneImei(), loginSession.getPhoneSerial(), readDevicePresenterCallback);
                readDevicePresenter.execute();//get settings from server and apply
            }
        } else {
            if (rReadDevice != null) {
                handlerRepeat.removeCallbacks(rReadDevice);
            }
            readDevicePresenter.execute();
        }

        runEslTestOnce();
    }

    /**
     * Restarts location tracking from current settings. Buffered points are flushed first;
     * tracking then runs only for an active_portable device with GPS allowed, through GPSTracker
     * or, when GOOGLE_PLAY_GPS_SWITCH is "true", the fused provider.
     */
    private void runGPS() {
        saveGpsDataIntoDatabase();
        if (!isGpsGeoPositionEnabled) {
            return;
        }
        if (!portable_reading_device.equalsIgnoreCase("active_portable")) {// is not portable, no GPS
            return;
        }

        if (gpsTracker == null) {
            gpsTracker = new GPSTracker(this);
        }

        // Stopped on every call, so switching to the fused provider also ends GPSTracker updates.
        gpsTracker.stopGPS();

        boolean useGooglePlay = loginSession.getValue("GOOGLE_PLAY_GPS_SWITCH").equalsIgnoreCase("true");

        // GPSTracker starts only when at least one of its providers is allowed and the fused
        // provider is not chosen.
        if (!useGooglePlay && ((gpsAllowGps || gpsAllowNetwork))) {
            gpsTracker.startGPS(onGPSTrackerLocation, gpsMinimumDistance, gpsMinimumInterval, gpsAllowGps, gpsAllowNetwork);
        }

        // The fused client is always removed and rebuilt, so a changed interval or switch takes
        // effect; with the switch off it stays null.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
            mFusedLocationClient = null;
        }

        if (mFusedLocationClient == null && useGooglePlay) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            if (locationRequest == null) {
                locationRequest = LocationRequest.create();
            }

            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // gpsMinimumInterval is in seconds, e.g. the default 1 gives 1000 ms; the 300 ms
            // fastest interval lets quicker fixes through.
            locationRequest.setInterval(gpsMinimumInterval * 1000);
            locationRequest.setFastestInterval(300);

            // Without either location permission the fused client is created but requests no
            // updates.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }

    /**
     * Stops whichever scan is active: the PendingIntent scan on O and later or the callback scan
     * before. Each branch runs only when its handle is set, so with no scan running the call only
     * writes the BT_SCAN_STOP log row.
     */
    private void stopBluetoothScanning() {

        androidLogWebApiCall("BT_SCAN_STOP", "0", "0");
        if (intentBleBroadcastReceiver != null) {
            // A PendingIntent equal to the one passed to startScan (same request code and intent)
            // lets stopScan match the running scan; cancel then drops it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentBleBroadcastReceiver, getPendingFlags());
            if (pendingIntent != null) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter != null) {
                    BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
                    if (btScanner != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            btScanner.stopScan(pendingIntent);
                        }
                    }
                }
                pendingIntent.cancel();
            }
            intentBleBroadcastReceiver = null;
        }

        if (scanCallback != null) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
                if (btScanner != null) {
                    btScanner.stopScan(scanCallback);
                }
            }
            scanCallback = null;
        }


    }

    /**
     * Teardown runs through receivers, buffered GPS, timers, scans, location, RabbitMQ, wake lock,
     * handler jobs and foreground state, then sends the restart broadcast unless termination was
     * requested.
     */
    @Override
    public void onDestroy() {

        if (networkReceiverBR != null) {
            unregisterReceiver(networkReceiverBR);
        }
        // Flushes GPS points still in memory into the database before the service goes.
        saveGpsDataIntoDatabase();
        stoptimertask();

        stopBluetoothScanning();

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (gpsTracker != null) {
            gpsTracker.stopGPS();
        }
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }


        // With the sender gone, a send-loop step that still runs finds it null and does nothing.
        rabbitMqSendMessage = null;
        if (rabbitMq != null) {
            rabbitMq.closeChannel();
        }

        Log.i("ONOFF", getClass().getSimpleName() + " onDestroy ");
        if (wakelockRunnable != null) {

            handlerRepeat.removeCallbacks(wakelockRunnable);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (rLogsSendGps != null) {

            handlerRepeat.removeCallbacks(rLogsSendGps);
            rLogsSendGps = null;
        }
        if (rLogsSendTick != null) {

            handlerRepeat.removeCallbacks(rLogsSendTick);
            rLogsSendTick = null;
        }
        if (rTelemetrySendTick != null) {

            handlerRepeat.removeCallbacks(rTelemetrySendTick);
            rTelemetrySendTick = null;
        }
        if (rBeaconTelemetrySendTick != null) {

            handlerRepeat.removeCallbacks(rBeaconTelemetrySendTick);
            rBeaconTelemetrySendTick = null;
        }
        if (rEnableBluetooth != null) {

            handlerRepeat.removeCallbacks(rEnableBluetooth);
            rEnableBluetooth = null;
        }
        if (rReadDevice != null) {

            handlerRepeat.removeCallbacks(rReadDevice);
            rReadDevice = null;
        }
        if (currentScan != null) {

            handlerRepeat.removeCallbacks(currentScan);
            currentScan = null;
        }
        if (rCheckNewVersion != null) {

            handlerRepeat.removeCallbacks(rCheckNewVersion);
            rCheckNewVersion = null;
        }
        if (rIsAppAllowed != null) {

            handlerRepeat.removeCallbacks(rIsAppAllowed);
            rIsAppAllowed = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (bluetoothStateBroadcastReceiver != null) {
            unregisterReceiver(bluetoothStateBroadcastReceiver);
        }


        Log.i(TAG, "ondestroy!");
        // shouldTerminateService is true after ACTION_STOP_SERVICE or shutdownAppAndService; in
        // all other cases an explicit broadcast to BleServiceRestarterBroadcastReceiver, limited
        // to the app package, is sent.
        if (shouldTerminateService) {
            Log.i(TAG, "Do not restart ondestroy!");
        } else {
            Intent broadcastIntent = new Intent(this, BleServiceRestarterBroadcastReceiver.class);
            broadcastIntent.setPackage("com.synetia.Ui");
            sendBroadcast(broadcastIntent);
        }

        unregisterSensorListener();

        super.onDestroy();
    }

    /**
     * Holds a partial wake lock in overlapping 6 min leases renewed every 5 min: lock A covers 0
     * to 6 min and lock B is taken at 5 min before A is released. Any non-empty WAKELOCKENABLED
     * value turns this off: the lock is released and no renewal is posted.
     */
    protected void internalRunWakeLock() {
        if (!loginSession.getValue("WAKELOCKENABLED").equalsIgnoreCase("")) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
            }
            return;
        }

        final PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        try {

            final long maxTimeWakeLock = 6 * 60 * 1000;// Set wakelock working time to 6 min here
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "BRA:notificationLock");
            // The new lock is acquired before the old one is released, so the lease handover
            // leaves no moment without a held lock.
            wl.acquire(maxTimeWakeLock);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = wl;
        } catch (Exception e) {
            e.printStackTrace();
        }

        runWakeLock();
    }

    /**
     * Replaces any pending renewal with one 5 min out, a minute before the 6 min lease expires.
     */
    private void runWakeLock() {
        if (wakelockRunnable != null) {
            handlerRepeat.removeCallbacks(wakelockRunnable);
            wakelockRunnable = null;
        }
        wakelockRunnable = new Runnable() {
            public void run() {
                internalRunWakeLock();
            }
        };
        handlerRepeat.postDelayed(wakelockRunnable, 5 * 60 * 1000);// starts itself each 5min
    }

    /**
     * Rebuilds timerServices with the beacon tick and the UI broadcast task using the current
     * SEND_SERVER_PERIOD; called again whenever that period changes.
     */
    public void restartTimerServicesTask() {
        if (timerServices != null) {
            timerServices.cancel();
            timerServices = null;
        }

        TimerTask timerTaskTicks = new TimerTask() {
            public void run() {

                // Runs on the Timer thread: ages beacon data over one period, then asks
                // beaconsToSend for a message, which is queued only when non-empty.
                boolean beaconCounts = loginSession.getBeaconCounts().get(LoginSession.BEACON_COUNTS);
                // Period in ms with a 100 ms floor, e.g. 0.05 s gives 50 and then 100, 2.5 s gives
                // 2500.
                long timeIntervalMilisSec = (long) (Constant.SEND_SERVER_PERIOD * 1000);
                if (timeIntervalMilisSec < 100) {
                    timeIntervalMilisSec = 100;// 10/s is max read speed
                }
                // CalcBeaconTick
                beaconBeans.tickBeacons(timeIntervalMilisSec, Constant.MIN_DISTANCE, Constant.MAX_DISTANCE, Constant.FILTER_VALUE, beaconCounts);

                //Prepare message
                String message = beaconsToSend.getRabbitMessageV1(slave_company_id, Constant.LOCATION, portable_reading_device);


                if (!message.isEmpty()) {// add message for send to the queue
                    rabbitMessageToSend.add(message);
                    Log.i("RMQ", "timerTaskTicks added message, count : " + rabbitMessageToSend.size());
                }

            }

        };

        // Builds one line per beacon key from its last five tick values and broadcasts the list
        // inside the app package.
        TimerTask timerTaskBroadcast = new TimerTask() {
            public void run() {

                ArrayList<String> mapString = new ArrayList<>();

                Set<Integer> keys = beaconBeans.beaconTicks.keySet();

                List<Integer> keysAsList = new ArrayList<Integer>();
                for (Integer i : keys) {
                    keysAsList.add(i);
                }

                //since keys are random, we sort it so their sequence stays the same
                Collections.sort(keysAsList, new Comparator<Integer>() {

                    @Override
                    public int compare(Integer x, Integer y) {
                        try {
                            return (x > y) ? 1 : ((x == y) ? 0 : -1);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });

                for (Integer n : keysAsList) {
                    ArrayList<String> arr = beaconBeans.beaconTicks.get(n);
                    if (arr.size() > 0) {
                        String oneString = n.toString();
                        // Each line has exactly five slots after the key: missing ones are "-" at
                        // the front, then up to the last five values, e.g. key 12 with values [a,
                        // b] gives "12;-;-;-;a;b".
                        int cutRecords = 5;

                        if (arr.size() < cutRecords) {
                            cutRecords = arr.size();
                        }

                        //add semiclomn-delimited value, if record does not exists, its "-"
                        if (arr.size() < 5) {
                            oneString += ";-";
                        }
                        if (arr.size() < 4) {
                            oneString += ";-";
                        }
                        if (arr.size() < 3) {
                            oneString += ";-";
                        }
                        if (arr.size() < 2) {
                            oneString += ";-";
                        }
                        if (arr.size() < 1) {
                            oneString += ";-";
                        }

                        int percentCount = 0;
                        int altCount = 0;
                        int linkCount = 0;
                        for (int i = arr.size() - cutRecords; i < arr.size(); i++) {
                            String value = arr.get(i);
                            oneString += ";" + value;
                            if ("%".equalsIgnoreCase(value)) {
                                percentCount++;
                            }
                            if ("<>".equalsIgnoreCase(value)) {
                                altCount++;
                            }
                            if ("-".equalsIgnoreCase(value)) {
                                linkCount++;
                            }
                        }

                        // A line is dropped only when all five of the last values are "%", all
                        // "<>" or all "-"; padding is not counted, so a key with fewer than five
                        // values is always shown.
                        if (percentCount != 5 && altCount != 5 && linkCount != 5) {
                            mapString.add(oneString);
                        }
                    }
                }

                Intent intent = new Intent(BeaconBeanList.actionBleBeaconsToShow);
                intent.putStringArrayListExtra("value", mapString);
                // A fresh random "unique" extra goes on this and the other UI broadcasts of this
                // service.
                intent.putExtra("unique", UUID.randomUUID().toString());
                intent.setPackage("com.synetia.Ui");
                sendBroadcast(intent);
            }

        };

        timerServices = new Timer();

        long timeIntervalMilisSec = (long) (Constant.SEND_SERVER_PERIOD * 1000);
        if (timeIntervalMilisSec < 100) {
            timeIntervalMilisSec = 100;// 10/s is max read speed
        }

        // The tick starts after 1 s; the broadcast uses the tick period when it is under 1 s and 1
        // s otherwise, e.g. period 0.5 s gives 500 ms, period 5 s gives 1000 ms.
        timerServices.schedule(timerTaskTicks, 1000, timeIntervalMilisSec);
        if (timeIntervalMilisSec < 1000) {
            timerServices.schedule(timerTaskBroadcast, 1000, timeIntervalMilisSec);
        } else {
            timerServices.schedule(timerTaskBroadcast, 1000, 1000);// broadcast anyway each 1s
        }

    }

    /**
     * Estimates the clock offset against the server. Client time at the server's stamp is taken as
     * start plus half of (round trip minus server processing); the offset in seconds goes to
     * telemetry, or 0 when within one second.
     */
    public void runPingPong() {

        JSONObject appMsg = new JSONObject();
        try {
            long timestamp_begin = System.currentTimeMillis();
            appMsg.put("originaltime", timestamp_begin);
            appMsg.put("app_token", loginSession.getAppToken());

            NEW_URL new_url = new NEW_URL(this);
            String url_ = new_url.getCallURL(NEW_URL.PINGPONG);
            JSONObject jobj = ReadBeaconHttpClient.SendHttpPost(url_, appMsg);

            if (jobj != null) {
                long timestamp_end = System.currentTimeMillis();
                long timestamp_diff = timestamp_end - timestamp_begin;
                Log.e(TAG, "pingpong status response: " + jobj.toString());
                int is_error = jobj.getInt("is_error");
                if (is_error == 0) {
                    long servertime = jobj.getLong("servertime");
                    // E.g. start 1,000,000, end 1,000,400, processtime 100: (400 − 100) / 2 = 150,
                    // so client time 1,000,150; with servertime 1,003,150 the offset is −3000 ms.
                    long clienttime = timestamp_begin + (timestamp_diff - jobj.getLong("processtime")) / 2;
                    long tdiff = clienttime - servertime;
                    // tdiff / 1000 is long division, so it truncates toward zero before
                    // Math.round: −3000 gives −3, while −1999 gives −1 and is then reported as 0.
                    tdiff = Math.round(tdiff / 1000);
                    if (Math.abs(tdiff) > 1) {
                        telemetryPingpong(tdiff);
                    } else {
                        telemetryPingpong(0);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds timer with eight periodic jobs, all on that Timer's background thread, so their
     * blocking HTTP posts do not hold up the main thread.
     */
    public void initializeTimerTask() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Every 2 h the UI is told to shut down and the service stops with shouldTerminateService
        // false, so onDestroy sends the restart broadcast.
        TimerTask timerTaskRestarter = new TimerTask() {
            public void run() {
                shutdownAppAndRestartService();
            }
        };

        TimerTask timerTaskLogState = new TimerTask() {
            public void run() {
                logState();
            }
        };

        TimerTask deviceStateAsyncTask = new TimerTask() {
            public void run() {
                DeviceAlivePresenter deviceAlivePresenter = new DeviceAlivePresenter(getApplicationContext(), loginSession);

                deviceAlivePresenter.execute();

            }
        };

        TimerTask timerTaskSendDeviceState = new TimerTask() {
            public void run() {

                if (!loginSession.isLoggedIn()) {
                    return;
                }

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // registerReceiver with a null receiver returns the sticky ACTION_BATTERY_CHANGED
                // intent without registering anything.
                Intent batteryStatus = registerReceiver(null, ifilter);

// Are we charging / charged?
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Charging is reported as "not discharging", so full, not-charging and unknown
                // states, and a missing status of -1, all count as charging.
                boolean isDischarging = status == BatteryManager.BATTERY_STATUS_DISCHARGING;

// How are we charging?
                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean isPlugged = chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

                int batLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level over scale as a rounded percent, e.g. 180 of 200 gives 90.
                int batPercent = Math.round((((float) batLevel / (float) batScale) * 100));

                Log.i("GBLE", "device battery: " + batLevel + "%  charging: " + !isDischarging + " connected: " + isPlugged);

                telemetryBattery(batPercent, isPlugged, !isDischarging);


                JSONObject appMsg = new JSONObject();
                try {
                    appMsg.put("company_id", company_id);
                    appMsg.put("type", "phone");
                    appMsg.put("device", device_id);
                    appMsg.put("battery_status", batPercent);
                    appMsg.put("connected", isPlugged);
                    appMsg.put("charging", !isDischarging);

                    NEW_URL new_url = new NEW_URL(BleService.this);
                    String url_ = new_url.getCallURL(NEW_URL.SEND_BATTERY_STATUS);
                    JSONObject jobj = ReadBeaconHttpClient.SendHttpPost(url_, appMsg);

                    if (jobj != null) {
                        Log.e(TAG, "device battery status response: " + jobj.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                telemetryNetwork(isNetworkConnected);

                boolean loc = isLocationServicesAvailable(BleService.this);

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                boolean bt = btAdapter != null && btAdapter.isEnabled();

                telemetryBluetooth(loc, bt);

                // The ping-pong runs last, after the battery post and the telemetry rows.
                runPingPong();// ping-pong alive request
            }

        };


        TimerTask timerTaskDeleteOldLogs = new TimerTask() {
            public void run() {

                databaseHelper.deleteOldLogs();
            }
        };

        TimerTask timerDeviceBatteryByBeaconsReset = new TimerTask() {
            public void run() {
                // A new map rather than a clear; from here every beacon may have its battery
                // reported once more.
                batteryBeaconsProcessed = new HashMap<>();
            }
        };

        TimerTask timerTaskSendBatteryStatus = new TimerTask() {
            public void run() {

                // ConcurrentHashMap iteration tolerates entries added during the loop; readings
                // older than 1 h are skipped, not removed.
                Set<String> s = batteryBeans.keySet();
                for (String key : s) {
                    BatteryBean bb = batteryBeans.get(key);
                    long bbDiff = System.currentTimeMillis() - bb.getTimestamp();
                    if (bbDiff >= 3600 * 1000) {// skip data older than 1h
                        continue;
                    }

                    try {
                        Log.i(TAG, "Send battery status:" + bb.getId());
                        JSONObject appMsg = bb.getMessage(company_id);
                        Log.e(TAG, "battery status: " + appMsg.toString());
                        NEW_URL new_url = new NEW_URL(BleService.this);
                        String url_ = new_url.getCallURL(NEW_URL.SEND_BATTERY_STATUS);
                        JSONObject jobj = ReadBeaconHttpClient.SendHttpPost(url_, appMsg);

                        if (jobj != null) {
                            Log.e(TAG, "battery status response: " + jobj.toString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        TimerTask timerTaskWatchdog = new TimerTask() {
            public void run() {
                // E.g. last result 130 s ago and no ESL upload running: Bluetooth is restarted and
                // the stamp reset, so the next restart needs another 2 min of silence; during an
                // upload only a log line is written.
                long diff = System.currentTimeMillis() - timestampLastBleTick;
                if (diff > 2 * 60 * 1000) {
                    if (!eslBleControl.isBusy()) {
                        Log.i(TAG, "No BLE Devices scanned for last 2 min. Restart Bluetooth.");
                        restartBluetoothAdapter();
                        timestampLastBleTick = System.currentTimeMillis();
                    } else {
                        Log.i(TAG, "No BLE Devices scanned for last 2 min. BUT Esl working...");
                    }
                } else if (diff > 60 * 1000) {
                    Log.i(TAG, "No BLE Devices scanned for last 1 min");
                }
            }
        };

        timer = new Timer();

        long watchdogInterval = 60005;
        long watchdogFirstCall = 3 * 60 * 1000;// when you test, please replace to smaller value

        // First run then period: watchdog 3 min then about 1 min, remote battery 1 min then 1 h,
        // beacon battery reset 8 h then 8 h, old logs 4 min then 2 h, phone state 20 s then 20
        // min, alive 30 s then 5 min, state log 30 s then 1 min, restart 2 h then 2 h.
        timer.schedule(timerTaskWatchdog, watchdogFirstCall, watchdogInterval);
        timer.schedule(timerTaskSendBatteryStatus, 60000, 60 * 60 * 1000); // Scheduler for remote battery status update
        timer.schedule(timerDeviceBatteryByBeaconsReset, 8 * 60 * 60 * 1000, 8 * 60 * 60 * 1000);
        timer.schedule(timerTaskDeleteOldLogs, 4 * 60 * 1000, 2 * 60 * 60 * 1000);// schedule deleting of old logs
        timer.schedule(timerTaskSendDeviceState, 20000, 20 * 60 * 1000);// schedule sending of phone state
        timer.schedule(deviceStateAsyncTask, 30 * 1000, 5 * 60 * 1000);// schedule sending of message to slave, each 5 min as life state

        timer.schedule(timerTaskLogState, 30000, 1 * 60 * 1000);
        timer.schedule(timerTaskRestarter, 2 * 60 * 60 * 1000, 2 * 60 * 60 * 1000);// one time in 2 hours
    }

    /**
     * Stops the send-loop step and both timers; handler jobs posted elsewhere, such as the scan
     * cycle and the log uploads, keep running.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (handlerRepeat != null) {
            handlerRepeat.removeCallbacks(currentRunnable);
            currentRunnable = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerServices != null) {
            timerServices.cancel();
            timerServices = null;
        }
    }

    /**
     * Starts one low-latency BLE scan; needs Bluetooth permission and an adapter. Each start also
     * posts restartBleScan, which stops and starts the scan again, so scanning runs in cycles.
     */
    private void connectToServiceBeacon() {
        if (!PermissionUtil.isBluetoothGranted(this)) {

            return;
        }

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder().setManufacturerData(19787, new byte[]{}).build();// eslep16   0x4d4b  ManufacturerData
        filters.add(scanFilter);
        ScanFilter scanFilter1 = new ScanFilter.Builder().setManufacturerData(76, new byte[]{}).build();// ibeacon   0x4c  ManufacturerData
        filters.add(scanFilter1);
        ParcelUuid eddystoneUuid = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");// eddystone
        ScanFilter scanFilter2 = new ScanFilter.Builder().setServiceUuid(eddystoneUuid).build();// Eddystone UUID  FEAA
        filters.add(scanFilter2);

        // Settings grow with the API level: all matches from M on, then aggressive matching, one
        // advertisement per match and no report delay from S on.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).setReportDelay(0).build();
        }


        // From Android O on, scan results are delivered through a PendingIntent to
        // BleBroadcastReceiver instead of a callback. stopBluetoothScanning rebuilds an
        // equal PendingIntent (request code 0, same intent) so the system can match and stop this
        // scan.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intentBleBroadcastReceiver = new Intent(this, BleBroadcastReceiver.class);
            intentBleBroadcastReceiver.putExtra("o-scan", true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentBleBroadcastReceiver, getPendingFlags());
            if (pendingIntent != null) {
                BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
                if (btScanner != null) {
                    int scanResult = btScanner.startScan(filters, scanSettings, pendingIntent);
                    // The restart cycle is posted whatever startScan returned, so a failed start
                    // is tried again on the next cycle; a return of 0 counts as started.
                    restartBleScan();
                    if (scanResult != 0) {
                        Log.e(TAG, "Failed to start background scan on Android O. Code: " + scanResult);
                        androidLogWebApiCall("BT_SCAN_FAILED", "0", "0");
                    } else {
                        Log.d(TAG, "Started passive beacon scan");
                        androidLogWebApiCall("BT_SCAN_START", "0", "0");
                    }
                } else {
                    // Without a scanner no restart cycle is posted; startBluetooth tries to enable
                    // the adapter in 30 s, and the STATE_ON broadcast then calls this method
                    // again.
                    startBluetooth();
                }
            }
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Before O results arrive on this callback and go straight to bleDevices,
                    // without the broadcast hop used from O on.
                    bleDevices.checkNewBleDevice(result);

                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
            // The filter list is emptied on this path, so the pre-O scan runs without filters.
            filters.clear();

            BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();
            if (btScanner != null) {
                btScanner.startScan(filters, scanSettings, scanCallback);
            }
            restartBleScan();
        }
    }

    /**
     * Posts one stop-and-restart after the send period clamped to 1 to 10 s plus 50 ms, e.g. 0.5 s
     * gives 1050 ms and 30 s gives 10050 ms. The restart calls connectToServiceBeacon, which posts
     * this again, so the cycle repeats until onDestroy removes it.
     */
    private void restartBleScan() {

        if (currentScan != null) {
            handlerRepeat.removeCallbacks(currentScan);
            currentScan = null;
        }

        currentScan = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "restartBleScan");
                stopBluetoothScanning();
                connectToServiceBeacon();
            }
        };
        int timer = (int) (Constant.SEND_SERVER_PERIOD * 1000);
        if (timer > 10000) {
            timer = 10000;
        }
        if (timer < 1000) {
            timer = 1000;
        }
        handlerRepeat.postDelayed(currentScan, timer + 50);

    }

    /**
     * Schedules the next settings read: 30 s when result is null, 1 h after a good result. When it
     * fires without a network, it reschedules itself at 30 s instead of reading.
     */
    protected void requestDeviceInformation(JSONObject result) {
        long time = 30 * 1000;// innitial start is 30s
        if (result != null) {
            time = 60 * 60 * 1000;// check for parameters each 1h
        }
        if (rReadDevice != null) {

            handlerRepeat.removeCallbacks(rReadDevice);
        }
        rReadDevice = new Runnable() {
            @Override
            public void run() {
                if (isNetworkConnected) {
                    readDevicePresenter.execute();
                } else {
                    requestDeviceInformation(null);
                }
            }
        };

        Log.i(TAG, "readDevicePresenterCallback scheduled to " + time + "s");
        handlerRepeat.postDelayed(rReadDevice, time);
        Log.i("TESTTTT", "readDevicePresenterCallback scheduled to " + time + "s");
    }

    /**
     * Applies the last settings saved in LOGIN_DATA. An empty or broken value makes new JSONObject
     * throw, so nothing is started and only a stack trace is printed.
     */
    private void runServiceWithDefaultStoredSettings() {
        String loginStatus = loginSession.getValue("LOGIN_DATA");
        // the stored login data holds credentials, so only its presence is logged
        Log.i("TESTTTT", loginStatus.isEmpty() ? "no stored login data" : "stored login data present");
        JSONObject defaultResult = null;
        try {
            defaultResult = new JSONObject(loginStatus);
            startInternalServices(defaultResult);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the settings JSON into fields, LoginSession and the static Constant values read
     * across the app, then restarts each subsystem that depends on them. getString throws on a
     * missing key, which skips all later steps while values set before it stay changed.
     */
    private void startInternalServices(JSONObject result) {
        try {
            user_id = result.getString("user_id");
            company_id = result.getString("company_id");

            slave_company_id = result.getString("slave_company_id");
            device_id = result.getString("device_id");
            slave_device_id = result.getString("slave_device_id");
            portable_reading_device = result.getString("portable_reading_device");
            rabbitmq_server = result.getString("server_rabbit");
            rabbitmq_user_id = result.getString("user_id_rabbitmq");
            rabbitmq_password = result.getString("password_rabbitmq");
            // Optional keys fall back to defaults: virtual host "/", GPS allowed with the GPS
            // provider on and network off, distance and interval 1, accuracy 199, filter 0.
            rabbitmq_virtual_host = result.optString("rabbit_virtual_host", "/");

            Constant.RABBIT_NOTIFICATION_EMAIL = result.getString("rabbit_notification_email");
            Constant.LOCATION = result.getString("location");
            Constant.BEACON_UUID = result.getString("beacon_uuid");
            Constant.BEACON_MAJOR = result.getString("beacon_major");
            Constant.EXCHANGE_NAME = result.getString("exchange_name");

            Constant.MIN_DISTANCE = Double.parseDouble(result.getString("min_distance"));
            Constant.MAX_DISTANCE = Double.parseDouble(result.getString("max_distance"));
            Constant.CORRECTION_VALUE = Double.parseDouble(result.getString("correction_value"));
            // data_transfer_period_to_amqp is in seconds; it sets the tick and broadcast timers,
            // the scan restart cycle and the GPS batching window.
            Constant.SEND_SERVER_PERIOD = Double.parseDouble(result.getString("data_transfer_period_to_amqp"));
            Constant.SEND_LOG_PERIOD = Double.parseDouble(result.getString("readapp_log_interval"));
            Constant.BEACON_SCAN_PERIOD = Double.parseDouble(result.getString("scan_period"));

            Constant.BATTERY_SETTINGS = Integer.parseInt(result.getString("battery_settings"));
            Constant.BEACON_RANGE_START = Integer.parseInt(result.getString("beacon_range_start"));
            Constant.BEACON_RANGE_END = Integer.parseInt(result.getString("beacon_range_end"));

            Constant.PUSH_AND_EMAIL_TIME_INTERVAL = result.getInt("rabbit_notification_minute");

            isGpsGeoPositionEnabled = result.optBoolean("gps_allow", true);
            gpsAllowGps = result.optBoolean("gps_allow_gps", true);
            gpsAllowNetwork = result.optBoolean("gps_allow_network", false);
            gpsMinimumDistance = result.optLong("gps_minimum_distance", 1);
            gpsMinimumInterval = result.optLong("gps_minimum_interval", 1);
            loginSession.setMinimumAllowedAccuracy(result.optLong("gps_minimum_accuracy", 199));

            try {
                Constant.FILTER_VALUE = result.getInt("data_transmission_filter");
            } catch (Exception e) {
                Constant.FILTER_VALUE = 0;
            }

            String is_beacon_data_import_str = result.getString("is_beacon_data_import");
            String readapp_log_str = result.getString("readapp_log");
            // Only the exact string "1" turns each flag on.
            Constant.IS_DATA_SEND_TO_RABBIT = is_beacon_data_import_str.equals("1");
            Constant.IS_LOG_SEND = readapp_log_str.equals("1");


            //Auto update app period
            String update_from = result.optString("autoupdate_from", "");
            String update_to = result.optString("autoupdate_to", "");
            // Equal bounds, both absent included, store 0 and 0; otherwise each "HH:MM" becomes
            // minutes after midnight, e.g. "02:30" gives 150. A value without ':' or with
            // non-numeric parts leaves that stored bound unchanged.
            if (update_from.equalsIgnoreCase(update_to)) {
                loginSession.setScheduleUpdateTimeStart(0);
                loginSession.setScheduleUpdateTimeEnd(0);
            } else {
                String[] temp = update_from.split(":");
                if (temp.length > 1) {
                    try {
                        int startHours = Integer.parseInt(temp[0]);
                        int startMinutes = Integer.parseInt(temp[1]);
                        loginSession.setScheduleUpdateTimeStart(startHours * 60 + startMinutes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                temp = update_to.split(":");
                if (temp.length > 1) {
                    try {
                        int endHours = Integer.parseInt(temp[0]);
                        int endMinutes = Integer.parseInt(temp[1]);
                        loginSession.setScheduleUpdateTimeEnd(endHours * 60 + endMinutes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "Success readDevicePresenter");
            loginSession.saveUserId(user_id);
            loginSession.setCompanyId(company_id);
            loginSession.setDeviceId(device_id);
            loginSession.setSlaveDeviceId(slave_device_id);


            // Restart order: beacon list, beacon filters, RabbitMQ connection and send loop,
            // sensor, UI, logs, tick timers, telemetry, scan, location, TM01 telemetry. The sender
            // is built before startBeaconTelemetryLogTransfer, which sends through it.
            runBeaconListRequest();

            //push beacon conditions to separate class
            bleDevices.setBeaconConditions(Constant.BEACON_UUID, Constant.BEACON_MAJOR, Constant.BEACON_RANGE_START, Constant.BEACON_RANGE_END);

            runWithReceivedCredentials();

            // Unregistering first keeps a single accelerometer registration across repeated calls.
            unregisterSensorListener();
            registerSensorListener();

            setDetails();//Set values to UI if needed
            startLogTransfer(true);// Start collect and send ANDROID_LOGS transfer
            restartTimerServicesTask();
            startTelemetryLogTransfer(true);// Start gather and send telemetry data
            stopBluetoothScanning();
            connectToServiceBeacon();// Start collect and send data to the queue
            runLocationServices();
            startBeaconTelemetryLogTransfer(true);

            MonitoringDeviceRestartPresenter wdog = new MonitoringDeviceRestartPresenter();
            wdog.callMonitoringDeviceRestart(this, device_id, slave_device_id, company_id);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the beacon list for this device, then refills beaconPortableBeans; active_portable
     * devices ask GET_BEACON_STATIC_LIST and all others GET_BEACON_PORTABLE_LIST.
     */
    private void runBeaconListRequest() {

        String relPath = NEW_URL.GET_BEACON_PORTABLE_LIST;

        if (portable_reading_device.equalsIgnoreCase("active_portable")) {
            relPath = NEW_URL.GET_BEACON_STATIC_LIST;
        }

        JSONObject appMsg = new JSONObject();
        try {
            appMsg.put("app_token", loginSession.getAppToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        NEW_URL new_url = new NEW_URL(this);
        String url_ = new_url.getCallURL(relPath);

        SendBeaconListRequest sendBeaconListRequest = new SendBeaconListRequest(url_, appMsg, new onAsynkTaskResult<JSONObject>() {
            @Override
            public void onResult(JSONObject result, Exception e) {

                // Cleared before the result is checked, so a failed request leaves the list empty
                // until the next good reply.
                beaconPortableBeans.clear();// clear before refill

                if (result != null) {

                    JSONArray jsonArray = result.optJSONArray("beacons");
                    if (jsonArray == null) {
                        return;
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject beaconJson = jsonArray.getJSONObject(i);
                            // Missing fields default to minor 0, rssi -59, no container and an
                            // empty description; an entry that cannot be read is skipped.
                            beaconPortableBeans.add(beaconJson.optString("mac"), beaconJson.optInt("minor", 0), beaconJson.optInt("rssi", -59), beaconJson.optBoolean("has_container", false), beaconJson.optString("description", ""));
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            }
        });
        sendBeaconListRequest.execute();

    }

    /**
     * Restarts GPS tracking, then registers locationListener on both system providers when either
     * location permission is granted.
     */
    private void runLocationServices() {
        runGPS();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        boolean coarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (coarsePermission || fineLocationPermission) {
            // About 16.7 min and 99999 m keep position updates rare; the listener acts on provider
            // enable and disable.
            long updateFrequencyMilisec = 999999;
            float locationMinimumMeters = 99999.0f;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateFrequencyMilisec, locationMinimumMeters, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateFrequencyMilisec, locationMinimumMeters, locationListener);//Start listening location on network provider
        }
    }

    /**
     * Replaces the RabbitMQ connection with the current credentials, closing the old channel
     * first, then starts the send loop with a 1 s delay.
     */
    private void runWithReceivedCredentials() {

        if (rabbitMq != null) {
            rabbitMq.closeChannel();
        }
        rabbitMq = new RabbitMq(this, rabbitmq_user_id, rabbitmq_password, rabbitmq_server, "", rabbitmq_virtual_host);
        rabbitMqSendMessage = new RabbitMqSendMessage(rabbitMq, sendMessageCallback);

        Log.i(TAG, "Run runTimerTaskSendBeaconsDataOnce");
        runTimerTaskSendBeaconsDataOnce(false);// run repeated task
    }


    /**
     * One step of the RabbitMQ send loop, posted after 50 ms when immediate or 1 s otherwise. A
     * step sends one GPS row if any, else the queue head, and does not repost; sendMessageCallback
     * posts the next step when the result arrives. With nothing to send, or sending off, it
     * reposts itself after 1 s.
     */
    private void runTimerTaskSendBeaconsDataOnce(boolean immediate) {
        if (currentRunnable != null) {
            if (handlerRepeat != null) {
                handlerRepeat.removeCallbacks(currentRunnable);
            }
        }

        // A disabled service starts its shutdown here; the step below is still posted and
        // onDestroy removes it through stoptimertask.
        if (!loginSession.isServiceEnabled()) {
            Log.i("ONOFF", "runTimerTaskSendBeaconsDataOnce false");
            shutdownAppAndService();
        } else {
            Log.i("ONOFF", "runTimerTaskSendBeaconsDataOnce true");
        }

        currentRunnable = new Runnable() {
            public void run() {


                if (Constant.IS_DATA_SEND_TO_RABBIT) {

                    // With no sender, as after onDestroy, the step ends without reposting, which
                    // stops the loop.
                    if (rabbitMqSendMessage != null) {
                        // GPS rows take priority, so beacon messages wait while any GPS row is
                        // left.
                        if (db.countGpsMessages() > 0) {// send gps messages first
                            String messageFromRabbit = db.getGpsMessage();
                            rabbitMqSendMessage.execute(Constant.EXCHANGE_NAME, messageFromRabbit, slave_company_id, Constant.LOCATION);
                            Log.i("RMQ", "rabbitMqSendMessage.execute, GPS messages: " + db.countGpsMessages());
                        } else if (rabbitMessageToSend.size() > 0) {
                            // send data only if its exists
                            String messageFromRabbit = rabbitMessageToSend.get(0);
                            rabbitMqSendMessage.execute(Constant.EXCHANGE_NAME, messageFromRabbit, slave_company_id, Constant.LOCATION);
                            Log.i("RMQ", "rabbitMqSendMessage.execute, still messages: " + rabbitMessageToSend.size());

                        } else {
                            runTimerTaskSendBeaconsDataOnce(false);
                        }

                    }
                } else {
                    runTimerTaskSendBeaconsDataOnce(false);
                }

            }
        };

        Log.i("RMQ", "runTimerTaskSendBeaconsDataOnce " + immediate + " messages: " + rabbitMessageToSend.size());
        if (immediate) {
            handlerRepeat.postDelayed(currentRunnable, 50);
        } else {
            handlerRepeat.postDelayed(currentRunnable, 1 * 1000);
        }
    }


    /**
     * Builds the ongoing foreground notification; tapping it opens LandingView as a new, cleared
     * task. On O and later the channel is created only when missing, since the same id is reused.
     */
    public Notification getNotification() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(FOREGROUNG_NOTIFICATION_ID) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(FOREGROUNG_NOTIFICATION_ID, "My Notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent resultIntent = new Intent(this, LandingView.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, getPendingFlags());

        NotificationCompat.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, FOREGROUNG_NOTIFICATION_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }

        mBuilder.setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.app_icon))
                .setContentTitle("Beacons & ESL processing")
                .setContentText("Tap to run application")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        return mBuilder.build();
    }

    /**
     * Applies a push by its type extra: E sets location, distances and period; SSD switches
     * RabbitMQ sending; DH sets the alert email, interval and battery setting; ESL starts a
     * picture download; FILTER sets the filter; PING and FLASH go to their handlers. Other types
     * do nothing; DEVICE_ON_OFF was handled by testForceRestartPush.
     */
    public void processPushNotification(Intent intent) {
//Filter message type and catch data
        String type = intent.getStringExtra("type");

        switch (type) {
            case "E":
                //Extract data from PUSH notification
                String location = intent.getStringExtra("location");
                String data_transfer = intent.getStringExtra("data_transfer");
                String min_distance = intent.getStringExtra("min_distance");
                String max_distance = intent.getStringExtra("max_distance");
                String correction_value = intent.getStringExtra("correction_value");

                Constant.LOCATION = location;
                Constant.SEND_SERVER_PERIOD = Double.parseDouble(data_transfer);
                Constant.MIN_DISTANCE = Double.parseDouble(min_distance);
                Constant.MAX_DISTANCE = Double.parseDouble(max_distance);
                Constant.CORRECTION_VALUE = Double.parseDouble(correction_value);

                setDetails();
                // Restarting the tick timers makes the new period take effect now; the scan cycle
                // reads it at its next restart.
                restartTimerServicesTask();
                break;
            case "SSD":
                String is_beacon_data_import_str = intent.getStringExtra("is_beacon_data_import");
                Constant.IS_DATA_SEND_TO_RABBIT = is_beacon_data_import_str.equals("1");
                setDetails();// Update UI
                break;
            case "DH":
                String email = intent.getStringExtra("email");
                String duration = intent.getStringExtra("duration");
                String battery_status = intent.getStringExtra("battery_status");
                Constant.RABBIT_NOTIFICATION_EMAIL = email;
                Constant.PUSH_AND_EMAIL_TIME_INTERVAL = Long.parseLong(duration);
                Constant.BATTERY_SETTINGS = Integer.parseInt(battery_status);
                break;

            case "ESL":
                String user_id = intent.getStringExtra("user_id");
                String esl_id = intent.getStringExtra("esl_id");
                String mac = intent.getStringExtra("mac");
                String ack_callback_url = intent.getStringExtra("ack_callback_url");
                String eslData = intent.getStringExtra("esl_data");
                String esl_data_version = intent.getStringExtra("esl_data_version");
                // A missing or unparsable version becomes 0; the download is sent with the device
                // language and version -1.
                long esl_data_version_i = 0;
                try {
                    esl_data_version_i = Long.parseLong(esl_data_version);
                } catch (Exception e) {
                }
                downloadEslPicture(user_id, esl_id, mac, ack_callback_url, esl_data_version_i, eslData, Locale.getDefault().getLanguage(), -1);
                break;
            case "FILTER":
                Constant.FILTER_VALUE = Integer.parseInt(intent.getStringExtra("data_transmission_filter"));
                break;
            case "PING":
                processPingPush();
                break;
            case "FLASH":
                flashTorch();
                break;
        }
    }

    /**
     * Broadcasts the current Constant settings to the app's UI; SEND_SERVER_PERIOD is sent in
     * seconds.
     */
    public void setDetails() {
        Intent intent_ = new Intent(ACTION_UpdateViewSetDetails);
        intent_.putExtra("unique", UUID.randomUUID().toString());
        intent_.putExtra("LOCATION", Constant.LOCATION);
        intent_.putExtra("SEND_SERVER_PERIOD", Constant.SEND_SERVER_PERIOD);// Value in sec
        intent_.putExtra("MIN_DISTANCE", Constant.MIN_DISTANCE);
        intent_.putExtra("MAX_DISTANCE", Constant.MAX_DISTANCE);
        intent_.putExtra("CORRECTION_VALUE", Constant.CORRECTION_VALUE);
        intent_.putExtra("IS_DATA_SEND_TO_RABBIT", Constant.IS_DATA_SEND_TO_RABBIT);
        intent_.setPackage("com.synetia.Ui");
        sendBroadcast(intent_);
    }

    private void runEslTestOnce() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 20000);
    }

    private void runEslTestOnceWithDownload(int version) {

        String templatePrefix = "{\"template";
        Log.i("ddd", templatePrefix);
        String user_id = "143";
        String esl_id = "37";
        String mac = "DD:33:0A:01:54:84";
        String ack_callback_url = "https://labels-test.example/slave/apiv3/push_receive_ack";
        long esl_data_version = 36848549L;
        String eslData = "{\"template\":\"general\",\"list_font_size\":\"13\",\"material_list\":[{\"quantity\":4,\"material_number\":\"LEGO008g\",\"description\":\"Lego Gr\u00fcn 8er\"}],\"font_style\":\"Arial\",\"more_materials\":0,\"is_inverted\":0,\"size\":1,\"column_header_font_size\":\"12\",\"container_number\":\"40001\",\"company_name\":\"Example Corp\",\"width\":400,\"tenant_number\":\"13\",\"company_name_font_size\":\"24\",\"labeltype\":\"TBLR\",\"container_font_size\":\"24\",\"footer_font_size\":\"10\",\"pict\":0,\"container_id\":\"959\",\"height\":300}";
        String language = Locale.getDefault().getLanguage();

        downloadEslPicture(user_id, esl_id, mac, ack_callback_url, esl_data_version, eslData, language, version);
    }

    /**
     * Gathers the stored picture id, MAC, ack URL and ids for the bean and defers to the overload
     * below.
     */
    public boolean isNoNeedUpdateEslWithThisPictureId(long newPictureVersionId, EslBean eslBean) {

        long pictureId = eslBean.getDescription().pictureIDasInt;
        String bleMac = eslBean.getId();
        String url = eslBeans.getAckUrl(eslBean);
        String user_id = eslBeans.getUserIdWhichNotUserId(eslBean);
        String esl_id = eslBeans.getEslIdNotMac(eslBean);

        return isNoNeedUpdateEslWithThisPictureId(newPictureVersionId, pictureId, bleMac, user_id, esl_id, url);
    }

    /**
     * Skips an upload when a positive new version is not newer than the stored picture, e.g. new
     * 1200 with stored 1300 returns true after posting a success ack; a new version of 0 or less
     * always downloads, as does the one stored id excluded in the check.
     */
    public boolean isNoNeedUpdateEslWithThisPictureId(long newPictureVersionId, long pictureId, String bleMac, String user_id, String esl_id, String url) {

        if (newPictureVersionId > 0 && pictureId != 0x44558899L && pictureId >= newPictureVersionId) {// picture id 0x44558899 always needs an update
            Log.e(TAG, "ESL " + bleMac + " present, picture " + pictureId + " >= " + newPictureVersionId);
            new ESLLog(user_id, esl_id, "success", bleMac + " already updated", url).execute();
            return true;
        }
        //continue to download
        return false;
    }

    /**
     * Asks the server to render the ESL picture, stores it in eslBeans and starts the BLE upload.
     * The MAC must already be in eslBeans from scanning; otherwise a failure ack is posted and
     * nothing is fetched.
     */
    private void downloadEslPicture(String _user_id, String _esl_id, String bleMac, String ack_callback_url, long esl_data_version, String eslData, String language, int version) {
        EslBean eslBean = eslBeans.get(bleMac);

        if (eslBean == null) {
            Log.e(TAG, "ESL " + bleMac + " not present");
            new ESLLog(_user_id, _esl_id, "failed", bleMac + " not present", ack_callback_url).execute();
            return;// no need to add not present models to the list, no reached range
        }

        Log.i("ddd", eslData.substring(0, 10));
        Context context = getApplicationContext();
        NEW_URL newUrl = new NEW_URL(context);
        String url = newUrl.getCallURL(NEW_URL.GENERATE_ESL_IMAGE);
        EslPictureDownloadPresenter eslPictureDownloadPresenter = new EslPictureDownloadPresenter(url, _esl_id, bleMac, eslData, language, esl_data_version, new onAsynkTaskResult<JSONObject>() {
            @Override
            public void onResult(JSONObject result, Exception e) {

                if (e != null) {
                    e.printStackTrace();
                } else {
                    try {
                        if (result != null) {
                            int is_error = result.getInt("is_error");
                            if (is_error == 0) {
                                String pict = result.getString("picthex");
                                androidLogWebApiCall("ESL_PICT_RECEIVED", "0", "0");
                                // addPicture returns the bean to upload, or null, in which case
                                // the failure ack below is sent.
                                EslBean bean = eslBeans.addPicture(bleMac, _esl_id, pict, esl_data_version, ack_callback_url, _user_id);
                                if (bean != null) {
                                    connectToEslAndUpdate(bean);
                                    // The return skips the failure ack; every other outcome,
                                    // exceptions included, falls through to it.
                                    return;
                                }
                            }
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                androidLogWebApiCall("ESL_PICT_RECEIVE_FAILED", "0", "0");
                new ESLLog(_user_id, _esl_id, "failed", bleMac + " not present", ack_callback_url).execute();

            }
        });
        eslPictureDownloadPresenter.execute();
    }

    /**
     * Takes the next ESL with a pending picture, if any, and uploads to it.
     */
    private void connectToEslAndUpdate() {
        EslBean bean = eslBeans.getEslForUpdate();
        if (bean == null) {
            return;
        }
        connectToEslAndUpdate(bean);
    }

    /**
     * Uploads the stored picture to one ESL over BLE, one upload at a time. A refused call leaves
     * the picture queued in eslBeans, where the 5 s follow-up of the running upload finds it
     * through getEslForUpdate.
     */
    private void connectToEslAndUpdate(EslBean bean) {
        if (eslBleControl.isBusy()) {
            Log.e(TAG, "connectToDeviceSelected: Previous update is not finished yet...");
            return;
        }
        String mac = bean.getId();

        // Past the attempt limit a failure ack is sent and the next pending ESL is tried at once.
        if (!eslBeans.canTryUploadAgain(bean)) {
            Log.e(TAG, "connectToDeviceSelected: Max attempts reached... Terminate this session with " + mac);
            sendNotificationThatEslUpdateFail(bean, eslBeans.getAckUrl(bean));
            connectToEslAndUpdate();
            return;
        }
        Log.e(TAG, "connectToDeviceSelected: " + mac);// bluetooth device mac

        eslBleControl.setEslDevice(bean.getDevice());// bluetooth device
        eslBleControl.setMAC(bean.getId());// bluetooth device mac
        eslBleControl.setPicture(eslBeans.getPicture(bean), eslBeans.getPictureId(bean));

        eslBleControl.upload(new onAsynkTaskResult<JSONObject>() {
            @Override
            public void onResult(JSONObject result, Exception e) {

                if (result != null) {
                    try {
                        String mac = result.getString("mac");
                        boolean status = result.getBoolean("status");
                        EslBean eslB = eslBeans.get(mac);

                        if (status) {
                            String url = eslBeans.getAckUrl(eslB);
                            sendNotificationThatEslUpdateComplete(eslB, url);
                            // The picture is cancelled only if it still equals the one just sent,
                            // so a newer picture that arrived during the upload stays queued.
                            if (eslBleControl.isPicturesEqual(eslBeans.getPicture(eslB))) {// if picture still same, cancel it now
                                eslBeans.cancelUploadPicture(eslB);
                            }
                        } else {
                            // A failed attempt below the limit leaves the picture queued for
                            // another try.
                            if (eslBeans.isMaxAttepmtReached(eslB)) {
                                String url = eslBeans.getAckUrl(eslB);
                                sendNotificationThatEslUpdateFail(eslB, url);
                                if (eslBleControl.isPicturesEqual(eslBeans.getPicture(eslB))) {// cancel picture upload only if the picture is still the same
                                    eslBeans.cancelUploadPicture(eslB);
                                }
                            }
                        }

                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                Runnable runnable_2 = new Runnable() {
                    @Override
                    public void run() {
                        connectToEslAndUpdate();
                    }
                };
                // After each upload, good or not, the next pending ESL is tried in 5 s, which
                // keeps the queue draining.
                handlerRepeat.postDelayed(runnable_2, 5 * 1000);
            }
        });

    }

    private void sendNotificationThatEslUpdateComplete(EslBean bean, String url) {
        Log.e("ESL", "Sent PUSH to remote server - WE DONE");
        // The ack text reads "<mac>, visible" or "<mac>, not visible" when isOld is true, followed
        // by ", Battery <n>".
        String description = bean.getId();
        if (bean.isOld()) {
            description += ", not visible";
        } else {
            description += ", visible";
        }
        description += ", Battery " + bean.getDescription().battery;
        Log.i(TAG, description);
        new ESLLog(eslBeans.getUserIdWhichNotUserId(bean), eslBeans.getEslIdNotMac(bean), "success", description, url).execute();
    }

    /**
     * Same description as the success ack, sent with status failed.
     */
    private void sendNotificationThatEslUpdateFail(EslBean bean, String url) {
        Log.e("ESL", "Sent PUSH to remote server - FAIL");
        String description = bean.getId();
        if (bean.isOld()) {
            description += ", not visible";
        } else {
            description += ", visible";
        }
        description += ", Battery " + bean.getDescription().battery;

        Log.i(TAG, description);
        new ESLLog(eslBeans.getUserIdWhichNotUserId(bean), eslBeans.getEslIdNotMac(bean), "failed", description, url).execute();
    }

    /**
     * Checks for a new version after delay, then every 2 h. The server is asked only while no
     * newer version is known and LoginSession says a check is due; the callback also posts the
     * next check, and the removeCallbacks at the top keeps only one pending.
     */
    public void runNewVersionCheck(int delay) {

        if (rCheckNewVersion != null) {
            handlerRepeat.removeCallbacks(rCheckNewVersion);
        }
        rCheckNewVersion = new Runnable() {
            @Override
            public void run() {
                LoginSession loginSession = new LoginSession(BleService.this);
                boolean isNewVersionPresent = loginSession.isNewVersionPresent();
                boolean isNeedTimerToCheck = loginSession.isNeedCheckNewVersion();
                if (!isNewVersionPresent && isNeedTimerToCheck) {
                    runNewVersionCheckPresenter();
                }
                runNewVersionCheck(2 * 60 * 60 * 1000);
            }
        };

        handlerRepeat.postDelayed(rCheckNewVersion, delay);
    }

    private void runNewVersionCheckPresenter() {
        NewVersionCheckPresenter newVersionCheckPresenter = new NewVersionCheckPresenter(this);
        newVersionCheckPresenter.checkForNewVersion(new onAsynkTaskResult<String>() {
            @Override
            public void onResult(String result, Exception e) {
                // Only a server version above 5.5.1 is stored as the minimum allowed version.
                if (LoginSession.compareVersions(result, "5.5.1") > 0) {
                    loginSession.setMinAppVersionAllowed(result);
                }
                runNewVersionCheck(2 * 60 * 60 * 1000);
            }
        });
    }

    /**
     * Reads the stored enable flag; while enabled it re-checks every 60 s, and once disabled it
     * starts the shutdown and stops re-checking.
     */
    private boolean isAppAllowed() {
        if (rIsAppAllowed != null) {
            handlerRepeat.removeCallbacks(rIsAppAllowed);
        }
        rIsAppAllowed = null;

        boolean isServiceEnabled = loginSession.isServiceEnabled();

        if (isServiceEnabled) {
            rIsAppAllowed = new Runnable() {
                @Override
                public void run() {
                    isAppAllowed();
                }
            };
            handlerRepeat.postDelayed(rIsAppAllowed, 60 * 1000);
            Log.i("ONOFF", getClass().getSimpleName() + " isAppAllowed TRUE");
        } else {
            Log.i("ONOFF", getClass().getSimpleName() + " isAppAllowed false");
            shutdownAppAndService();
        }


        return isServiceEnabled;
    }

    /**
     * Tells the UI to close; terminateUIMandatory is put only when true, so receivers see it
     * absent rather than false.
     */
    private void shutdownAppOnly(boolean terminateUIMandatory) {
        androidLogWebApiCall("APP_SHUTDOWN_SWITCH", "0", "0");
        Intent intent_ = new Intent(ACTION_ShutdownApplication);
        intent_.putExtra("unique", UUID.randomUUID().toString());
        if (terminateUIMandatory) {
            intent_.putExtra("terminateUIMandatory", terminateUIMandatory);
        }
        intent_.setPackage("com.synetia.Ui");
        sendBroadcast(intent_);
    }

    /**
     * Stops for good: the UI must close, and shouldTerminateService keeps onDestroy from sending
     * the restart broadcast.
     */
    private void shutdownAppAndService() {
        shutdownAppOnly(true);
        androidLogWebApiCall("SERVICE_SHUTDOWN_SWITCH", "0", "0");
        shouldTerminateService = true;
        stopSelf();
    }

    /**
     * Used by the 2 h timer: the UI is told to close without terminateUIMandatory, and onDestroy
     * then sends the restart broadcast.
     */
    private void shutdownAppAndRestartService() {
        shutdownAppOnly(false);
        androidLogWebApiCall("SERVICE_SHUTDOWN_SWITCH", "0", "0");
        shouldTerminateService = false;
        stopSelf();
    }

    /**
     * "on" clears both off flags, marks autoupdate discarded and opens the UI; "off" sets one
     * flag, AppShouldBeOffUntilUpdated for offupd and AppShouldBeOff otherwise, then shuts down
     * without restart.
     */
    private void switchAppOn(boolean enableApp, boolean offUntilUpdated) {
        boolean isAppOff = !enableApp;
        if (enableApp) {
            loginSession.setAutoupdateDiscarded(true);
        }
        if (isAppOff) {

            loginSession.setAppShouldBeOff(!offUntilUpdated);
            loginSession.setAppShouldBeOffUntilUpdated(offUntilUpdated);

            shutdownAppAndService();
        } else {
            loginSession.setAppShouldBeOff(false);
            loginSession.setAppShouldBeOffUntilUpdated(false);

            startAppAndService();
        }
    }

    private void startAppAndService() {
        androidLogWebApiCall("SERVICE_UP_SWITCH", "0", "0");
        Intent intent = new Intent(getApplicationContext(), LandingView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Handles DEVICE_ON_OFF pushes; switch values are compared without case and any other value is
     * ignored.
     */
    private void testForceRestartPush(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Constant.PUSH_NOTIFICATION.equals(action)) {//Push notification
                String type = intent.getStringExtra("type");
                if ("DEVICE_ON_OFF".equalsIgnoreCase(type)) {
                    String switchText = intent.getStringExtra("switch");
                    if (switchText != null) {
                        if (switchText.equalsIgnoreCase("on")) {// switch app on (device on)
                            switchAppOn(true, false);
                        }
                        if (switchText.equalsIgnoreCase("off")) {// switch app off (device off)
                            switchAppOn(false, false);
                        }
                        if (switchText.equalsIgnoreCase("offupd")) {// switch app off (device off) ONLY for autoupdate
                            switchAppOn(false, true);
                        }
                    }

                }
            }
        }
    }

    /**
     * Tracks adapter state: at STATE_OFF the scan stops and, when this service turned the adapter
     * off, it is turned back on; at STATE_ON the scan starts again. Both write telemetry and a log
     * row.
     */
    private class BluetoothStateChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                boolean loc = isLocationServicesAvailable(BleService.this);
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        telemetryBluetooth(loc, false);
                        androidLogWebApiCall("BT_OFF", "0", "0");
                        stopBluetoothScanning();
                        if (isMeRestartBluetooth) {
                            startBluetooth();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        telemetryBluetooth(loc, true);
                        androidLogWebApiCall("BT_ON", "0", "0");
                        connectToServiceBeacon();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    }

    /**
     * Tries to enable the adapter 30 s from now and again every 30 s while enable() returns false.
     * On API 33 and later it only cancels a pending try and returns.
     */
    private void startBluetooth() {
        if (rEnableBluetooth != null) {
            handlerRepeat.removeCallbacks(rEnableBluetooth);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        rEnableBluetooth = new Runnable() {
            @Override
            public void run() {

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter == null) {
                    return;
                }
                if (!btAdapter.isEnabled()) {
                    boolean isEnabled = btAdapter.enable();
                    if (isEnabled) {
                        isMeRestartBluetooth = false;
                    } else {
                        startBluetooth();
                    }
                } else {
                    isMeRestartBluetooth = false;
                }

                boolean isLocOn = isLocationServicesAvailable(BleService.this);
                if (isLocOn) {
                    Log.e(TAG, "isLocationServicesAvailable TRUE");
                } else {
                    Log.e(TAG, "isLocationServicesAvailable FALSE");
                }
            }
        };

        handlerRepeat.postDelayed(rEnableBluetooth, 30 * 1000);
    }

    /**
     * Called by the watchdog. An enabled adapter is turned off, unless BLUETOOTH_SWITCH is
     * "false", and the STATE_OFF broadcast turns it back on; a disabled adapter goes straight to
     * startBluetooth.
     */
    private void restartBluetoothAdapter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return;
        }
        boolean bluetoothEnabled = btAdapter.isEnabled();

        if (bluetoothEnabled) {
            //Intercept bluetooth disabling and enabling (remote ON/OFF)
            if (loginSession.getValue("BLUETOOTH_SWITCH").equalsIgnoreCase("false")) {
                androidLogWebApiCall("BT_RESTART_NOT_ENABLED", "0", "0");
                return;
            }
        }

        androidLogWebApiCall("BT_RESTART", "0", "0");

        if (bluetoothEnabled) {
            // Set before disable() so it is already true when the STATE_OFF broadcast arrives.
            isMeRestartBluetooth = true;
            boolean isBluetoothDisabled = btAdapter.disable();
            if (!isBluetoothDisabled) {
                isMeRestartBluetooth = false;
            }
        } else {
            startBluetooth();
        }

    }

    /**
     * True only when the system location mode is not off and PermissionUtil reports the location
     * permission; a missing setting counts as false.
     */
    public static boolean isLocationServicesAvailable(Context context) {
        int locationMode = 0;

        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF && PermissionUtil.isLocationGranted(context);
    }

    /**
     * Uploads all stored android log rows as one JSON array to DEVICE_TRACKING. On a reply the id
     * range min..max is deleted, e.g. rows 7, 9 and 12 delete 7 to 12; after any callback the next
     * run is in 10 s, and with no rows or a JSON error in 5 min. Nothing is posted while
     * IS_LOG_SEND is false.
     */
    private void startLogTransfer(boolean immediate) {

        if (rLogsSendTick != null) {
            handlerRepeat.removeCallbacks(rLogsSendTick);
        }

        rLogsSendTick = new Runnable() {
            public void run() {

                final ArrayList<AndroidLogsBean> androidLogs = databaseHelper.getAllLogs();
                int min = Integer.MAX_VALUE;
                int max = 0;
                if (androidLogs.size() == 0) {
                    startLogTransfer(false);
                    return;
                }

                final JSONArray logArray = new JSONArray();
                try {
                    for (int i = 0; i < androidLogs.size(); i++) {
                        final AndroidLogsBean androidLog = androidLogs.get(i);
                        if (androidLog.getId() < min) {
                            min = androidLog.getId();
                        }
                        if (androidLog.getId() > max) {
                            max = androidLog.getId();
                        }
                        JSONObject logObj = new JSONObject();
                        logObj.put("company_id", androidLog.getCompany_id());
                        logObj.put("device_id", androidLog.getDevice_id());
                        logObj.put("slave_device_id", androidLog.getSlave_device_id());
                        logObj.put("major", androidLog.getMajor());
                        logObj.put("minor", androidLog.getMinor());
                        logObj.put("mac_address", androidLog.getMac());
                        logObj.put("type", androidLog.getType());
                        logObj.put("time", androidLog.getCreated());

                        logArray.put(logObj);
                    }

                    String urlPath = new NEW_URL(BleService.this).getCallURL(NEW_URL.DEVICE_TRACKING);

                    int finalMin = min;
                    int finalMax = max;
                    SendAnroidLogs sendAnroidLogs = new SendAnroidLogs(urlPath, logArray, new onAsynkTaskResult<JSONObject>() {
                        @Override
                        public void onResult(JSONObject result, Exception e) {
                            if (result != null) {
                                databaseHelper.deleteLogs(finalMin, finalMax);
                            }
                            startLogTransfer(true);
                            Log.i(TAG, "Android Logs count: " + databaseHelper.countLogs());
                        }
                    });
                    sendAnroidLogs.execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    startLogTransfer(false);
                }
            }
        };
        if (Constant.IS_LOG_SEND) {
            if (immediate) {
                handlerRepeat.postDelayed(rLogsSendTick, 10 * 1000);
            } else {
                handlerRepeat.postDelayed(rLogsSendTick, 5 * 60 * 1000);
            }
        }
    }

    /**
     * Telemetry upload loop: up to 50 rows per batch, each row's message text parsed back into
     * JSON and posted with the app token to DEVICE_TELEMETRY. The id range is deleted on a reply;
     * the next run is 10 s after a callback, 2 min when empty.
     */
    private void startTelemetryLogTransfer(boolean immediate) {
        if (rTelemetrySendTick != null) {
            handlerRepeat.removeCallbacks(rTelemetrySendTick);
        }
        rTelemetrySendTick = new Runnable() {
            public void run() {

                final ArrayList<JSONObject> androidLogs = dbTelemetry.getMessages(50);
                int min = Integer.MAX_VALUE;
                int max = 0;
                if (androidLogs.size() == 0) {
                    startTelemetryLogTransfer(false);
                    return;
                }

                try {
                    JSONObject application = new JSONObject();
                    application.put("app_token", loginSession.getAppToken());
                    JSONArray data = new JSONArray();
                    for (int i = 0; i < androidLogs.size(); i++) {
                        JSONObject androidLog = androidLogs.get(i);
                        if (androidLog == null) {
                            // A null row ends the batch early; later rows wait for the next run.
                            break;
                        }
                        if (androidLog.getInt("id") < min) {
                            min = androidLog.getInt("id");
                        }
                        if (androidLog.getInt("id") > max) {
                            max = androidLog.getInt("id");
                        }
                        data.put(new JSONObject(androidLog.getString("message")));
                    }
                    application.put("data", data);
                    String urlPath = new NEW_URL(BleService.this).getCallURL(NEW_URL.DEVICE_TELEMETRY);

                    int finalMax = max;
                    int finalMin = min;
                    SendTelemetryLogs sendAnroidLogs = new SendTelemetryLogs(urlPath, application, new onAsynkTaskResult<JSONObject>() {
                        @Override
                        public void onResult(JSONObject result, Exception e) {
                            if (result != null) {
                                dbTelemetry.deleteLogs(finalMin, finalMax);
                            }
                            startTelemetryLogTransfer(true);
                        }
                    });
                    sendAnroidLogs.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        int delay = immediate ? 10000 : 120000;
        handlerRepeat.postDelayed(rTelemetrySendTick, delay);
    }

    /**
     * Sends the TM01 beacon battery payload through the RabbitMQ sender, outside the send loop.
     * The first run comes after 2 to 10 min, e.g. Math.random 0.73 gives 2 + 7 = 9 and 0.95 gives
     * 12, capped to 10; later runs every 15 min.
     */
    private void startBeaconTelemetryLogTransfer(boolean immediate) {
        if (rBeaconTelemetrySendTick != null) {
            handlerRepeat.removeCallbacks(rBeaconTelemetrySendTick);
        }

        rBeaconTelemetrySendTick = new Runnable() {
            public void run() {

                String payload = beaconBatteryBeans.getAsMessage(loginSession.getAppToken());// prepare message to send to the server (tm01)

                if (payload.isEmpty()) {
                    startBeaconTelemetryLogTransfer(false);
                    return;
                }

                rabbitMqSendMessage.execute(Constant.EXCHANGE_NAME, payload, slave_company_id, Constant.LOCATION);
                Log.i("RMQ", "rabbitMqSendMessage.execute, TM01 message: " + payload);
                startBeaconTelemetryLogTransfer(false);
            }
        };

        int minute = 10;
        if (!immediate) {
            minute = 15;
        } else {
            minute = Math.toIntExact(2 + Math.round(10 * Math.random()));

            if (minute > 10) {
                minute = 10; // 10 min max wait time
            }
        }

        int milisec = minute * 60 * 1000;
        handlerRepeat.postDelayed(rBeaconTelemetrySendTick, milisec);
    }

    /**
     * Stores a log row for startLogTransfer. When the ids do not parse, as before settings load,
     * the row gets zero ids; major and minor must be numeric, and every call in this class passes
     * "0".
     */
    public void androidLogWebApiCall(String log_type, String major, String minor) {
        if (loginSession == null) {
            return;
        }
        String phoneMac = loginSession.getPhoneMac();

        try {
            databaseHelper.insertLogs(Integer.parseInt(company_id), Integer.parseInt(device_id), Integer.parseInt(slave_device_id), Integer.parseInt(major), Integer.parseInt(minor), phoneMac, log_type);
        } catch (Exception e) {
            databaseHelper.insertLogs(0, 0, 0, Integer.parseInt(major), Integer.parseInt(minor), phoneMac, log_type);
        }
    }

    /**
     * Adds the tag to the caller's object and stores it; like the other telemetry methods it does
     * nothing unless logged in, and startTelemetryLogTransfer ships the rows.
     */
    public void telemetryJson(JSONObject data, String tag) {
        if (loginSession == null || !loginSession.isLoggedIn()) {
            return;
        }

        try {
            data.put("telemetry", tag);
            dbTelemetry.insertMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void telemetryPingpong(long pingpong) {
        if (loginSession == null || !loginSession.isLoggedIn()) {
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("telemetry", "pingpong");
            data.put("timediff", pingpong);
            dbTelemetry.insertMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void telemetryBattery(int deviceBattery, boolean connected, boolean charging) {
        if (loginSession == null || !loginSession.isLoggedIn()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("telemetry", "battery");
            data.put("type", "phone");
            data.put("level", deviceBattery);
            data.put("connected", connected);
            data.put("charging", charging);
            dbTelemetry.insertMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void telemetryNetwork(boolean isNetwork) {
        if (loginSession == null || !loginSession.isLoggedIn()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("telemetry", "network");
            data.put("connected", isNetwork);
            dbTelemetry.insertMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void telemetryBluetooth(boolean gps, boolean bluetooth) {
        if (loginSession == null || !loginSession.isLoggedIn()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("telemetry", "bluetooth");
            data.put("location", gps);
            data.put("bluetooth", bluetooth);
            data.put("perble", PermissionUtil.isBluetoothGranted(this));
            data.put("perloc", PermissionUtil.isLocationGranted(this));
            dbTelemetry.insertMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoginScreen() {
        Intent intent_ = new Intent(ACTION_ShowLoginScreen);
        intent_.putExtra("unique", UUID.randomUUID().toString());
        intent_.setPackage("com.synetia.Ui");
        sendBroadcast(intent_);
    }

    /**
     * Posts an ESL transfer status to the given ack URL on an AsyncTask background thread; a null
     * reply makes getInt throw, which the catch turns into false.
     */
    private class ESLLog extends AsyncTask<String, Void, Boolean> {

        String user_id;
        String esl_id;
        String esl_status;
        String esl_failreason;
        String ack_url;

        public ESLLog(String user_id, String esl_id, String esl_status, String esl_failreason, String callback_url) {
            super();
            this.user_id = user_id;
            this.esl_id = esl_id;
            this.esl_status = esl_status;
            this.esl_failreason = esl_failreason;
            this.ack_url = callback_url;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isStatusSuccess = false;
            try {
                JSONObject appMsg = new JSONObject();
                appMsg.put("user_id", user_id);
                appMsg.put("esl_id", esl_id);
                appMsg.put("transfer_status", esl_status);
                appMsg.put("failure_reason", esl_failreason);
                Log.e(ESLLog.class.getSimpleName(), appMsg.toString());
                // Sending Post Request and Getting back the response

                JSONObject jobj = ReadBeaconHttpClient.SendHttpPost(ack_url, appMsg);

                int is_error = jobj.getInt("is_error");
                isStatusSuccess = is_error == 0;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isStatusSuccess;
        }
    }

    /**
     * Each broadcast it gets refreshes timestampLastBleTick, the watchdog's feed, before the
     * action is checked.
     */
    private class NewBleDeviceToCheckBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            timestampLastBleTick = System.currentTimeMillis();

            if (CheckBleDeviceParams.actionBleDeviceToCheck.equalsIgnoreCase(action))// new device found, we should check it's status
            {
                ScanResult device = intent.getParcelableExtra("value");
                BleService.this.bleDevices.checkNewBleDevice(device);

            }
        }
    }

    class LatLngPoint {
        double lat;
        double lng;

        LatLngPoint(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * Averages points on a sphere: each becomes a unit vector, the vectors are averaged and the
     * mean turned back into degrees, e.g. (0, 0) and (0, 90) give x 0.5, y 0.5, z 0, so latitude 0
     * and longitude 45. A single point is returned as is.
     */
    LatLngPoint averageGeolocation(LatLngPoint[] l) {
        if (l.length == 1) return l[0];
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;

        for (LatLngPoint c : l) {
            double latitude = c.lat * Math.PI / 180;
            double longitude = c.lng * Math.PI / 180;

            x += Math.cos(latitude) * Math.cos(longitude);
            y += Math.cos(latitude) * Math.sin(longitude);
            z += Math.sin(latitude);
        }

        int total = l.length;

        x = x / total;
        y = y / total;
        z = z / total;

        double centralLongitude = Math.atan2(y, x);
        double centralSquareRoot = Math.sqrt(x * x + y * y);
        double centralLatitude = Math.atan2(z, centralSquareRoot);

        return new LatLngPoint(centralLatitude * 180 / Math.PI, centralLongitude * 180 / Math.PI);
    }

    /**
     * Joins buffered points into one row: the GPS header, a line "l:<location>;<app token>", then
     * one line per point. The flush time is reset even when the buffer is empty, which restarts
     * the batching window in onNewLocation.
     */
    private void saveGpsDataIntoDatabase() {
        timeLastGpsMessagesPreparedToSend = System.currentTimeMillis();
        if (gpsMessagesToSend.size() == 0) {
            return;
        }
        String allMessage = "";
        for (GpsLocationBean bean : gpsMessagesToSend) {
            allMessage += bean.getMsg() + "\n";
        }
        String message = Constant.GPS_HEADER_PAYLOAD + "\nl:" + Constant.LOCATION + ";" + loginSession.getAppToken() + "\n" + allMessage;

        db.insertGpsMessage(message);// quasi-buffer

        gpsMessagesToSend.clear();
        // the header line holds the app token, so only the points are logged
        Log.i("GPSLOC", "messsage: " + allMessage);
    }

    /**
     * Mutable from M on, so the system can add scan results to the scan broadcast intent;
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and intent.
     */
    protected int getPendingFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private class NetworkReceiverBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateNetworkStatus();
        }
    }

    /**
     * Caches connectivity for requestDeviceInformation and the phone-state task, and writes a
     * network telemetry row on each change broadcast.
     */
    private void updateNetworkStatus() {
        isNetworkConnected = networkConnection.isNetworkConnected();

        telemetryNetwork(isNetworkConnected);
    }

    /**
     * A zero previous timestamp makes the first event become the stillness baseline.
     */
    private void registerSensorListener() {
        lastAccelerometerActive = System.currentTimeMillis();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                previousSensorEvent_timestamp = 0;
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    private void unregisterSensorListener() {

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

    }

    /**
     * Detects a phone lying still; event.timestamp is in ns, so / 1000 / 1000 gives ms. E.g.
     * baseline at 0 ms and readings within 0.2 until 21 000 ms set isNoAccelerationOnPhone; a
     * reading 0.3 off on any axis clears it and becomes the new baseline.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        lastAccelerometerActive = System.currentTimeMillis();

        long timestampInMillis = (event.timestamp / 1000) / 1000;

        if (previousSensorEvent_timestamp == 0) {
            previousSensorEvent_timestamp = timestampInMillis;
            previousSensorEvent_X = event.values[0];
            previousSensorEvent_Y = event.values[1];
            previousSensorEvent_Z = event.values[2];
        }

        float diffX = Math.abs(previousSensorEvent_X - event.values[0]);
        float diffY = Math.abs(previousSensorEvent_Y - event.values[1]);
        float diffZ = Math.abs(previousSensorEvent_Z - event.values[2]);

        boolean nothingIsHappen = diffX < 0.2 && diffY < 0.2 && diffZ < 0.2;

        if (nothingIsHappen) {
            if (timestampInMillis - previousSensorEvent_timestamp > 20 * 1000 && !isNoAccelerationOnPhone) {//over 20s no moving
                isNoAccelerationOnPhone = true;
                Log.i("GPSSTILL", "no moving...........");
            }
        } else {
            if (isNoAccelerationOnPhone) {
                Log.i("GPSSTILL", "moving...");
            }
            isNoAccelerationOnPhone = false;
            previousSensorEvent_timestamp = timestampInMillis;
            previousSensorEvent_X = event.values[0];
            previousSensorEvent_Y = event.values[1];
            previousSensorEvent_Z = event.values[2];
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Records the ping time, which holds off logState's full snapshot for 300030 ms.
     */
    public void processPingPush() {
        Log.i("ONOFF", getClass().getSimpleName() + " processPingPush ");
        androidLogWebApiCall("PING_processPingPush", "0", "0");
        lastPingPush = System.currentTimeMillis();
    }

    /**
     * Runs each minute from the timer. On API 28 and later it logs each power or standby value
     * that changed since the last run; then, at most once per 300030 ms after the last ping push
     * or snapshot, it logs the full set and stores a phonestate telemetry row. With no pushes that
     * is every sixth run, since 300 000 ms is still short.
     */
    public void logState() {

        if (loginSession == null) {
            return;
        }

        if (!loginSession.isLoggedIn()) {
            return;
        }

        PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);


        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            if (prevInteractive != mPowerManager.isInteractive()) {
                Log.i("ONOFF", "...isInteractive: " + mPowerManager.isInteractive());
                androidLogWebApiCall("PING_...isInteractive: " + mPowerManager.isInteractive(), "0", "0");
            }
            if (prevDeviceIdleMode != mPowerManager.isDeviceIdleMode()) {
                Log.i("ONOFF", "...isDeviceIdleMode: " + mPowerManager.isDeviceIdleMode());
                androidLogWebApiCall("PING_...isDeviceIdleMode: " + mPowerManager.isDeviceIdleMode(), "0", "0");
            }
            if (prevPowerSaveMode != mPowerManager.isPowerSaveMode()) {
                Log.i("ONOFF", "...isPowerSaveMode: " + mPowerManager.isPowerSaveMode());
                androidLogWebApiCall("PING_...isPowerSaveMode: " + mPowerManager.isPowerSaveMode(), "0", "0");
            }
            if (prevIgnoringBatteryOptimizations != mPowerManager.isIgnoringBatteryOptimizations("com.synetia.Ui")) {
                Log.i("ONOFF", "...isIgnoringBatteryOptimizations: " + mPowerManager.isIgnoringBatteryOptimizations("com.synetia.Ui"));
                androidLogWebApiCall("PING_...isIgnoringBatteryOptimizations: " + mPowerManager.isIgnoringBatteryOptimizations("com.synetia.Ui"), "0", "0");
            }

            if (prevLocationPowerSaveMode != mPowerManager.getLocationPowerSaveMode()) {
                Log.i("ONOFF", "...getLocationPowerSaveMode: " + mPowerManager.getLocationPowerSaveMode());
                androidLogWebApiCall("PING_...getLocationPowerSaveMode: " + mPowerManager.getLocationPowerSaveMode(), "0", "0");
            }
            if (prevAppStandbyBucket != usageStatsManager.getAppStandbyBucket()) {
                Log.i("ONOFF", "...appStandbyBucket: " + usageStatsManager.getAppStandbyBucket());
                androidLogWebApiCall("PING_...appStandbyBucket: " + usageStatsManager.getAppStandbyBucket(), "0", "0");
            }
            if (prevAppInactive != usageStatsManager.isAppInactive("com.synetia.Ui")) {
                Log.i("ONOFF", "...isAppInactive: " + usageStatsManager.isAppInactive("com.synetia.Ui"));
                androidLogWebApiCall("PING_...isAppInactive: " + usageStatsManager.isAppInactive("com.synetia.Ui"), "0", "0");
            }

            prevInteractive = mPowerManager.isInteractive();
            prevDeviceIdleMode = mPowerManager.isDeviceIdleMode();
            prevPowerSaveMode = mPowerManager.isPowerSaveMode();
            prevIgnoringBatteryOptimizations = mPowerManager.isIgnoringBatteryOptimizations("com.synetia.Ui");
            prevLocationPowerSaveMode = mPowerManager.getLocationPowerSaveMode();
            prevAppStandbyBucket = usageStatsManager.getAppStandbyBucket();
            prevAppInactive = usageStatsManager.isAppInactive("com.synetia.Ui");

        }

        if (System.currentTimeMillis() - lastPingPush < 300030) {// log only if no ping push for over 5 min
            return;
        }

        // A missing or non-numeric stored time is logged as never reached.
        String lastSuccessInternetAccess = loginSession.getValue("LASTSUCCESSINTERNETACCESS");
        try {
            long lastSuccessInternetTime = Long.parseLong(lastSuccessInternetAccess);
            lastSuccessInternetTime = System.currentTimeMillis() - lastSuccessInternetTime;

            Log.i("ONOFF", "---is Internet: " + (lastSuccessInternetTime) + " ms");
            androidLogWebApiCall("PING_---is Internet: " + lastSuccessInternetTime + " ms", "0", "0");

        } catch (Exception e) {
            Log.i("ONOFF", "---is Never Internet Access");
            androidLogWebApiCall("PING_---is Never Internet Access", "0", "0");
        }


        JSONObject data = new JSONObject();
        try {


            Log.i("ONOFF", "---is isInteractive: " + mPowerManager.isInteractive());
            androidLogWebApiCall("PING_---is isInteractive: " + mPowerManager.isInteractive(), "0", "0");
            data.put("interactive", mPowerManager.isInteractive());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Log.i("ONOFF", "---is isDeviceIdleMode: " + mPowerManager.isDeviceIdleMode());
                androidLogWebApiCall("PING_---is isDeviceIdleMode: " + mPowerManager.isDeviceIdleMode(), "0", "0");
                data.put("deviceidlemode", mPowerManager.isDeviceIdleMode());

                Log.i("ONOFF", "---is isPowerSaveMode: " + mPowerManager.isPowerSaveMode());
                androidLogWebApiCall("PING_---is isPowerSaveMode: " + mPowerManager.isPowerSaveMode(), "0", "0");
                data.put("powersavemode", mPowerManager.isPowerSaveMode());

                Log.i("ONOFF", "---is isIgnoringBatteryOptimizations: " + mPowerManager.isIgnoringBatteryOptimizations("com.synetia.Ui"));
                androidLogWebApiCall("PING_---is isIgnoringBatteryOptimizations: " + mPowerManager.isIgnoringBatteryOptimizations("com.synetia.Ui"), "0", "0");
                data.put("ignoringbatteryoptimization", mPowerManager.isIgnoringBatteryOptimizations("com.synetia.Ui"));

                Log.i("ONOFF", "---is isAppInactive: " + usageStatsManager.isAppInactive("com.synetia.Ui"));
                androidLogWebApiCall("PING_---is isAppInactive: " + usageStatsManager.isAppInactive("com.synetia.Ui"), "0", "0");
                data.put("appinactive", usageStatsManager.isAppInactive("com.synetia.Ui"));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.i("ONOFF", "---is getLocationPowerSaveMode: " + mPowerManager.getLocationPowerSaveMode());
                androidLogWebApiCall("PING_---is getLocationPowerSaveMode: " + mPowerManager.getLocationPowerSaveMode(), "0", "0");
                data.put("locationpowersave", mPowerManager.getLocationPowerSaveMode());

                Log.i("ONOFF", "---is appStandbyBucket: " + usageStatsManager.getAppStandbyBucket());
                androidLogWebApiCall("PING_---is appStandbyBucket: " + usageStatsManager.getAppStandbyBucket(), "0", "0");
                data.put("appstandbybucket", usageStatsManager.getAppStandbyBucket());
            }

            telemetryJson(data, "phonestate");
        } catch (Exception e) {
            e.printStackTrace();
        }


        lastPingPush = System.currentTimeMillis();

    }

    /**
     * Blinks the first camera flash found for 3.5 s: the timer toggles every 500 ms from 50 ms,
     * about seven toggles before the 3500 ms stop, and on M and later the torch is then set off.
     * With the screen off a 4 s wake lock is taken first, and if that fails nothing blinks.
     */
    private void flashTorch() {
        isTorchOn = false;
        cameraIdForTorch = "";
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return;
        }

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (!powerManager.isInteractive()) {
            try {
                final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myApp:notificationLock");
                wl.acquire(4000);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        CameraManager camManager = null;
        try {
            camManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIdList = camManager.getCameraIdList();
            for (int i = 0; i < cameraIdList.length; i++) {
                CameraCharacteristics characteristics = camManager.getCameraCharacteristics(cameraIdList[i]);
                boolean is_ok = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (is_ok) {
                    cameraIdForTorch = cameraIdList[i];
                    break;
                }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }


        TimerTask timerTaskFlashTorch = new TimerTask() {
            public void run() {

                isTorchOn = !isTorchOn;
                torchChangeState(isTorchOn);
            }
        };

        if (timerTorch != null) {
            timerTorch.cancel();
        }
        timerTorch = new Timer();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            camera = Camera.open();
        }

        timerTorch.scheduleAtFixedRate(timerTaskFlashTorch, 50, 500);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (timerTorch != null) {
                    timerTorch.cancel();
                }
                timerTorch = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    camera.release();
                } else {
                    torchChangeState(false);//turn off
                }
            }
        }, 3500);

    }

    /**
     * Before M the legacy Camera from flashTorch sets torch or off mode and starts or stops the
     * preview; from M on CameraManager.setTorchMode uses the id found in flashTorch, and no id
     * means no change.
     */
    private void torchChangeState(boolean isTorchOn) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            Camera.Parameters parameters = camera.getParameters();
            if (isTorchOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);// creates light on
                camera.setParameters(parameters);
                camera.startPreview();
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
            }

        } else {
            if (cameraIdForTorch.isEmpty()) {
                return;
            }
            CameraManager cameraManager = null;
            try {
                cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                cameraManager.setTorchMode(cameraIdForTorch, isTorchOn);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
    }

}
