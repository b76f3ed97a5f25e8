package com.u8.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Stand-in for the U8 host's ActivityCallbackAdapter: the host activity's lifecycle calls a
 * channel can override; each does nothing here.
 */
public class ActivityCallbackAdapter {

    public void onResume() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent newIntent) {
    }

    public void onRestart() {
    }

    public void onBackPressed() {
    }

    public void onStart() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
