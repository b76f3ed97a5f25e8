package com.dranoto.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.dranoto.sdk.dialog.FragmentHost;
import com.dranoto.sdk.util.PreferenceStore;
import com.dranoto.sdk.util.SdkHelper;

/**
 * Base of every SDK screen. When a screen finishes, its result code goes to
 * {@link PangSdk}'s onActivityResult under the screen's request code, which is how
 * initialization resumes after the permission, terms and notice screens.
 */
public abstract class PangSdkActivity extends FragmentActivity implements FragmentHost {

    private static final String EXTRA_UI_VISIBILITY = "_ui_visibility";

    private int resultCode = Activity.RESULT_CANCELED;

    /**
     * Starts an intent for an SDK screen that carries the caller's system UI visibility, so the
     * screen keeps the game's full-screen state.
     */
    protected static Intent createResultIntent(Activity activity) {
        return new Intent().putExtra(EXTRA_UI_VISIBILITY, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_UI_VISIBILITY)) {
            getWindow().getDecorView().setSystemUiVisibility(intent.getIntExtra(EXTRA_UI_VISIBILITY, 0));
        }
    }

    /**
     * The request code under which this screen's result reaches the SDK. -1 matches no step.
     */
    protected int getRequestCode() {
        return -1;
    }

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
        setResult(resultCode);
    }

    @Override
    public void finish() {
        super.finish();
        PangSdk.getInstance().onActivityResult(getRequestCode(), resultCode, null);
    }

    @Override
    public FragmentManager getHostManager() {
        return getSupportFragmentManager();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    protected static SdkHelper.GameSession getGameSession() {
        return Helper.session();
    }

    protected static PreferenceStore preferenceStore() {
        return Helper.preferences();
    }

    /**
     * Reaches SdkHelper's session and preferences for the screens, as billing/BillingHelper does.
     */
    private static final class Helper extends SdkHelper {
        static GameSession session() {
            return getGameSession();
        }

        static PreferenceStore preferences() {
            return preferenceStore();
        }
    }
}
