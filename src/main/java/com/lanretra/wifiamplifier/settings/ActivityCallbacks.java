package com.lanretra.wifiamplifier.settings;

import android.os.Bundle;

// Allows fragments to broadcast actions back to parent activity.
public interface ActivityCallbacks {
    /**
     * action is a code chosen by the sender; params carry its details.
     */
    void onRemoteAction(int action, Bundle params);
}
