package com.google.android.gms.ads_base;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
