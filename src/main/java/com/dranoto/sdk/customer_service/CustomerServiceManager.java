/*
 * Entry point for customer service: the holder class creates a single CustomerServiceManagerImpl
 * on the first getInstance call, and openCustomerService here does nothing unless overridden.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;

import com.dranoto.sdk.util.SdkHelper;

public class CustomerServiceManager extends SdkHelper
{
    public static CustomerServiceManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder
    {
        private final static CustomerServiceManager INSTANCE = new CustomerServiceManagerImpl();
    }

    CustomerServiceManager()
    {
    }

    public void openCustomerService(Activity context)
    {
    }
}
