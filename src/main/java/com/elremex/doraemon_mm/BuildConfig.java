package com.elremex.doraemon_mm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
