/*
 * Keeps the latest battery reading per beacon mac in a concurrent map and renders all of them as
 * one telemetry text payload.
 */
package com.synetia.Bean

import com.synetia.Enum.Constant

import java.util.concurrent.ConcurrentHashMap

class BeaconBatteryBeans {
    private val batteryBeans: ConcurrentHashMap<String, BeaconBatteryBean> = ConcurrentHashMap<String, BeaconBatteryBean>()

    fun   exists(mac: String):Boolean{
        if (this.batteryBeans.containsKey(mac))
            return true

        return false
    }

    fun get(mac: String): BeaconBatteryBean {
        // Throws NullPointerException when mac is absent, so check exists first.
        return this.batteryBeans[mac]!!
    }

    fun add(mac: String, battery: Int, minor: Int, timestamp: Long){
        var item = BeaconBatteryBean(mac, battery, timestamp, minor)
        this.batteryBeans[mac] = item
    }

    fun clear(){
        this.batteryBeans.clear()
    }

    fun getAsMessage(app_token: String): String{
        var result: String = ""

        for ( row in this.batteryBeans) {
            // Each beacon becomes one line with its time in seconds, so 1700000000123 ms becomes
            // 1700000000.
            result += "${row.value.timestamp / 1000};${row.value.mac};${row.value.minor};${row.value.battery}\n"
        }

        // With no readings this returns an empty string rather than a bare header.
        if (result.length == 0)
            return result

        return "${Constant.TELEMETRY_HEADER_PAYLOAD}\nd:${app_token}\n${result}"
    }
}
