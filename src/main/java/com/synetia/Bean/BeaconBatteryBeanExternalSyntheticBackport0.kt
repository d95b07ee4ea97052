/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.synetia.Bean

class BeaconBatteryBeanExternalSyntheticBackport0
