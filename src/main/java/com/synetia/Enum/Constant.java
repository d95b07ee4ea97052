/*
 * Holds app-wide settings as public static fields: server base addresses, payload headers, beacon
 * ranges, timing periods and fixed GPS options. Most fields are non-final, so any code can
 * reassign them at run time and every reader sees the change; the shown starting values are only
 * defaults.
 */
package com.synetia.Enum;

import java.util.UUID;

public class Constant {
    public static String[] defs = {"https://main-dev.example", "https://test-main.example", "https://main.example"};
    public static String ONLY_URL = "https://main.example";
    public static String PUSH_NOTIFICATION = "pushNotification";
    /**
     * The standard Bluetooth client characteristic configuration descriptor (0x2902), written in
     * the full base-UUID form.
     */
    public static UUID CHARACTERISTIC_CONFIGURATION_UUID_2902 = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static String RABBIT_NOTIFICATION_EMAIL = "";
    public static String LOCATION = "";
    public static String BEACON = "BEACON";
    public static String KESL = "KESL";

    public static double MIN_DISTANCE = 0;
    public static double MAX_DISTANCE = 0;
    public static double CORRECTION_VALUE = 0;

    public static double SEND_SERVER_PERIOD = 6;
    public static long TIME_DIFFERENCE = 0;
    public static long PUSH_AND_EMAIL_TIME_DIFF = 0;
    public static long PUSH_AND_EMAIL_TIME_INTERVAL = 0;

    public static int BATTERY_SETTINGS = 0;

    public static int FILTER_VALUE = 50;
    public static int BEACON_RANGE_START = 1;
    public static int BEACON_RANGE_END = 50000;

    public static boolean IS_DATA_SEND_TO_RABBIT = true;
    public static boolean IS_LOG_SEND = true;

    /**
     * These have no initializer, so the strings start as null and the doubles and long as 0 until
     * assigned; readers must allow for that.
     */
    public static String BEACON_UUID;
    public static String BEACON_MAJOR;
    public static double BEACON_SCAN_PERIOD;

    public static long RESTART_TIME_DIFFERENCE;

    /**
     * Unlike the fields above, the GPS and payload-header values are final and cannot change at
     * run time.
     */
    public static final long GPS_MINIMUM_ALLOWED_ACCURACY = 199;
    public static final boolean GPS_GEO_POSITION_ENABLED = true;
    public static final boolean GPS_SATTELITE_ALLOWED = true;
    public static final boolean GPS_NETWORK_ALLOWED = false;
    public static final long GPS_MINIMUM_DISTANCE_DETECT =  1;
    public static final long GPS_MINIMUM_INTERVAL_DETECT = 1;
    public static final String GPS_HEADER_PAYLOAD = "gps02";
    public static final String TELEMETRY_HEADER_PAYLOAD = "tm01";
    public static String EXCHANGE_NAME;
    public static double SEND_LOG_PERIOD;

}
