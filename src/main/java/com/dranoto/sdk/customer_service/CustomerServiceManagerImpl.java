/*
 * Opens the customer-service menu only for a logged-in session that has game info, and keeps the
 * launching activity so CsActivity can reach it later for the Naver cafe shortcut.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;

import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.util.LogUtil;

import java.lang.ref.WeakReference;

public class CustomerServiceManagerImpl extends CustomerServiceManager
{
    /**
     * volatile so a reference set on one thread is seen by readers on another; weak so keeping it
     * here does not hold a finished activity in memory.
     */
    private volatile WeakReference<Activity> activityRef;

    CustomerServiceManagerImpl()
    {
    }

    @Override
    public void openCustomerService(Activity activity)
    {
        if (getGameSession().getGameInfo() == null || !LoginManager.getInstance().isLogin())
        {
            LogUtil.forceDebug("CsManager", "GameInformation is null or not logged");
            return;
        }

        activityRef = new WeakReference<>(activity);
        activity.startActivity(CsActivity.createIntent(activity));
    }

    public Activity getActivity()
    {
        // Returns null before any successful open call, or once the activity has been collected.
        return activityRef != null ? activityRef.get() : null;
    }
}
