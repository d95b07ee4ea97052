/*
 * Holds one beacon's latest battery reading, keyed by its mac.
 */
package com.synetia.Bean

data class BeaconBatteryBean (
    val mac: String,
    var battery: Int,
    var timestamp: Long,
    var minor: Int
)
