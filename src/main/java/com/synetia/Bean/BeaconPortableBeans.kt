/*
 * Stores portable beacon records in a concurrent map keyed by mac, where each add replaces any
 * earlier record for that mac.
 */
package com.synetia.Bean

import java.util.concurrent.ConcurrentHashMap

class BeaconPortableBeans {
    private val items: ConcurrentHashMap<String, BeaconPortableBean> = ConcurrentHashMap<String, BeaconPortableBean>()

    fun exists(mac: String):Boolean{
        if (this.items.containsKey(mac))
            return true

        return false
    }

    fun get(mac: String): BeaconPortableBean{
        // Throws NullPointerException for an unknown mac, so call exists first.
        return this.items[mac]!!
    }

    fun add(mac: String, minor: Int, rssi: Int, has_container: Boolean, description: String){
        var item = BeaconPortableBean(minor, has_container, description, mac, rssi)
        this.items[mac] = item

    }

    fun clear(){
        this.items.clear()
    }


}
