/*
 * Registers this reading device with the server and, on success, starts the app's beacon work with
 * the returned ids and queue settings. callSendDeviceInfoServer passes sixteen strings to
 * SendDeviceInfoServerWeb. The task shows a spinner and posts the strings with an app token, FCM
 * token, app version and OS version. It then copies the reply into task fields and the static
 * Constant settings. onPostExecute dismisses the dialog and either calls startExecuting then
 * setDetails on LandingView, or shows the error in a toast.
 */
package com.synetia.Presenter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.synetia.Enum.Constant;
import com.synetia.Enum.NEW_URL;
import com.synetia.Network.ReadBeaconHttpClient;
import com.synetia.Ui.LandingView;
import com.synetia.Utility.LoginSession;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;

public class SendDeviceInfoPresenter {

    /**
     * Checked only in onPreExecute to decide whether a dialog can be shown. The task keeps its own
     * strong reference for the rest of its work.
     */
    private WeakReference<LandingView> landingViewWeakReference;

    public void callSendDeviceInfoServer(LandingView mLandingView, String user_id, String company_id,
                                       String slave_company_id,
                                       String beaconReadingDeviceName,
                                       String companyName,
                                       String beconLocation,
                                       String layoutId,
                                       String locationX,
                                       String locationY,
                                       String minDistance,
                                       String maxDistance,
                                       String dataTransPeriod,
                                       String bluetoothScanPeriod,
                                       String macAddress,
                                       String serialNo,
                                       String imeiNo){
        landingViewWeakReference = new WeakReference<>(mLandingView);
        // The order of these arguments is the param index order doInBackground reads. Reordering
        // them sends values under the wrong keys.
        new SendDeviceInfoServerWeb(mLandingView).execute(user_id,
                company_id,
                slave_company_id,
                beaconReadingDeviceName,
                companyName,
                beconLocation,
                layoutId,
                locationX,
                locationY,
                minDistance,
                maxDistance,
                dataTransPeriod,
                bluetoothScanPeriod,
                macAddress,
                serialNo,
                imeiNo);
    }


    private class SendDeviceInfoServerWeb extends AsyncTask<String, Void, Boolean> {

        boolean status = false;
        private ProgressDialog mDialog;

        /**
         * Filled only on success, from the first request parameters and the server reply, and then
         * passed to startExecuting. They stay empty strings otherwise.
         */
        private String user_id = "", company_id="", slave_company_id="", device_id="",
                slave_device_id="", portable_reading_device="", server_rabbit="", queue_name="",
                user_id_rabbitmq="", password_rabbitmq="";

        private String error_msg = "Something is wrong with the server. Please contact your administrator.";
        private LandingView mLandingView;

        @SuppressWarnings("deprecation")
        SendDeviceInfoServerWeb(LandingView mLandingView) {
            this.mLandingView = mLandingView;
        }

