/*
 * Declares an empty final class with no fields or methods.
 */
package com.synetia.Services;

public final class BleService$$ExternalSyntheticBackport0
{
}
