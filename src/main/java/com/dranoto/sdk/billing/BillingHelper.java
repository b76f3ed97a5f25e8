/*
 * Exposes the inherited encryptPayload to this package so BaseBillingActivity can build its
 * encrypted envelopes.
 */
package com.dranoto.sdk.billing;

import com.dranoto.sdk.util.CryptUtil;
import com.dranoto.sdk.util.SdkHelper;

class BillingHelper extends SdkHelper {
    static CryptUtil.EncryptResult fetchSecureData(String plainData) {
        return encryptPayload(plainData);
    }
}
