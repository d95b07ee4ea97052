package com.synetia.Receivers;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.synetia.Utility.CheckBleDeviceParams;

import java.util.ArrayList;

/**
 * Receives batched BLE scan results delivered by a PendingIntent-based scan, logs each device's
 * address and advertised name, and hands each result on to BleService.
 */
public class BleBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = BleBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A value of -1 means the callback-type extra is absent, so the intent did not come from a
        // scan and carries no result list.
        int intExtra = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        if (intExtra!=-1)
        {
            ArrayList<ScanResult> parcelableArrayListExtra = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            Log.d(TAG, "ble scan size: " + parcelableArrayListExtra.size());

            for (ScanResult r : parcelableArrayListExtra)
            {
                ScanRecord record = r.getScanRecord();
                // A result without a scan record has nothing to check.
                if (record == null)
                    continue;
                String dname = r.getDevice().getAddress();
                String sname = record.getDeviceName();
                // The device name is null when the advertisement carries no name field, so it is
                // logged as NO NAME.
                if (sname != null)
                    Log.i("ESLE", "BG 2:  " + dname + " " + sname);
                else
                    Log.i("ESLE", "BG 2:  " + dname + " NO NAME");

                // Handed on to BleService, which checks the device.
                Intent toCheck = new Intent(CheckBleDeviceParams.actionBleDeviceToCheck);
                toCheck.putExtra("value", r);
                toCheck.setPackage("com.synetia.Ui");
                context.sendBroadcast(toCheck);
            }

        }
    }
}
