/*
 * Keeps an int index, starting at 0, in a ViewModel that outlives configuration changes.
 */
package com.lanretra.wifiamplifier.settings;

import android.arch.lifecycle.ViewModel;

public class SettingsActivityViewModel extends ViewModel {

    int index = 0;

}
