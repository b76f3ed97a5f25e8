/*
 * Supplies the support FragmentManager and the Activity that the support dialog is shown through.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public interface FragmentHost {
    FragmentManager getHostManager();
    Activity getHostActivity();
}
