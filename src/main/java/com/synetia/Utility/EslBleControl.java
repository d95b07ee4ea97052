/*
 * Uploads a picture to one BLE device over GATT and reports the outcome to a JSON callback. A
 * caller sets the device, MAC and picture, then calls upload, which opens a new connection. Each
 * later step is started from a GATT callback or a main-thread delay: service discovery, locating
 * the service and characteristics, enabling notifications, an MTU request, two authentication
 * writes each followed by a read, then picture chunks written one at a time. Values read back are
 * handed to the ESL object, whose answers decide the next write. The connection, UUIDs, callback
 * and isBusy are shared across these steps; completion reports status true, while an earlier
 * disconnect reports status false.
 */
package com.synetia.Utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.synetia.Enum.Constant;
import com.synetia.Ui.ESL;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class EslBleControl {
    private static final String TAG = EslBleControl.class.getSimpleName();
    /**
     * Set by upload and cleared on completion, so a completed upload is not reported again as
     * failed when its connection drops.
     */
    private onAsynkTaskResult<JSONObject> callback;

    private String eslMAC;
    private String eslPicture;
    /**
     * Always eight hex characters once setPicture has run.
     */
    private String eslPictureID;
    private BluetoothDevice eslDevice;

    private Context context;

    /**
     * Built by uploadPicture from the picture id and bytes; chunks are taken from it according to
     * esl.ackDataSeq.
     */
    private byte pictData[];


    /**
     * Defaults that displayGattServices overwrites with the matching UUIDs the device reports.
     */
    private UUID eslService = UUID.fromString("0000fea0-0000-1000-8000-00805f9b34fb");
    private UUID eslCharWrite = UUID.fromString("0000fea1-0000-1000-8000-00805f9b34fb");
    private UUID eslCharRead = UUID.fromString("0000fea2-0000-1000-8000-00805f9b34fb");
    private BluetoothGatt bluetoothGatt;
    /**
     * The last value handled by onCharacteristicRead, kept so that a repeated read of the same
     * bytes is dropped.
     */
    private byte[] prevReadValue = new byte[1];

    /**
     * Every step of an upload after connecting is driven from these callbacks and the Handler
     * delays they schedule.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Only changes on the read characteristic count, and the notified value is not parsed
            // here: a read is issued, and its result is handled in onCharacteristicRead.
            if (eslCharRead.equals(characteristic.getUuid())) {
                if (esl.isWaitForNext()) {
                    gatt.readCharacteristic(characteristic);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "New status on ESL connection: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Device connected ESL");
                // The discovery result arrives in onServicesDiscovered, which continues the
                // upload.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Device disconnected ESL");
                // A callback from an older connection only closes that connection.
                gatt.close();
                if (gatt != EslBleControl.this.bluetoothGatt) {
                    return;
                }
                EslBleControl.this.bluetoothGatt = null;
                // Reports status false unless a completed upload has already taken the callback.
                EslBleControl.this.isBusy = false;

                if (EslBleControl.this.callback != null) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("mac", eslMAC);
                        obj.put("status", false);

                        EslBleControl.this.callback.onResult(obj, null);
                    } catch(Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            displayGattServices(gatt.getServices());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead");
            // A failed read is dropped with no retry and no report.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            Log.i(TAG, "onCharacteristicRead->GATT_SUCCESS");
            byte[] newData = characteristic.getValue();
            // Skip a value identical to the previous read
            if (prevReadValue.length == newData.length) {
                boolean flag = true;
                for (int i = 0; i < prevReadValue.length; i++) {
                    if (prevReadValue[i] != newData[i]) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    return;
                }
            }
            prevReadValue = newData;

            // The parsers are tried in this order, and the first that accepts the value picks the
            // next step: the second auth write, the start of the picture upload, or the next
            // chunk.
            if (esl.parseAuthStep1(newData)) {
                writeAuthStepTwo();
            } else if (esl.parseAuthStep2(newData)) {
                Log.i(TAG, "AUTH OK");
                uploadPicture();
            } else if (esl.parseUpload(newData)) {
                // More data is expected, so the next chunk is written at the position given by
                // esl.ackDataSeq.
                if (esl.isWaitForNext()) {
                    writePictureData();
                } else {
                    if (esl.isComplete()) {
                        Log.i(TAG, "COMPLETE");
                        // Taken before disconnecting, so the disconnect reports nothing more.
                        onAsynkTaskResult<JSONObject> uploadCallback = EslBleControl.this.callback;
                        EslBleControl.this.callback = null;
                        gatt.disconnect();

                        if (uploadCallback != null) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("mac", eslMAC);
                                obj.put("picture", eslPicture);
                                obj.put("status", true);

                                uploadCallback.onResult(obj, null);
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    } else {
                        // The value was parsed but is neither asking for more data nor complete,
                        // so it is only logged and the connection stays open.
                        Log.i(TAG, esl.errorMessage());
                    }
                }
            } else {
                Log.i(TAG,esl.errorMessage());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicWrite->FAILED");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "MTU: " +mtu +" SUCCESS");
            }

            // Authentication starts 200 ms after the MTU answer, whether or not the MTU request
            // succeeded.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeAuthStepOne();
                }
            }, 200);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG,"onDescriptorWrite "+descriptor);
        }
    };

    /**
     * Set by upload and cleared only when the current connection reports disconnected, which also
     * happens after a completed upload.
     */
    private boolean isBusy = false;
    private ESL esl = new ESL();

    public EslBleControl(Context context){
        // The context is used only by connectGatt in upload.
        this.context = context;
    }

    public void setEslDevice(BluetoothDevice device){
        eslDevice = device;
    }

    public boolean isBusy() {
        return isBusy;
    }

    public void setPicture(String picture){
        setPicture(picture,"");
    }
    public void setPicture(String picture, long eslPictureId) {
        // For example, 255 becomes "000000FF"; a negative id or one above 0xFFFFFFFF formats to
        // more than eight digits and is replaced by zeros below.
        setPicture(picture, String.format("%1$08X", eslPictureId));
    }
    public void setPicture(String picture, String eslPictureId){
        // Any id that is not exactly eight characters, including the "" passed by the one-argument
        // version, becomes all zeros.
        if(eslPictureId.length()==8){
            this.eslPictureID = eslPictureId;
        }else {
            this.eslPictureID = "00000000";
        }
        this.eslPicture = picture;
    }

    public boolean isPicturesEqual(String picture) {
        // The comparison ignores case and is false before any picture has been set.
        return (eslPicture != null)?
                eslPicture.equalsIgnoreCase(picture):
                false;
    }

    public void setMAC(String MAC) {
        this.eslMAC = MAC;
    }

    private boolean writeAuthStepOne() {
        Log.i(TAG, "writeAuthStepOne");
        // The data is built before the connection checks; a false result means no connection,
        // service or write characteristic was found, and nothing was sent.
        byte[] dat = esl.getAuthStep1Data();

        if(bluetoothGatt == null) return false;
        BluetoothGattService gatt = bluetoothGatt.getService(eslService);
        if(gatt == null) return false;
        BluetoothGattCharacteristic characteristic = gatt.getCharacteristic(eslCharWrite);
        if(characteristic == null) return false;

        characteristic.setValue(dat);
        // Written without response; the device's answer is fetched by the delayed read below,
        // whose result arrives in onCharacteristicRead.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean result;
        synchronized (this) {
            result = bluetoothGatt.writeCharacteristic(characteristic);
        }

        // Reads after 200 ms, and skips the read if the connection was cleared in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt == null) return;
                BluetoothGattService gatt = bluetoothGatt.getService(eslService);
                BluetoothGattCharacteristic characteristic = gatt.getCharacteristic(eslCharRead);
                bluetoothGatt.readCharacteristic(characteristic);
            }
        }, 200);

        return result;
    }

    private boolean writeAuthStepTwo() {
        Log.i(TAG, "writeAuthStepTwo");
        // Same write-then-read sequence as writeAuthStepOne, using the second auth data.
        byte[] dat = esl.getAuthStep2Data();

        if(bluetoothGatt == null) return false;
        BluetoothGattService gatt = bluetoothGatt.getService(eslService);
        if(gatt == null) return false;
        BluetoothGattCharacteristic characteristic = gatt.getCharacteristic(eslCharWrite);
        if(characteristic == null) return false;

        characteristic.setValue(dat);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean result;
        synchronized (this) {
            result = bluetoothGatt.writeCharacteristic(characteristic);
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt == null) return;
                BluetoothGattService gatt = bluetoothGatt.getService(eslService);
                BluetoothGattCharacteristic characteristic = gatt.getCharacteristic(eslCharRead);
                bluetoothGatt.readCharacteristic(characteristic);
            }
        }, 200);

        return result;
    }

    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString();

            // Matched by the prefix of the UUID string; a service or characteristic that is not
            // found leaves the preset UUID in place.
            if (uuid.indexOf("0000fea0") == 0) {
                eslService = gattService.getUuid();
                for (final BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    String uuidChars = characteristic.getUuid().toString();

                    if (uuidChars.indexOf("0000fea1") == 0) {
                        eslCharWrite = characteristic.getUuid();
                    }
                    if (uuidChars.indexOf("0000fea2") == 0) {
                        eslCharRead = characteristic.getUuid();
                    }
                }
            }
        }
        Log.i(TAG, "eslCharRead: " + eslCharRead.toString());
        Log.i(TAG, "eslCharWrite: " + eslCharWrite.toString());
        Log.i(TAG, "eslService: " + eslService.toString());

        // The steps are spaced out: notifications are enabled 100 ms later, the MTU is requested
        // after another 100 ms, and onMtuChanged continues from there.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                registerNotifyCallback();

                //Запрашиваем размер MTU
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothGatt == null) return;

                        bluetoothGatt.requestMtu(185);
                    }
                }, 100);
            }
        }, 100);
    }

    public void upload(onAsynkTaskResult<JSONObject> callback) {
        isBusy = true;
        this.callback = callback;

        esl.setMac(eslMAC);

        // Any previous connection is closed and dropped first, so its later callbacks fail the
        // identity check in onConnectionStateChange and are ignored.
        if(bluetoothGatt!=null){
            bluetoothGatt.close();
            bluetoothGatt  = null;
        }

        // setEslDevice must have been called first; autoConnect is false, and on API 23 and later
        // the LE transport is forced.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = eslDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = eslDevice.connectGatt(context, false, bluetoothGattCallback);
        }

    }
    private void registerNotifyCallback() {
        if(bluetoothGatt == null) return;

        BluetoothGattService gatt = bluetoothGatt.getService(eslService);
        // Without the service the link is dropped, which ends the upload with status false.
        if(gatt == null) {
            bluetoothGatt.disconnect();
            return;
        }
        BluetoothGattCharacteristic characteristic = gatt.getCharacteristic(eslCharRead);
        if(characteristic==null) return;
        // Enables local delivery, then writes the client configuration descriptor so the device
        // sends updates; notify is chosen over indicate when both are offered.
        if(bluetoothGatt.setCharacteristicNotification(characteristic, true)){
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constant.CHARACTERISTIC_CONFIGURATION_UUID_2902);
            if(descriptor!=null) {
                if((characteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }else if((characteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_INDICATE)!=0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                if(bluetoothGatt.writeDescriptor(descriptor)) {
                    Log.i(TAG,"Write descriptor OK");
                }
            }
        }
    }

    private void uploadPicture() {
        Log.e(TAG, "uploadPicture");

        // eslPicture is read as a hex string with two characters per byte.
        byte[] pict = hexStringToByteArray(eslPicture);
        byte[] pictID = hexStringToByteArray(eslPictureID);

        pictData = esl.makePictureData(pictID, pict);

        // Restarts the chunk sequence so sending begins at the start of pictData.
        esl.ackDataSeq = 0;
        writePictureData();
    }

    /**
     * Two hex digits per byte, high digit first: "0A1F" gives {0x0A, 0x1F}; an odd-length string
     * throws on the final charAt.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private boolean writePictureDataFun() {
        // esl chooses the chunk size, with 59 passed as an argument, from the position held in
        // esl.ackDataSeq.
        int chunkSize = esl.detectChunkSize(pictData, esl.ackDataSeq, 59);
        byte[] dat = esl.sendPicture(pictData, esl.ackDataSeq, chunkSize);

        if (bluetoothGatt == null) return false;
        BluetoothGattService gatt = bluetoothGatt.getService(eslService);
        if (gatt == null) return false;
        BluetoothGattCharacteristic characteristic = gatt.getCharacteristic(eslCharWrite);
        if (characteristic == null) return false;

        characteristic.setValue(dat);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean result = bluetoothGatt.writeCharacteristic(characteristic);

        // A rejected write is retried every 10 ms with ackDataSeq unchanged, so the same chunk is
        // resent; a missing connection returns false above without any retry.
        if(!result){
            Log.i(TAG,"writePictureData FAIL");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    writePictureData();
                }
            },10);// retry after 10ms
        }else {
            Log.i(TAG,"writePictureData OK");
        }

        return result;
    }

    /**
     * A single entry point for the first chunk, the following chunks and the retries; the boolean
     * result is discarded.
     */
    private void writePictureData() {
        writePictureDataFun();
    }
}
