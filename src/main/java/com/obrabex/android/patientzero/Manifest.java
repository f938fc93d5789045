/*
 * Holds the maps-receive permission name as a string constant.
 */
package com.obrabex.android.patientzero;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.obrabex.android.patientzero.permission.MAPS_RECEIVE";
    }
}
