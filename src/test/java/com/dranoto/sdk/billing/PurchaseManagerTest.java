/*
 * Checks that PurchaseManager.getInstance returns null when the app's package is neither store's
 * package used by the store tests.
 */
package com.dranoto.sdk.billing;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    @Test
    public void aPackageOfNeitherStoreHasNoPurchaseManager() {
        // The test app's package is com.dranoto.sdk.
        assertNull(PurchaseManager.getInstance());
    }
}
