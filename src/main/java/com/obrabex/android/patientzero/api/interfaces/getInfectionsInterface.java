/*
 * Receives the whole successful answer from getInfections, or null when the request or parsing
 * fails.
 */
package com.obrabex.android.patientzero.api.interfaces;

import org.json.JSONObject;

public interface getInfectionsInterface {
    void handleInfections(JSONObject jResult);
}
