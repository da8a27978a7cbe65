package com.dalrevik.mod_near_pie;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
