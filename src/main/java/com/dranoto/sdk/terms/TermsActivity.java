/*
 * The two addresses travel in the extras that createIntent writes and onCreate reads back. They
 * are held as final locals, so the accept handler stores exactly the addresses that were loaded
 * into the web views. Nothing in this class sets a result for a back press or close, so only the
 * accept button produces RESULT_OK.
 */
package com.dranoto.sdk.terms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.R;

/**
 * Shows the terms of service and the privacy policy. Accepting stores both and the agreement,
 * and ends with RESULT_OK under request code 3010; closing the screen otherwise leaves
 * initialization waiting.
 */
public class TermsActivity extends PangSdkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_terms);

        final String termsOfService = getIntent().getStringExtra("extra_terms_of_service");
        final String privacyPolicy = getIntent().getStringExtra("extra_privacy_policy");
        ((WebView) findViewById(R.id.termsView)).loadUrl(termsOfService);
        ((WebView) findViewById(R.id.privacyView)).loadUrl(privacyPolicy);

        findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the addresses that were shown lets a later run compare them; the flow
                // test expects this screen again once the privacy address changes.
                preferenceStore().setTermsServiceUrl(termsOfService);
                preferenceStore().setPrivacyPolicyUrl(privacyPolicy);
                preferenceStore().setAgreement(true);
                // The result code is set before finish, so it is already in place when the screen
                // closes.
                setResultCode(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected int getRequestCode() {
        return 3010;
    }

    public static Intent createIntent(Activity activity, String termsOfService, String privacyPolicy) {
        return createResultIntent(activity)
                .setClass(activity, TermsActivity.class)
                .putExtra("extra_terms_of_service", termsOfService)
                .putExtra("extra_privacy_policy", privacyPolicy);
    }
}
