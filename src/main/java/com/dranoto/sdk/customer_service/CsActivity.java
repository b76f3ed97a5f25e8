/*
 * Customer-service menu screen that builds its web-page URLs from the game session's base URL and
 * opens them in CsWebActivity. It also handles logout, account withdrawal and a Naver cafe
 * shortcut. The constructor derives every page URL once, onCreate wires the buttons to onClick,
 * and onClick sends each button either to openUrl or to a confirmation dialog. openUrl checks the
 * base URL and the session, then appends the game's pgmp JSON as Base64 in an appdata query
 * parameter, adding the user id when asked.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.dialog.SupportMessageDialog;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CsActivity extends PangSdkActivity implements View.OnClickListener
{
    /**
     * Holds the base URL with a trailing slash, or the empty value from game info; openUrl refuses
     * to open any page while it is empty.
     */
    private final String serverUrl;
    private final String webViewUrl;
    private final String noticeListUrl;
    private final String qnaUrl;
    private final String guideUrl;
    private final String termsUrl;

    /**
     * Runs at construction, before onCreate, so getGameSession() must already return a session
     * with game info here or this throws.
     */
    public CsActivity()
    {
        String url = getGameSession().getGameInfo().getPgmpBaseurl();
        // The slash is added only when it is missing, so both "base" and "base/" give "base/" and
        // a notices URL of "base/pgp/pgmp_new/webview/bbs/notice/list.jsp". An empty base is left
        // unchanged.
        if (!TextUtils.isEmpty(url) && !url.endsWith("/"))
        {
            url += "/";
        }
        serverUrl = url;

        webViewUrl = serverUrl + "pgp/pgmp_new/webview/";
        noticeListUrl = webViewUrl + "bbs/notice/list.jsp";
        qnaUrl = webViewUrl + "mypage/myqna/list.jsp";
        guideUrl = webViewUrl + "bbs/guide/list.jsp";
        termsUrl = webViewUrl + "bbs/operation_rule.jsp";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("CsActivity", "onCreate: ");
        setContentView(R.layout.act_cs);

        findViewById(R.id.btnNotices).setOnClickListener(this);
        findViewById(R.id.btnGuide).setOnClickListener(this);
        findViewById(R.id.btnQna).setOnClickListener(this);
        findViewById(R.id.btnTerms).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);
        findViewById(R.id.btnWithdraw).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
        View btnNaverCafe = findViewById(R.id.btnNaverCafe);
        // The cafe button keeps its layout visibility and gets no click handler unless game info
        // carries Naver settings with a non-zero cafe id.
        if (getGameSession().getGameInfo().getNaver() == null || getGameSession().getGameInfo().getNaver().getCafeId() == 0)
        {
        } else
        {
            btnNaverCafe.setVisibility(View.VISIBLE);
            btnNaverCafe.setOnClickListener(this);
        }
    }

    /**
     * Starts from createResultIntent(activity) and retargets it to this class;
     * CustomerServiceManagerImpl.openCustomerService launches it.
     */
    static Intent createIntent(Activity activity)
    {
        return createResultIntent(activity).setClass(activity, CsActivity.class);
    }

    private void openUrl(String url)
    {
        openUrl(url, false);
    }

    /**
     * Both checks run before the return, so when both fail the session message replaces the
     * empty-URL one. Either failure shows an error dialog and opens nothing.
     */
    private void openUrl(String url, boolean addAccountId)
    {
        String error = null;
        if (TextUtils.isEmpty(serverUrl))
        {
            error = "Empty pgmp url";
        }
        if (getGameSession().getGameInfo() == null || getGameSession().getGameInfo().getPgmp() == null || getGameSession().getUserId() == null)
        {
            LogUtil.error("CsActivity", "## pgmp null");
            error = "GameInformation or pgmp or accountId is null";
        }
        if (error != null)
        {
            PangSdkDialog.showMessageDialog(this, "URL Error", error, null, null, null);
            return;
        }

        String appData;
        // Only the Q&A button passes true. The pgmp string is then parsed as a JSON object and
        // psky_accountid is added to it, and a parse failure only prints the stack trace and opens
        // nothing.
        if (addAccountId)
        {
            try
            {
                appData = new JSONObject(getGameSession().getGameInfo().getPgmp())
                        .put("psky_accountid", getGameSession().getUserId())
                        .toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
                return;
            }
        }
        else
        {
            appData = getGameSession().getGameInfo().getPgmp();
        }
        // getBytes() uses the platform default charset, UTF-8 on Android; Base64 turns every 3
        // bytes into 4 characters, so 30 bytes of JSON become 40 characters, and NO_WRAP adds no
        // line breaks to the query.
        String pageUrl = url + "?appdata=" + Base64.encodeToString(appData.getBytes(), Base64.NO_WRAP);
        LogUtil.debug("CsActivity", pageUrl);
        startActivity(CsWebActivity.createIntent(this, pageUrl));
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on view id; an id that matches no branch does nothing.
        int id = v.getId();
        if (id == R.id.btnClose)
        {
            finish();
        } else if (id == R.id.btnNotices)
        {
            openUrl(noticeListUrl);
        } else if (id == R.id.btnGuide)
        {
            openUrl(guideUrl);
        } else if (id == R.id.btnQna)
        {
            openUrl(qnaUrl, true);
        } else if (id == R.id.btnTerms)
        {
            openUrl(termsUrl);
        } else if (id == R.id.btnLogout)
        {
            // Logout and finish happen only on the positive button; cancel just closes the dialog
            // and leaves this menu open.
            DialogHelper.showDialogByResIds(this, R.string.dialog_logout_ask_msg, R.string.logout, android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        LoginManager.getInstance().logout(CsActivity.this);
                        finish();
                    }
                }
            });
        } else if (id == R.id.btnWithdraw)
        {
            // Withdrawal needs an explicit answer: setCancelable(false) stops back or an outside
            // touch from dismissing the dialog, and only the positive button sends a Withdraw
            // request.
            SupportMessageDialog dialog = DialogHelper.obtainDialog(this)
                    .setTitle(getString(R.string.withdraw_account))
                    .setMessage(getString(R.string.dialog_withdraw_ask_msg))
                    .setPositiveText(getString(R.string.withdraw_account))
                    .setNegativeText(getString(android.R.string.cancel))
                    .setButtonListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                new Withdraw(false).execute(new Request.OnRequestListener()
                                {
                                    @Override
                                    public void onFailure(Request request)
                                    {
                                        handleWithdrawFailure((Withdraw) request);
                                    }

                                    @Override
                                    public void onSuccess(Request request)
                                    {
                                        handleWithdrawSuccess((Withdraw) request);
                                    }

                                    public void handleWithdrawSuccess(Withdraw request)
                                    {
                                        // Logs out and closes only when the response reports
                                        // success. A success callback carrying a failed result, or
                                        // onFailure, leaves the user logged in and the menu open.
                                        if (request.isSuccess())
                                        {
                                            LoginManager.getInstance().logout(CsActivity.this);
                                            finish();
                                        }
                                    }

                                    public void handleWithdrawFailure(Withdraw request)
                                    {
                                    }
                                });
                            }
                        }
                    });
            dialog.setCancelable(false);
            dialog.showFrom(this);
        } else if (id == R.id.btnNaverCafe)
        {
            // Uses the activity that CustomerServiceManagerImpl.openCustomerService saved. It is
            // held through a weak reference, so if that activity is gone this returns and the menu
            // stays open.
            Activity activity = ((CustomerServiceManagerImpl) CustomerServiceManager.getInstance()).getActivity();
            if (activity == null)
            {
                return;
            }
            // Closes this menu first, then hides the cafe on the saved host activity and shows it
            // again there.
            finish();

            PangSdk.getInstance().hideNaverCafe(activity);
            PangSdk.getInstance().showNaverCafe(activity);
        }
    }


}
