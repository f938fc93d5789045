/*
 * Receives the "users" array from getNearby, or null on any failure.
 */
package com.obrabex.android.patientzero.api.interfaces;

import org.json.JSONArray;

public interface getNearbyInterface {
    void handleNearby(JSONArray users);
}
