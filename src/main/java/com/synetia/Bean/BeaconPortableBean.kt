/*
 * Holds one portable beacon's minor, container flag, description, mac and rssi.
 */
package com.synetia.Bean

data class BeaconPortableBean (
    val minor: Int,
    val has_container: Boolean,
    val description: String,
    val mac: String,
    val rssi: Int
)
