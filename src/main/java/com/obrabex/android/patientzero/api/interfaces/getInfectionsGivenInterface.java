/*
 * Receives the "infections" array from getInfectionsGiven, or null when the request fails.
 */
package com.obrabex.android.patientzero.api.interfaces;

import org.json.JSONArray;

public interface getInfectionsGivenInterface {
    void handleInfectionsGiven(JSONArray infections);
}
