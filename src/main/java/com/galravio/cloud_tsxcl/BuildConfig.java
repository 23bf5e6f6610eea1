package com.galravio.cloud_tsxcl;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
