/*
 * Converts miles to km by multiplying by 1.609344, and dp to px by display density, rounded; for
 * example, 10 dp at density 1.5 gives 15.
 */
package com.obrabex.android.patientzero.general;

import android.content.Context;

public class PZMath {

    public static double miles_to_km(double miles) {
        return miles * 1.609344;
    }

    public static int dp_to_px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