        @Override
        protected void onPreExecute() {
            // pre execution of the Network task. Show progress dialog here
            if(landingViewWeakReference.get() != null &&
                    !landingViewWeakReference.get().isFinishing()){

                mDialog = new ProgressDialog(mLandingView);
                mDialog.setMessage("Please wait...");
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... param) {
            LoginSession loginSession = new LoginSession(mLandingView);
            // A stored token is sent again unchanged. When none exists, each attempt makes a new
            // UUID until one succeeds, so a failed attempt's UUID is never reused.
            String token = loginSession.getAppToken();
            //Generate new token if not exist already
            if(token.isEmpty()){
                // Create a new token; it is saved into the login session after a successful registration
                token = UUID.randomUUID().toString();
            }
            try {
                JSONObject jsonData = new JSONObject();

                jsonData.put("user_id", param[0]);
                jsonData.put("company_id", param[1]);
                jsonData.put("slave_company_id", param[2]);
                jsonData.put("portable_reading_device", param[3]);
                // Here location takes the sixth argument (beconLocation) and description the fifth
                // (companyName), so these keys do not follow the argument order.
                // portable_reading_device is the device name.
                jsonData.put("location", param[5]);
                jsonData.put("description", param[4]);
                jsonData.put("layout_id", param[6]);
                jsonData.put("location_x", param[7]);
                jsonData.put("location_y", param[8]);
                jsonData.put("min_distance", param[9]);
                jsonData.put("max_distance", param[10]);
                jsonData.put("data_transfer_period", param[11]);
                jsonData.put("scan_period", param[12]);
                jsonData.put("mac_address", param[13]);
                jsonData.put("serial_no", param[14]);
                jsonData.put("app_token", token);
                jsonData.put("imei_number", param[15]);
                jsonData.put("device_type", "android");
                jsonData.put("device_token", loginSession.getFCMDetails().get(LoginSession.FCM_TOKEN));
                jsonData.put("version", "5.5.1");
                jsonData.put("os_version", Build.VERSION.RELEASE);

                Log.e(SendDeviceInfoServerWeb.class.getSimpleName(), jsonData.toString());

                NEW_URL url_conn = new NEW_URL(mLandingView);
                String myurl = url_conn.getCallURL(NEW_URL.INSERT_DEVICE);

                JSONObject jsonObject = ReadBeaconHttpClient.SendHttpPost(myurl, jsonData);

                // Success is is_error 0. The token is saved first, then fields and Constant values
                // are read in order, so a missing key or non-numeric string part-way throws to the
                // catch. The call then reports false, while the saved token and any Constant set
                // before that point stay in place.
                if (jsonObject.getInt("is_error") == 0) {
                    loginSession.setAppToken(token);

                    status = true;

                    user_id = param[0];
                    portable_reading_device = param[3];
                    company_id = jsonObject.getString("company_id");
                    slave_company_id = jsonObject.getString("slave_company_id");
                    device_id = jsonObject.getString("device_id");
                    slave_device_id = jsonObject.getString("slave_device_id");
                    server_rabbit = jsonObject.getString("server_rabbit");
                    queue_name = jsonObject.getString("queue_name");
                    user_id_rabbitmq = jsonObject.getString("user_id_rabbitmq");
                    password_rabbitmq = jsonObject.getString("password_rabbitmq");

                    //beacon information
                    Constant.LOCATION = jsonObject.getString("location");
                    Constant.BEACON_UUID = jsonObject.getString("beacon_uuid");
                    Constant.BEACON_MAJOR = jsonObject.getString("beacon_major");
                    Constant.EXCHANGE_NAME = jsonObject.getString("exchange_name");
                    // These numeric settings arrive as strings and are parsed, so "2.5" gives 2.5
                    // and "30" for battery_settings gives 30. A decimal string in one of the
                    // Integer fields throws.
                    Constant.MIN_DISTANCE = Double.parseDouble(jsonObject.getString("min_distance"));
                    Constant.MAX_DISTANCE = Double.parseDouble(jsonObject.getString("max_distance"));
                    Constant.CORRECTION_VALUE = Double.parseDouble(jsonObject.getString("correction_value"));
                    Constant.SEND_SERVER_PERIOD = Double.parseDouble(jsonObject.getString("data_transfer_period_to_amqp"));
                    Constant.SEND_LOG_PERIOD = Double.parseDouble(jsonObject.getString("readapp_log_interval"));
                    Constant.BEACON_SCAN_PERIOD = Double.parseDouble(jsonObject.getString("scan_period"));
                    Constant.BATTERY_SETTINGS = Integer.parseInt(jsonObject.getString("battery_settings"));
                    Constant.BEACON_RANGE_START = Integer.parseInt(jsonObject.getString("beacon_range_start"));
                    Constant.BEACON_RANGE_END = Integer.parseInt(jsonObject.getString("beacon_range_end"));
                    // The filter is read in its own try block. A missing or non-integer
                    // data_transmission_filter keeps the previous FILTER_VALUE rather than failing
                    // the registration.
                    try {
                        Constant.FILTER_VALUE = jsonObject.getInt("data_transmission_filter");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    String is_beacon_data_import = jsonObject.getString("is_beacon_data_import");
                    String readapp_log = jsonObject.getString("readapp_log");

                    // Only the exact string "1" turns each flag on. "0", "true" or any other text
                    // turns it off.
                    Constant.IS_DATA_SEND_TO_RABBIT = is_beacon_data_import.equals("1");
                    Constant.IS_LOG_SEND = readapp_log.equals("1");

                } else {
                    // A server error replaces the default message with err_msg. If err_msg is
                    // missing, the exception path returns false with the default message still
                    // set.
                    error_msg = jsonObject.getString("err_msg");

                    status = false;
                }

                return status;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            //post execution progress dialog dismiss here
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }

            if (result) {

                // On success, the ids and queue settings gathered in doInBackground go to
                // startExecuting before setDetails runs.
                mLandingView.isLoginProcess = false;

                mLandingView.startExecuting(user_id, company_id,
                        slave_company_id,
                        device_id,
                        slave_device_id,
                        portable_reading_device,
                        server_rabbit,
                        queue_name,
                        user_id_rabbitmq,
                        password_rabbitmq);

                mLandingView.setDetails();

            } else {
                Toast.makeText(mLandingView, error_msg, Toast.LENGTH_SHORT).show();
            }

            // Cleared after every outcome, so the flag is false after both success and failure.
            mLandingView.isLoginProcess = false;

        }

    }
}
