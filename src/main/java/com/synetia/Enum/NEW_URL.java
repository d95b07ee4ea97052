/*
 * Keeps server endpoint paths as static strings and builds full request addresses from them.
 * getCallURL reads the call base address stored in the login session on every call and appends the
 * path, so a base saved later is picked up by later calls. getURL returns the path unchanged for
 * callers that supply their own base.
 */
package com.synetia.Enum;

import android.content.Context;

import com.synetia.Utility.LoginSession;

public class NEW_URL {
    public static String LOGIN = "/read_app_login";
    private Context context;

    public static String REPLACE_DEVICE = "/replace_device";
    public static String READ_DEVICE = "/read_device";
    public static String SEND_BATTERY_STATUS = "/update_battery_status";
    public static String INSERT_DEVICE = "/insert_device";
    public static String GENERATE_ESL_IMAGE = "/generate_esl_image";
    public static String VERSION = "/version";
    public static String VERSION_LOG = "/version_details";
    public static String SEND_GPS_LOCATION = "/set_device_location";

    public static String CONNECTION_SETTINGS = "/rabbitmq_connection_settings";
    public static String BEACON_SYNCHRONIZATION = "/beacon_synchronized";

    public static String PINGPONG = "/pingpong";
    public static String CHANGE_BATTERY_SETTINGS= "/change_battery_settings";

    // Device Monitoring
    public static String DEVICE_TRACKING = "/device_tracking";
    public static String DEVICE_TELEMETRY = "/device_status";
    public static String MONITORING_DEVICE_RESTART = "/monitoring_device_restart";
    public static String DEVICE_IS_ALIVE = "/device_is_alive";

    //BEACON synchronization
    public static String GET_BEACON_PORTABLE_LIST = "/beacons_portable";
    public static String GET_BEACON_STATIC_LIST = "/beacons_static";

    // getting advance login information
    public static String ADVANCE_LOGIN = "/readappv2/advance_login";

    public NEW_URL(Context context) {
        this.context = context;
    }

    /**
     * Identity mapping: the caller prefixes its own base, as the login check does with the address
     * the user typed.
     */
    public String getURL(String path) {
        return path;
    }

    /**
     * A new session is read on every call, so no cached base address can go stale.
     */
    public String getCallURL(String path) {
        LoginSession session = new LoginSession(context);
        String baseURL = session.getURLDetails().get(LoginSession.CALL_URL);
        return baseURL + path;
    }
}
