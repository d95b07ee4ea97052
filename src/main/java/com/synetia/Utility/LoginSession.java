/*
 * Keeps the app's persistent settings in one private SharedPreferences file and gives typed
 * getters and setters for them: server URL, privacy acceptance, user id, push token, device
 * identifiers, advertisement URLs, update schedule and on/off switches. Each setter writes through
 * the single shared editor and calls apply, so reads see the new value at once while the disk
 * write happens in the background. isServiceEnabled combines the global, until-updated, schedule
 * and autoupdate switches into one answer and may rewrite the autoupdate flags while doing so.
 * Version checks compare stored strings against the literal "5.5.1" with compareVersions.
 */
package com.synetia.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.synetia.Enum.Constant;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class LoginSession {
    // Shared Preferences reference
    private SharedPreferences pref;

    // Editor reference for Shared preferences
    private SharedPreferences.Editor editor;

    /**
     * Used both as the stored key and as the key of the map getBeaconCounts returns.
     */
    public static final String BEACON_COUNTS = "BEACON_COUNTS";
    // All Shared Preferences Keys
    private static final String PREF_NAME = "SessionVariable";

    /**
     * Fallback for string reads, so getters return "" instead of null for a key that was never
     * written and callers can test isEmpty().
     */
    public static final String DEFAULT_EMPTY_STRING_VALUE = "";

    private static final int CHECK_UPDATE_INTERVAL = 60*60;
    /**
     * Both hold minutes after midnight and are compared with the current minute of day in
     * runByScheduleEnabled; both default to 0, which means no window.
     */
    private static final String SCHEDULE_UPDATE_TIME_START = "SCHEDULE_UPDATE_TIME_START";
    private static final String SCHEDULE_UPDATE_TIME_END = "SCHEDULE_UPDATE_TIME_END";

    /**
     * Holds the System.currentTimeMillis() value from the last time isNeedCheckNewVersion answered
     * true.
     */
    private static final String CHECK_UPDATE_LAST_TIMESTAMP = "CHECK_UPDATE_LAST_TIMESTAMP";

    /**
     * Switch keys read by isServiceEnabled; the _VALUE key holds the version string written
     * together with the until-updated flag.
     */
    private static final String APP_SWITCH_OFF = "APP_SWITCH_OFF";
    private static final String APP_SWITCH_AUTOUPDATE = "APP_SWITCH_AUTOUPDATE";
    private static final String APP_SWITCH_AUTOUPDATE_DISCARDED = "APP_SWITCH_AUTOUPDATE_DISCARDED";
    private static final String APP_SWITCH_OFF_UNTIL_UPDATED = "APP_SWITCH_OFF_UNTIL_UPDATED";
    private static final String APP_SWITCH_OFF_UNTIL_UPDATED_VALUE = "APP_SWITCH_OFF_UNTIL_UPDATED_VALUE";

    private static final String CURRENT_APP_VERSION = "CURRENT_APP_VERSION";
    private static final String MIN_APP_VERSION_ALLOWED = "MIN_APP_VERSION_ALLOWED";
    private static final String IS_NEED_UPDATE = "IS_NEED_UPDATE";

    private static final String PHONE_SERIAL = "PHONE_SERIAL";
    private static final String PHONE_IMEI = "PHONE_IMEI";
    private static final String PHONE_MAC = "PHONE_MAC";

    private static final String COMPANYID = "COMPANYID";
    private static final String DEVICEID = "DEVICEID";
    private static final String SLAVEDEVICEID = "SLAVEDEVICEID";

    private static final String ADVURLS = "ADVURLS";

    /**
     * Public keys also serve as the keys of the single-entry maps that the detail getters return.
     */
    public static final String USER_ID = "USER_ID";
    public static final String CALL_URL = "CALL_URL";
    public static final String PRIVACY_POLICY = "PRIVACY_POLICY";
    public static final String FCM_TOKEN = "FCM_TOKEN";
    public static final String LAST_BATTERY_STATUS = "LAST_BATTERY_STATUS";
    public static final String WAKELOCK_ENABLED = "WAKELOCKENABLED";
    public static final String BLUETOOTH_SWITCH = "BLUETOOTH_SWITCH";
    public static final String GOOGLE_PLAY_GPS_SWITCH = "GOOGLE_PLAY_GPS_SWITCH";

    private static final String DEVICE_UNIQUE_INSTALL_KEY = "DEVICE_UNIQUE_INSTALL_KEY";
    private static final String DEVICE_GPS_MINIMUM_ALLOWED_ACCURACY = "DEVICE_GPS_MINIMUM_ALLOWED_ACCURACY";

    // Constructor
   public LoginSession(Context context){
            // Mode 0 is Context.MODE_PRIVATE; every instance opens the same named file, so
            // instances created separately in a service and a receiver read the same values.
            this.pref = context.getSharedPreferences(PREF_NAME, 0);
            // One editor is kept for the object's life; each setter puts its values and applies
            // them, so nothing stays pending between calls.
            this.editor = pref.edit();
        }

    /**
     * Store the main server URL
     */
   public void createMainURL(String url){
            editor.putString(CALL_URL, url);

            // commit changes
            editor.apply();
        }

    public void createPrivacyPolicySession(boolean is_accepted){
        editor.putBoolean(PRIVACY_POLICY, is_accepted);

        // commit changes
        editor.apply();
    }


    public void saveUserId(String userId){
        editor.putString(USER_ID, userId);
        editor.apply();

    }

    public void saveFCMToken(String token){
        editor.putString(FCM_TOKEN, token);
        editor.apply();
    }

    public void saveBeaconCounts(boolean on){
        editor.putBoolean(BEACON_COUNTS, on);
        editor.apply();
    }

    public void saveBatteryStatus(String status){
        editor.putString(LAST_BATTERY_STATUS, status);
        editor.apply();
    }

    /**
     * Like the other map getters below, this wraps one stored value in a fresh map keyed by its
     * preference key; the value is false when never set.
     */
    public HashMap<String, Boolean> isAcceptPrivacyPolicy(){

        HashMap<String, Boolean> privacy = new HashMap<>();
        privacy.put(PRIVACY_POLICY, pref.getBoolean(PRIVACY_POLICY, false));

        return privacy;
    }

    public HashMap<String, String> getFCMDetails(){

        HashMap<String, String> fcm = new HashMap<String, String>();
        fcm.put(FCM_TOKEN, pref.getString(FCM_TOKEN, DEFAULT_EMPTY_STRING_VALUE));

        return fcm;
    }

    public String getUserId(){
        return pref.getString(USER_ID, DEFAULT_EMPTY_STRING_VALUE);
    }

    /**
     * Logged in means privacy policy accepted and a user id stored
     */
    public boolean isLoggedIn(){
        boolean isLogged = pref.getBoolean(PRIVACY_POLICY, false) && !this.getUserId().isEmpty();
        return isLogged;
    }

    public HashMap<String, String> getBatteryStatusDetails(){
        HashMap<String, String> status = new HashMap<String, String>();
        status.put(LAST_BATTERY_STATUS, pref.getString(LAST_BATTERY_STATUS, DEFAULT_EMPTY_STRING_VALUE));

        return status;
    }

    public HashMap<String, Boolean> getBeaconCounts(){
        HashMap<String, Boolean> status = new HashMap<String, Boolean>();
        status.put(BEACON_COUNTS, pref.getBoolean(BEACON_COUNTS, false));

        return status;
    }


    public HashMap<String, String> getURLDetails(){
        HashMap<String, String> url = new HashMap<String, String>();
        // With no stored URL this falls back to Constant.ONLY_URL with "/readappv2" appended;
        // createMainURL replaces that default.
        url.put(CALL_URL, pref.getString(CALL_URL, Constant.ONLY_URL + "/readappv2"));

        return url;
    }

    /*******************************************************************************************/



   public void setPhoneIdentifiers(String serial_value, String imei_value, String mac_value) {
        // All three identifiers go into a single apply, so they are written together.
        editor.putString(PHONE_SERIAL, serial_value);
        editor.putString(PHONE_IMEI, imei_value);
        editor.putString(PHONE_MAC, mac_value);
        editor.apply();
    }

   public String getPhoneSerial(){
        return pref.getString(PHONE_SERIAL, DEFAULT_EMPTY_STRING_VALUE);
    }

   public String getPhoneImei(){
        return pref.getString(PHONE_IMEI, DEFAULT_EMPTY_STRING_VALUE);
    }

   public String getPhoneMac(){
        return pref.getString(PHONE_MAC, DEFAULT_EMPTY_STRING_VALUE);
    }

    /****************************************************************************************/
    public void setMinAppVersionAllowed(String version) {
        editor.putString(MIN_APP_VERSION_ALLOWED, version);
        editor.apply();
    }

    public String getMinAppVersionAllowed(){
        return pref.getString(MIN_APP_VERSION_ALLOWED, DEFAULT_EMPTY_STRING_VALUE);
    }

    /**
     * Runs the on/off switches in a fixed order and also rewrites autoupdate flags as a side
     * effect, so calling it is not read-only. The global off switch wins first; the until-updated
     * switch turns itself off once the running version differs from the one stored with it.
     */
    public boolean isServiceEnabled(){
        boolean enabled = true;
        // All four switches are read up front; autoupdateState stays this snapshot even after the
        // branches below change the stored flag.
        boolean appShouldBeOff = this.getAppShouldBeOff();
        boolean appShouldBeOffUntilUpdated = this.getAppShouldBeOffUntilUpdated();
        boolean runBySchedule = this.runByScheduleEnabled();
        boolean autoupdateState = this.getAutoupdateState();

        if (appShouldBeOff) {
            enabled = false;
            return enabled;
        }
        if (appShouldBeOffUntilUpdated) {
            if (!getAppShouldBeOffUntilUpdatedValue()) {
                enabled = false;
                return enabled;
            } else {
                // Reaching here means the stored version differs from "5.5.1": the switch is
                // cleared and autoupdate marked discarded so the app is not held off again.
                setAppShouldBeOffUntilUpdated(false);
                setAutoupdateDiscarded(true);
            }
        }
        // Outside the update window an active autoupdate is cancelled; inside it, autoupdate
        // starts only when a newer minimum version is set.
        if (runBySchedule) {

            if (autoupdateState) {
                setAutoupdateState(false);
            }

        } else {

            // The !autoupdateState guard keeps an autoupdate that is already on and marked
            // discarded from being un-discarded on every call.
            if (!autoupdateState && isNewVersionPresent()) {
                // Turning autoupdate on also clears discarded, so
                // getAppShouldBeOffInAutoupdateState becomes true and this call returns false.
                setAutoupdateState(true);
                setAutoupdateDiscarded(false);
            }
        }

        // Read again after the writes above; apply updates the in-memory values at once, so these
        // reads see the new flags.
        boolean autoupdateDiscarded = pref.getBoolean(APP_SWITCH_AUTOUPDATE_DISCARDED, false);
        boolean offInAutoupdate = this.getAppShouldBeOffInAutoupdateState();

        if (offInAutoupdate) {
            enabled = false;
            return enabled;
        }

        // Logged only on the enabled path, since every early return skips it.
        Log.i("ONOFF", "isServiceEnabled: " + appShouldBeOff + " " + appShouldBeOffUntilUpdated + " " + runBySchedule + " " + autoupdateState + " " + offInAutoupdate + " " + autoupdateDiscarded + " ");

        return enabled;
    }


    // true when the current time lies outside the scheduled update window
    public boolean runByScheduleEnabled(){
        boolean enabled = false;
        TimeZone tz = TimeZone.getDefault();

        Calendar now = Calendar.getInstance(tz);
        // Minute of day in the device's default time zone, 0 to 1439, the same unit as the stored
        // start and end.
        int time_now_min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = getScheduleUpdateTimeStart();
        int end = getScheduleUpdateTimeEnd();

        // A window that wraps past midnight, e.g. start 1380 (23:00) and end 60 (01:00), gives
        // true for minutes 60 to 1379, so at 00:30 (30) the result is false.
        if (end < start) {
            if (end <= time_now_min && time_now_min < start) enabled = true;
        } else {
            // Equal start and end, including the default 0 and 0, means no window, so the result
            // is true at every time; otherwise, e.g. start 120 and end 240, 03:00 (180) gives
            // false and 04:00 (240) gives true.
            if (! (end > start)) enabled = true;
            else {
                // As in the wrapping branch, the start minute is inside the window and the end
                // minute is not.
                if (time_now_min < start || time_now_min >= end) enabled = true;
            }
        }

        return enabled;
    }

    /**
     * Leaves CURRENT_APP_VERSION holding "5.5.1": an empty value is written first and any other
     * stored string is replaced, while a stored "5.5.1" causes no write.
     */
    public void testPrevAppVersion(){
        String ver = pref.getString(CURRENT_APP_VERSION, DEFAULT_EMPTY_STRING_VALUE);
        if (ver.isEmpty()){
            editor.putString(CURRENT_APP_VERSION, "5.5.1");
            editor.apply();
            ver = "5.5.1";
        }
        if (!(ver.equalsIgnoreCase("5.5.1"))){
            editor.putString(CURRENT_APP_VERSION, "5.5.1");
            editor.apply();
        }
    }

    /**
     * An unset minimum means no new version. Only a minimum newer than "5.5.1" counts as new.
     */
    public boolean isNewVersionPresent() {
        boolean present = true;

        String min_ver_needed_from_setting = getMinAppVersionAllowed();

        if (min_ver_needed_from_setting.equals(DEFAULT_EMPTY_STRING_VALUE)) return false;

        // Example: a minimum of "5.6" gives cmp 1 and true; "5.5.1" gives 0 and "5.5" gives -1,
        // both false.
        int cmp = compareVersions(min_ver_needed_from_setting, "5.5.1");
        if (cmp <= 0) present = false;

        return present;
    }

    /**
     * Compares dotted versions part by part as numbers, so "5.10" comes after "5.5.1". A part
     * counts by its leading digits, and a missing part or one without digits counts as 0, so an
     * empty or "Not Found" answer comes before any version.
     */
    public static int compareVersions(String a, String b) {
        // Split takes the dot literally; parts are compared up to the longer array, so "5.5"
        // equals "5.5.0".
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int cmp = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        // Example: "10beta" gives 10 and "beta" gives 0; a part with more digits than an int holds
        // makes parseInt throw NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }



    //need check new version
    public boolean isNeedCheckNewVersion(){
        boolean need = false;

        // A timestamp that was never stored reads as 0, so the first call answers true.
        Long last_ts = pref.getLong(CHECK_UPDATE_LAST_TIMESTAMP, 0l);

        Long curr_ts = System.currentTimeMillis();

        Long d = curr_ts - last_ts;

        int days = 24*60*60*1000;

        // Answering true also stores now, so two calls in a row give true then false; the next
        // true comes once more than 86,400,000 ms have passed.
        if (d > days) { //24 hours gone, need check
            need = true;
            editor.putLong(CHECK_UPDATE_LAST_TIMESTAMP, System.currentTimeMillis());
            editor.apply();
        }
        return need;
    }


    //Autoupdate
    public boolean getAppShouldBeOffInAutoupdateState(){

        // Off only while autoupdate is on and not discarded; with autoupdate off the result is
        // false.
        boolean state  = getAutoupdateState();
        boolean off = false;

        if (state){
            boolean discard = pref.getBoolean(APP_SWITCH_AUTOUPDATE_DISCARDED, false);
            off = off || (!discard);
        }

        return off;
    }
    public boolean getAutoupdateState(){
        return pref.getBoolean(APP_SWITCH_AUTOUPDATE, false);
    }
    public void setAutoupdateState(boolean state) {
        editor.putBoolean(APP_SWITCH_AUTOUPDATE, state);
        editor.apply();
    }
    public void setAutoupdateDiscarded(boolean discarded) {
        editor.putBoolean(APP_SWITCH_AUTOUPDATE_DISCARDED, discarded);
        editor.apply();
    }

    //Global Switch
    public boolean getAppShouldBeOff() {
        return pref.getBoolean(APP_SWITCH_OFF, false);
    }
    public void setAppShouldBeOff(boolean off) {
        editor.putBoolean(APP_SWITCH_OFF, off);
        editor.apply();
    }

    //OnceAfterUpdated Switch
    public boolean getAppShouldBeOffUntilUpdated() {
        return pref.getBoolean(APP_SWITCH_OFF_UNTIL_UPDATED, false);
    }
    public boolean getAppShouldBeOffUntilUpdatedValue() {
        String version = pref.getString(APP_SWITCH_OFF_UNTIL_UPDATED_VALUE, "");
        // Compares with the version written by setAppShouldBeOffUntilUpdated: an unset value ("")
        // gives true, and a stored "5.5.1" gives false.
        return (!version.equalsIgnoreCase("5.5.1"));
    }
    public void setAppShouldBeOffUntilUpdated(boolean off) {
        editor.putBoolean(APP_SWITCH_OFF_UNTIL_UPDATED, off);
        // The version is written for both true and false, so setting the flag to true makes
        // getAppShouldBeOffUntilUpdatedValue false, and isServiceEnabled keeps returning false on
        // that path.
        editor.putString(APP_SWITCH_OFF_UNTIL_UPDATED_VALUE, "5.5.1");
        editor.apply();
    }



    /*variables*/
    public String getCompanyId(){
        return pref.getString(COMPANYID, "");
    }

    public void setCompanyId(String companyId){
        editor.putString(COMPANYID, companyId);
        editor.apply();
    }

    public String getDeviceId(){
        return pref.getString(DEVICEID, "");
    }

    public void setDeviceId(String deviceId){
        editor.putString(DEVICEID, deviceId);
        editor.apply();
    }

    public String getSlaveDeviceId(){
        return pref.getString(SLAVEDEVICEID, "");
    }

    public void setSlaveDeviceId(String slaveDeviceId){
        editor.putString(SLAVEDEVICEID, slaveDeviceId);
        editor.apply();
    }

    public String[] getAdvUrls(){
        String[] vals;
        String v = pref.getString(ADVURLS, "");
        // No stored value, or the empty string setAdvUrls stores for an empty array, falls back to
        // Constant.defs; otherwise the stored string is split on a literal pipe.
        if (v.isEmpty()) vals = Constant.defs;
        else vals = v.split("\\|");
        return vals;
    }
    public void setAdvUrls(String[] vals){
        // Joins with "|" and no trailing separator, e.g. {"a","b"} becomes "a|b"; an element that
        // contains "|" reads back as two URLs, and split drops trailing empty elements.
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<vals.length;i++){
            sb.append(vals[i]);
            if (i!=vals.length - 1) sb.append("|");
        }
        String s = sb.toString();
        editor.putString(ADVURLS, s);
        editor.apply();
    }


    /**
     * Writes any key the caller chooses into the same file, so a key equal to one of the constants
     * above overwrites that setting; getValue returns "" when the key is unset.
     */
    public void setValue(String key, String val){
        editor.putString(key, val);
        editor.apply();
    }
    public String getValue(String key){
        return pref.getString(key, "");
    }

    public int getScheduleUpdateTimeStart(){
        return pref.getInt(SCHEDULE_UPDATE_TIME_START, 0);
    }

    public void setScheduleUpdateTimeStart(int time){
        editor.putInt(SCHEDULE_UPDATE_TIME_START, time);
        editor.apply();
    }
    public int getScheduleUpdateTimeEnd(){
        return pref.getInt(SCHEDULE_UPDATE_TIME_END, 0);
    }

    public void setScheduleUpdateTimeEnd(int time){
        editor.putInt(SCHEDULE_UPDATE_TIME_END, time);
        editor.apply();
    }

    public String getAppToken() {
        return pref.getString(DEVICE_UNIQUE_INSTALL_KEY, "");
    }
    public void setAppToken(String uuid) {
        editor.putString(DEVICE_UNIQUE_INSTALL_KEY, uuid);
        editor.apply();
    }
    public long getMinimumAllowedAccuracy() {
        // Falls back to 999 when never set.
        return pref.getLong(DEVICE_GPS_MINIMUM_ALLOWED_ACCURACY, 999);
    }
    public void setMinimumAllowedAccuracy(long val) {
        editor.putLong(DEVICE_GPS_MINIMUM_ALLOWED_ACCURACY, val);
        editor.apply();
    }
}
