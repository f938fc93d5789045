/*
 * A callback that takes one boolean saying whether infecting a user succeeded.
 */
package com.obrabex.android.patientzero.api.interfaces;

public interface infectUserInterface {
    void handleInfectUser(boolean success);
}
