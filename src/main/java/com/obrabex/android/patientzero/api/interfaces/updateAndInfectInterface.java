/*
 * A callback that takes two JSON arrays: infected users and secondary infected users.
 */
package com.obrabex.android.patientzero.api.interfaces;

import org.json.JSONArray;

public interface updateAndInfectInterface {
    void handleUpdateAndInfect(JSONArray infected_users, JSONArray secondary_infected_users);
}
