package com.synetia.Ui;

/**
 * Build switches read by the app's code.
 */
public final class BuildConfig {
    public static final boolean ENABLE_ACCURACY_TEST = false;
}
