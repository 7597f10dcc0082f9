package com.calnemex.amoureuxv2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
