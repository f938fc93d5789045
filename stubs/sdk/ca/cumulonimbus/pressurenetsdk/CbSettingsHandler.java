// Stand-in for the PressureNet SDK (not served; needs a barometer device and an upload server): keeps what it is sent.
package ca.cumulonimbus.pressurenetsdk;

import android.content.Context;

/** The settings PZAlarm sends to CbService. */
public class CbSettingsHandler {
    private boolean collectingData;
    private String shareLevel;

    public CbSettingsHandler(Context context) {
    }

    public void setCollectingData(boolean collectingData) {
        this.collectingData = collectingData;
    }

    public void setShareLevel(String shareLevel) {
        this.shareLevel = shareLevel;
    }

    /** Read-back: the share level CbService was sent. */
    public String getShareLevel() {
        return shareLevel;
    }
}
