/*
 * Holds the app's custom JPush message permission name as a constant string.
 */
package com.belvaren.zscj;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.belvaren.zscj.permission.JPUSH_MESSAGE";
    }
}
