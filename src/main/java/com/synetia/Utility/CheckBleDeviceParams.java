/*
 * Sorts each BLE scan result into one of three kinds, and stores what it decodes in the
 * collections and callbacks given to the constructor. checkNewBleDevice first reports the scan
 * time. It then tries a beacon advertisement matching the UUID, major and minor range from
 * setBeaconConditions, then a device named Constant.KESL, then 0xFEAA service data carrying a
 * battery value. It stops at the first match. Beacon matching stays off while the UUID is empty,
 * so setBeaconConditions must be called first. Raw ESL readings are also collected for debugging
 * when BuildConfig.ENABLE_ACCURACY_TEST is set.
 */
package com.synetia.Utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.synetia.Bean.BatteryBean;
import com.synetia.Bean.BeaconBean;
import com.synetia.Bean.BeaconBeanList;
import com.synetia.Bean.BeaconPortableBeans;
import com.synetia.Bean.EslBean;
import com.synetia.Bean.EslBeanList;
import com.synetia.Enum.Constant;
import com.synetia.Ui.BuildConfig;
import com.synetia.Ui.ESLDescription;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CheckBleDeviceParams {
    public static final String actionBleDeviceToCheck = "com.synetia.Ui.ActionBleDeviceToCheck";
    private String TAG = "BLES_" + CheckBleDeviceParams.class.getSimpleName();
    private ArrayList<String> macToTestRssi = new ArrayList<>();
    private EslBeanList eslBeans;
    private BeaconBeanList beaconBeans;
    // variabili che servono per filtrare il segnale del beacon
    private BeaconPortableBeans beaconPortableBeans;
    /**
     * Receives the current time for every scan result, before classification, whether or not the
     * result matches.
     */
    private onAsynkTaskResult<Long> scanEventCallback;
    private String beaconMajor;
    private int beaconRangeStart;
    private int beaconRangeEnd;
    private String beaconUUID;
    /**
     * Called once per accepted beacon advertisement, and only when it is non-null.
     */
    private onGetBeaconBatteryStatus beaconBatteryStatus;
    private ConcurrentHashMap<String, BatteryBean> batteryEslBeans;
    private onGetBeaconBatteryInfo beaconBatteryInfo;
    /**
     * Created only when ENABLE_ACCURACY_TEST is set, and null otherwise.
     */
    private ArrayList<String> debugBeaconsRawData;

    public CheckBleDeviceParams(BeaconBeanList beaconBeans, EslBeanList eslBeans,

                                ConcurrentHashMap<String, BatteryBean> batteryEslBeans,
                                onAsynkTaskResult<Long> scanEventCallback,
                                onGetBeaconBatteryStatus beaconBatteryStatus,
                                onGetBeaconBatteryInfo beaconBatteryInfo,
                                BeaconPortableBeans beaconPortableBeans
    ) {
        this.beaconBeans = beaconBeans;
        this.eslBeans = eslBeans;
        this.scanEventCallback = scanEventCallback;
        this.beaconBatteryStatus = beaconBatteryStatus;
        this.batteryEslBeans = batteryEslBeans;
        this.beaconBatteryInfo = beaconBatteryInfo;
        this.beaconPortableBeans = beaconPortableBeans;
        // An empty UUID makes checkBeacon reject everything until setBeaconConditions is called.
        this.beaconUUID = "";
        if (BuildConfig.ENABLE_ACCURACY_TEST) {
            debugBeaconsRawData = new ArrayList<>();
        }
    }

    /**
     * The major is compared as a decimal string, and the minor range is inclusive at both ends.
     */
    public void setBeaconConditions(String beaconUUID, String beaconMajor, int beaconRangeStart, int beaconRangeEnd) {
        this.beaconUUID = beaconUUID;
        this.beaconMajor = beaconMajor;
        this.beaconRangeStart = beaconRangeStart;
        this.beaconRangeEnd = beaconRangeEnd;
    }

    /**
     * Order matters: a result accepted by one check is not offered to the later ones.
     */
    public void checkNewBleDevice(ScanResult scanResult) {
        if (scanEventCallback != null)
            scanEventCallback.onResult(System.currentTimeMillis(), null);

        if (checkBeacon(scanResult))
            return;
        if (checkKESL(scanResult))
            return;
        if (checkEddystoneTm(scanResult))
            return;
    }

    /**
     * Needs at least 4 bytes of 0xFEAA service data starting with 0x20. Bytes 2 and 3 form an
     * unsigned big-endian value: 0x0B, 0xB8 gives 11*256+184 = 3000.
     */
    private boolean checkEddystoneTm(ScanResult scanResult) {
        ScanRecord scanRecord = scanResult.getScanRecord();
        BluetoothDevice device = scanResult.getDevice();
        String mac = device.getAddress();
        byte[] serviceData = scanRecord.getServiceData(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
        if (serviceData != null && serviceData.length >= 4 && serviceData[0] == 0x20) {
            int battery = (serviceData[2] & 0xFF) * 256 + (serviceData[3] & 0xFF);
            Log.d("test", "" + battery);
            beaconBatteryInfo.onBeaconBatteryInfo(mac, battery);
            return true;
        }
        return false;
    }

    private boolean checkKESL(ScanResult scanResult) {
        ScanRecord scanRecord = scanResult.getScanRecord();
        BluetoothDevice device = scanResult.getDevice();
        String mac = device.getAddress();
        String deviceName = scanRecord.getDeviceName();
        if (deviceName == null) {
            return false;
        }

        // The name must equal Constant.KESL, ignoring case and surrounding whitespace.
        if (!Constant.KESL.equalsIgnoreCase(deviceName.trim()))
            return false;

        // recupero manufacturer ID
        SparseArray mnfArray = scanRecord.getManufacturerSpecificData();
        // Only the first manufacturer entry is inspected, and its id must be 0x4D4B.
        if (mnfArray.size() > 0) {
            int mnfId = mnfArray.keyAt(0);
            if (mnfId != 0x4D4B) {
                return false;
            }
            byte[] paramBytes = (byte[]) mnfArray.valueAt(0);
            ESLDescription eslDescription = null;
            // If the payload can't be parsed, false is returned and the result falls through to
            // the service-data check.
            try {
                eslDescription = new ESLDescription(mnfId, paramBytes);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            long now = System.currentTimeMillis();

            // Each debug record has the form mac;rssi;txPower;timestamp.
            if (BuildConfig.ENABLE_ACCURACY_TEST) {
                String item = mac + ";" + scanResult.getRssi() + ";" + eslDescription.txPower + ";" + now;
                debugBeaconsRawData.add(item);
            }
            EslBean eslBean = new EslBean(eslDescription, device);
            eslBeans.add(eslBean);
            BatteryBean batteryBean = new BatteryBean(mac, eslDescription.battery);

            // Keyed by the BatteryBean id, so a newer reading replaces an older one for the same
            // key.
            batteryEslBeans.put(batteryBean.getId(), batteryBean);

            return true;
        }
        return false;

    }

    /**
     * Reads fixed offsets in the raw advertisement: UUID bytes 9..24, major 25-26, minor 27-28,
     * and reference power 29. This is why at least 30 bytes are required.
     */
    private boolean checkBeacon(ScanResult r) {
        if (beaconUUID.equals(""))
            return false;

        ScanRecord scanRecord = r.getScanRecord();
        SparseArray scanRecordarr = scanRecord.getManufacturerSpecificData();
        if (scanRecordarr.size() > 0) {
            int mnfId = scanRecordarr.keyAt(0);
            if (mnfId != 0x004c) {
                return false;
            }
            byte[] bytes = scanRecord.getBytes();
            if (bytes == null || bytes.length < 30) {
                return false;
            }
            StringBuilder uuid = new StringBuilder();
            // Integer.toHexString is applied to signed bytes with no padding. So 0x05 appends "5"
            // and 0x9A appends "ffffff9a", and beaconUUID must be written in that same form to
            // match.
            for (int ix = 9; ix <= 24; ix++) {
                uuid.append(Integer.toHexString(bytes[ix]));
            }
            // Unsigned big-endian: the bytes 0x01, 0x02 give 258.
            int major = (bytes[25] & 0xFF) * 256 + (bytes[26] & 0xFF);
            if (!beaconUUID.equals(uuid.toString()))
                return false;
            if (!beaconMajor.equals(String.valueOf(major)))
                return false;

            int minor = (bytes[27] & 0xFF) * 256 + (bytes[28] & 0xFF);
            BluetoothDevice device = r.getDevice();
            String mac = device.getAddress();
            // Read as a signed byte, so 0xC5 gives -59.
            int Tx = bytes[29];

            // se non è sul range non lo prendo nemmeno in considerazione
            if (r.getRssi() < -100 || minor <= 0)
                return false;

            if (!(beaconRangeStart <= minor && minor <= beaconRangeEnd))
                return false;

            // cerco il dato della misura per battarla con il dato del beacon portatile
            if (beaconPortableBeans.exists(mac) && beaconPortableBeans.get(mac).getMinor() == minor)
                Tx = beaconPortableBeans.get(mac).getRssi();

            BeaconBean b = new BeaconBean(beaconUUID, major, Integer.toString(minor), r.getRssi(), mac, System.currentTimeMillis(), Tx, true);

            beaconBeans.add(b);
            // A battery request is made for every accepted advertisement, not once per beacon.
            if (beaconBatteryStatus != null)
                beaconBatteryStatus.onBeaconBatteryStatusRequest(minor, device);

            return true;

        }
        return false;
    }

    /**
     * Accepts devices named "TIER" whose first manufacturer id is 0x3638. It stores a bean with
     * "TIER" as the UUID, major 0, the MAC in the minor field, and a fixed reference power of -54.
     */
    private boolean checkTIER(ScanResult scanResult) {

        ScanRecord scanRecord = scanResult.getScanRecord();
        BluetoothDevice device = scanResult.getDevice();
        String mac = device.getAddress();
        if (mac.equalsIgnoreCase("B8:4B:A4:DF:EC:19"))
            Log.i(TAG, "TIER ? ");

        String deviceName = scanRecord.getDeviceName();
        if (deviceName == null) {
            return false;
        }

        if (!"TIER".equalsIgnoreCase(deviceName.trim()))
            return false;

        SparseArray mnfArray = scanRecord.getManufacturerSpecificData();
        if (mnfArray.size() > 0) {
            int mnfId = mnfArray.keyAt(0);
            if (mnfId != 0x3638) {
                return false;
            }

            byte[] paramBytes = (byte[]) mnfArray.valueAt(0);
            BeaconBean b = new BeaconBean("TIER", 0, mac, scanResult.getRssi(), mac, System.currentTimeMillis(), -54, false);
            beaconBeans.add(b);
            return true;
        }
        return false;
    }

    /**
     * Hands the collected records to the caller and starts a new list. When the debug flag is off,
     * the first call returns null and later calls return empty lists.
     */
    public ArrayList<String> getDebugBeaconsRawData() {
        ArrayList<String> temp = debugBeaconsRawData;

        debugBeaconsRawData = new ArrayList<>();
        return temp;
    }

}
