/*
 * Callbacks that getGameStats runs on the main thread, one for each successfully fetched stats
 * type.
 */
package com.obrabex.android.patientzero.api.interfaces;

import org.json.JSONObject;

public interface getGameStatsInterface {
    void handleActiveStats(int active_players, int total_infections);

    void handleUserInfectionCount(int weekly_infections, int total_infections);

    void handleLeaderboard(String type, JSONObject leaders);
}
