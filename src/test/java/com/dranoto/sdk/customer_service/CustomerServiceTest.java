/*
 * Drives the customer-service screens through Robolectric against the ApiServer. Each test starts
 * from an SDK that setUp has initialized and logged in with Google as cs-user. openCs asks PangSdk
 * for the service center on the game activity and builds the CsActivity from the intent that call
 * started. The tests then click the screen's buttons and read the next started intent, the SDK
 * dialog through LoginTest's helpers, the Glink log, or the server's account state. tearDown stops
 * whichever server the field holds, including one a test swapped in.
 */
package com.dranoto.sdk.customer_service;

import static com.dranoto.sdk.SdkTestSupport.prefs;
import static com.dranoto.sdk.SdkTestSupport.session;
import static com.dranoto.sdk.SdkTestSupport.waitFor;
import static com.dranoto.sdk.login.LoginTest.click;
import static com.dranoto.sdk.login.LoginTest.shown;
import static com.dranoto.sdk.login.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.login.LoginTest;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.naver.glink.android.sdk.Glink;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = SdkTestSupport.gameActivity();
        // startSdk returns the running server; the field keeps it so tearDown can stop it, and a
        // test that restarts the server must store the new one here.
        server = LoginTest.startSdk(game, SdkTestSupport.exampleGameInfo());
        // Every test needs a logged-in user, since showCustomerServiceCenter starts nothing
        // without a login, as nothingOpensWithoutGameInformationOrLogin checks.
        LoginTest.loginWithGoogle(game, "cs-user");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CsActivity openCs() {
        PangSdk.getInstance().showCustomerServiceCenter(game);
        // getNextStartedActivity takes the start off the game's queue, so each openCs needs its
        // own showCustomerServiceCenter call.
        return Robolectric.buildActivity(CsActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pagesOpenWithTheAppDataAndTheCafeOverTheGame() throws Exception {
        CsActivity cs = openCs();
        // buttons and pages are matched by index: button i must lead to page i, and index 2 is the
        // Q&A page.
        int[] buttons = {R.id.btnNotices, R.id.btnGuide, R.id.btnQna, R.id.btnTerms};
        String[] pages = {"bbs/notice/list.jsp", "bbs/guide/list.jsp", "mypage/myqna/list.jsp", "bbs/operation_rule.jsp"};
        for (int i = 0; i < 4; i++) {
            cs.findViewById(buttons[i]).performClick();
            Intent web = shadowOf(cs).getNextStartedActivity();
            assertEquals(CsWebActivity.class.getName(), web.getComponent().getClassName());
            // Each URL is the page address, then ?appdata= and a Base64 payload, so url[0] is
            // compared with the expected page and url[1] holds the payload.
            String[] url = web.getStringExtra("extra_url").split("\\?appdata=");
            assertEquals("https://example.com/cs/pgp/pgmp_new/webview/" + pages[i], url[0]);
            // The payload is UTF-8 JSON after Base64 decoding and must name the game as example.
            JSONObject appData = new JSONObject(new String(Base64.decode(url[1], Base64.DEFAULT), "UTF-8"));
            assertEquals("example", appData.getString("game"));
            // Only the Q&A page gets the account id.
            assertEquals(i == 2 ? session().getUserId() : null, appData.optString("psky_accountid", null));
        }

        View cafe = cs.findViewById(R.id.btnNaverCafe);
        assertEquals(View.VISIBLE, cafe.getVisibility());
        // The cafe click both finishes the service screen and opens the Glink home; the last Glink
        // log line must be exactly this startHome text.
        cafe.performClick();
        assertTrue(cs.isFinishing());
        assertTrue(Glink.isShowingHome());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Glink");
        assertEquals("startHome 1000001", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void nothingOpensWithoutGameInformationOrLogin() {
        GetGameInformation.Data info = session().getGameInfo();
        // With game information cleared nothing may start; the saved info is put back before the
        // second case, which is logged out but initialized.
        session().setGameInfo(null);
        PangSdk.getInstance().showCustomerServiceCenter(game);
        assertNull(shadowOf(game).getNextStartedActivity());

        session().setGameInfo(info);
        LoginManager.getInstance().logout(game);
        PangSdk.getInstance().showCustomerServiceCenter(game);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void withoutPgmpDataPagesShowUrlErrorAndNoCafeButton() throws Exception {
        JSONObject gameInfo = SdkTestSupport.exampleGameInfo();
        // Without the pgmp block the page URLs cannot be built, and with cafe_id 0 the cafe button
        // is hidden.
        gameInfo.remove("pgmp");
        gameInfo.getJSONObject("naver").put("cafe_id", 0);
        // The server is started with the game info it serves, so it is restarted with the edited
        // copy and the field updated for tearDown.
        server.stop();
        server = SdkTestSupport.startServer(gameInfo);
        // State goes back to STATE_NONE so initSdk loads the edited info, as startSdk does; the
        // session is not cleared, so setUp's login remains.
        PangSdk.getInstance().state = PangSdk.STATE_NONE;
        SdkTestSupport.initSdk(game, gameInfo);

        CsActivity cs = openCs();
        assertEquals(View.GONE, cs.findViewById(R.id.btnNaverCafe).getVisibility());
        cs.findViewById(R.id.btnNotices).performClick();
        // The failure shows as an SDK dialog titled URL Error instead of a CsWebActivity start.
        assertEquals("URL Error", text(cs, R.id.title));
        assertNull(shadowOf(cs).getNextStartedActivity());
    }

    @Test
    public void logoutAndWithdrawAskFirst() throws Exception {
        CsActivity cs = openCs();
        cs.findViewById(R.id.btnLogout).performClick();
        assertEquals(cs.getString(R.string.dialog_logout_ask_msg), text(cs, R.id.message));
        // Only the positive answer logs out: the screen closes, the login ends and the stored
        // login type drops to 0.
        click(cs, R.id.buttonPositive);
        assertTrue(cs.isFinishing());
        assertFalse(LoginManager.getInstance().isLogin());
        assertEquals(0, prefs().getLoginType());

        // The logout ended the login that openCs needs, so the user signs in again before the
        // withdraw case.
        LoginTest.loginWithGoogle(game, "cs-user");
        String account = session().getUserId();
        CsActivity again = openCs();
        again.findViewById(R.id.btnWithdraw).performClick();
        // The withdraw question cannot be dismissed except through its buttons.
        assertFalse(shown(again).isCancelable());
        assertEquals(again.getString(R.string.dialog_withdraw_ask_msg), text(again, R.id.message));
        click(again, R.id.buttonPositive);
        // The withdraw request completes asynchronously, so the test polls until the screen
        // finishes before reading the account state.
        waitFor(again::isFinishing);
        assertEquals("withdraw", server.getAccountState(account));
        assertFalse(LoginManager.getInstance().isLogin());
        assertEquals(0, prefs().getLoginType());
    }

    @Test
    public void webViewAnswersThePage() throws Exception {
        // A CsWebActivity started without the URL extra finishes at once.
        assertTrue(Robolectric.buildActivity(CsWebActivity.class, new Intent()).setup().get().isFinishing());

        CsActivity cs = openCs();
        cs.findViewById(R.id.btnNotices).performClick();
        Intent intent = shadowOf(cs).getNextStartedActivity();
        CsWebActivity web = Robolectric.buildActivity(CsWebActivity.class, intent).setup().get();
        // The web view is the content frame's first child; its shadow records the loaded URL, the
        // chrome client and the JavaScript interfaces.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(intent.getStringExtra("extra_url"), shadow.getLastLoadedUrl());

        // alert, then confirm answered cancel and OK (Robolectric's JsResult records a cancel)
        WebChromeClient chrome = shadow.getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();
        // Each result reports to confirmed on completion; the assertion below expects only alert
        // and yes there, while the cancelled no is checked through its shadow.
        JsResult alert = new JsResult(confirmed::add), no = new JsResult(confirmed::add), yes = new JsResult(confirmed::add);
        // Returning true tells the web view that the client handles the alert itself, here with an
        // SDK dialog showing the message.
        assertTrue(chrome.onJsAlert(view, "u", "Saved", alert));
        assertEquals("Saved", text(web, R.id.message));
        click(web, R.id.buttonPositive);
        for (JsResult result : new JsResult[]{no, yes}) {
            assertTrue(chrome.onJsConfirm(view, "u", "Delete?", result));
            assertEquals("Delete?", text(web, R.id.message));
            // no gets the negative button and yes the positive one.
            click(web, result == no ? R.id.buttonNegative : R.id.buttonPositive);
        }
        assertEquals(List.of(alert, yes), confirmed);
        assertTrue(shadowOf(no).wasCancelled());

        // the file chooser: a picked file, then a cancel
        List<List<Uri>> files = new ArrayList<>();
        // A null array, as the cancelled chooser delivers, is recorded as a null entry.
        ValueCallback<Uri[]> callback = uris -> files.add(uris == null ? null : Arrays.asList(uris));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        for (int code : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Each request starts an ACTION_CHOOSER for result; the result handed back resolves
            // the callback, RESULT_OK with data to [picked] and a cancel to null.
            assertTrue(chrome.onShowFileChooser(view, callback, null));
            Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shadowOf(web).receiveResult(chooser, code, code == Activity.RESULT_OK ? new Intent().setData(picked) : null);
        }
        assertEquals(Arrays.asList(List.of(picked), null), files);

        // The page closes the screen through the JavaScript interface registered as
        // pgmpsdk_bridge; calling webViewClose must finish the web activity.
        Object bridge = shadow.getJavascriptInterface("pgmpsdk_bridge");
        Method close = bridge.getClass().getMethod("webViewClose", String.class);
        // setAccessible lets reflection call the method even when the bridge's class itself is not
        // public.
        close.setAccessible(true);
        close.invoke(bridge, "post-1");
        assertTrue(web.isFinishing());
    }
}
