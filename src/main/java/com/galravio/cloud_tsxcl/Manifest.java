/*
 * Holds permission name strings as constants: one platform permission and one app-scoped message
 * permission.
 */
package com.galravio.cloud_tsxcl;

public final class Manifest { 
    public static final class permission {
        public static final String DEVICE_POWER="android.permission.DEVICE_POWER";
        public static final String JPUSH_MESSAGE="com.galravio.cloud_tsxcl.permission.JPUSH_MESSAGE";
    }
}
