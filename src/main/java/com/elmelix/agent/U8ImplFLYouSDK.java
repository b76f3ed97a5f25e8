/*
 * Bridges the U8SDK host layer to the PangSdk channel SDK for login, store payment and AdBrixRm
 * analytics. initSDK reads the channel configuration, starts PangSdk, and registers a lifecycle
 * callback and three PayRequestServer callbacks. pay sends order data to PayRequestServer. The
 * first callback then decodes the returned store ids, picks one by package name, starts
 * PurchaseManager.purchase and sends the md5-signed receipt back. The second callback consumes the
 * item and reports purchaseEvent. The first callback writes last_pid, last_AdbrixID and m_newJson,
 * and the later callbacks read them, so one purchase must pass through that order before the next
 * starts, with payState blocking overlapping pay calls.
 */
package com.elmelix.agent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.igaworks.v2.core.AdBrixRm;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.billing.BillingCallback;
import com.dranoto.sdk.billing.ConsumableReceipt;
import com.dranoto.sdk.billing.PurchaseManager;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.fcm.PangSdkMessagingService;
import com.dranoto.sdk.login.LoginManager;
import com.u8.sdk.ActivityCallbackAdapter;
import com.u8.sdk.PayParams;
import com.u8.sdk.SDKParams;
import com.u8.sdk.SDKTools;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.BMUtils;
import com.u8.sdk.verify.PayRequestServer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as a single instance whose fields carry login and purchase data between callbacks for the
 * life of the process.
 */
@SuppressLint("NewApi")
public class U8ImplFLYouSDK {

    private final static String TAG = "U8ImplFLYouSDK";
    /**
     * Created on the first getInstance call and never replaced, so every callback registered in
     * initSDK writes to the same object.
     */
    private static U8ImplFLYouSDK instance;

    /**
     * Moves from StateDefault to StateIniting to StateInited inside initSDK, then to StateLogined
     * after a login result.
     */
    private SDKState state = SDKState.StateDefault;
    /**
     * Declaration order matters because login compares ordinals against StateInited; StateDefault
     * and StateIniting count as not yet initialised.
     */
    enum SDKState{
        StateDefault,
        StateIniting,
        StateInited,
        StateLogin,
        StateLogined,
    }

    /**
     * Finished means idle. pay switches it to QueryRestBeForeCallSDKPAY once a request is
     * accepted, and each PayRequestServer callback resets it to Finished.
     */
    private PayState payState = PayState.Finished;
    /**
     * Finished must stay first, because pay treats any ordinal above Finished as a payment already
     * in progress.
     */
    enum PayState {
        Finished,
        QueryRestBeForeCallSDKPAY,
        SDKPay,
        NoticeServerTansferGood
    }

    /**
     * Activity stored by initSDK and used for toasts, dialogs, purchases, consumption and
     * package-name checks.
     */
    private Activity content;
    /**
     * When false, initSDK switches PangSdk to release mode before calling init.
     */
    public static boolean is_debug = false;
    private String appID;
    private String appKey;
    /**
     * Set by onLoginResult and placed inside extra_data by getRequestParams; before that, string
     * concatenation writes it as the text "null".
     */
    private String uid;
    private String userName;
    private String Channel;
    private boolean isBind = false;
    private final static String ATTENDANCEREMIND = "attendance_remind";
    private String googlePackageName;
    /**
     * Assigned in initSDK, so doSdkGetUserInfoByCP with callType enterServer needs initSDK to have
     * run first.
     */
    public static SharedPreferences preferences;
    private String opid;
    private String onestorePackageName;
    /**
     * Store product id chosen by the first pay callback; the second callback consumes this id, so
     * it always refers to the most recent purchase started.
     */
    private String last_pid = "";
    /**
     * Analytics product id from the decoded out_data, used as the product id in purchaseEvent.
     */
    private String last_AdbrixID = "";
    /**
     * Holds product_name, total_fee and payload from the last successful pay response. If
     * purchaseEvent runs before any response filled it, getString throws and the handler skips the
     * event.
     */
    private JSONObject m_newJson = new JSONObject();

    private U8ImplFLYouSDK() {
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static U8ImplFLYouSDK getInstance(){
        if(instance == null){
            instance = new U8ImplFLYouSDK();
        }
        return instance;
    }

    /**
     * The two package names read here later decide which store product id, user-id suffix and
     * sign-up channel are used.
     */
    private void parseSDKParams(SDKParams params){
        appID = params.getString("AppID");
        appKey = params.getString("AppKey");
        Channel = params.getString("U8_Channel");
        googlePackageName = params.getString("googlePackageName");
        onestorePackageName = params.getString("onestorePackageName");
    }

    public String getAppId(){
        return appID;
    }

    public String getAppKey(){
        return appKey;
    }

    /**
     * Parses the parameters first, so appID, appKey, Channel and the package names are set before
     * initialisation and later payment code read them.
     */
    public void initSDK(Activity content, SDKParams params) {

        parseSDKParams(params);
        initSDK(content);
    }

    /**
     * Returns early only while state is StateIniting. Because this method sets StateInited before
     * it returns, a second call after it finishes registers all callbacks again.
     */
    public void initSDK(Activity content) {

        if (state == SDKState.StateIniting)
            return;

        this.content = content;
        // Marked before any SDK call, so a nested call during initialisation hits the guard above.
        state = SDKState.StateIniting;
        preferences = content.getSharedPreferences(ATTENDANCEREMIND,
                Context.MODE_PRIVATE);

        Log.d("App info", "appid is " + appID);

        // Release mode has to be chosen before PangSdk init runs.
        if (!is_debug)
            PangSdk.setReleaseMode();
        // Both listener branches only log; an init error does not change state, which still
        // becomes StateInited below.
        PangSdk.getInstance().init(this.content, new PangSdk.PangSdkInitializeListener () {
            @Override
            public void onCompleted () {
                Log.d(TAG, "SDK init completed.");
            }

            @Override
            public void onError (int code, String message) {
                Log.d(TAG, "Init Error [code=" + code + ", message=" + message + "]");
            }
        });

        // Forwards host activity lifecycle events; apart from logging, only onNewIntent acts, by
        // passing the intent to PangSdkMessagingService.
        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter(){
            @Override
            public void onResume() {
                super.onResume();
                Log.i("U8ImplDouYouSDK","onResume");
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.i("U8ImplDouYouSDK","onStop");
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.i("U8ImplDouYouSDK","onPause");
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                Log.i("U8ImplDouYouSDK","onDestroy");
            }


            @Override
            public void onActivityResult(int requestCode, int resultCode,Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                Log.i("U8ImplDouYouSDK","onActivityResult");
            }

            @Override
            public void onNewIntent(Intent newIntent){
                super.onNewIntent(newIntent);
                Log.i("U8ImplDouYouSDK","onNewIntent");
                PangSdkMessagingService.getExtraPayload(newIntent);
            }

            @Override
            public void onRestart(){
                super.onRestart();
                Log.i("U8ImplDouYouSDK","onRestart");
            }

            @Override
            public void onBackPressed(){
                super.onBackPressed();
                Log.i("U8ImplDouYouSDK","onBackPressed");
            }

            @Override
            public void onStart(){
                super.onStart();
                Log.i("U8ImplDouYouSDK","onStart");
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig){
                super.onConfigurationChanged(newConfig);
                Log.i("U8ImplDouYouSDK","onConfigurationChanged");
            }
        });

        // PayRequestServer gets the activity before any callbacks are registered on it.
        PayRequestServer.getInstance().init(content);
        // Handles a server reply carrying status, msg, order fields and base64 out_data, which is
        // the reply to the request built by pay and getRequestParams. On success it starts the
        // store purchase.
        PayRequestServer.getInstance().setRequsetServerCallBack(new PayRequestServer.PayRequestServerCallBack() {

            @Override
            public void onCallBack(String errorCode, String errorMsg, String respond) {

                Log.e("PayRequestSellBack", "------"+errorCode+" --- "+errorMsg+" --- "+respond+errorCode.getClass().toString());
                // Any error code other than the success value skips parsing and shows a toast.
                if (errorCode == "0") {
                    try {
                        Log.e("=======================", "--------------"+respond);
                        JSONObject responJson = new JSONObject(respond);
                        // getInt throws when status is missing, and that lands in the
                        // JSONException handler below.
                        int status = responJson.getInt("status");
                        String msg = responJson.getString("msg");
                        // A non-zero status stops before purchasing; payState is still reset at
                        // the end, so the user can tap the item again.
                        if (status != 0) {
                            Log.i("PayRServerCallBack", "服务器扣款异常,可再次点击购买项重试:" + status + msg);
                            Toast.makeText(content, "服务器扣款异常,可再次点击购买项重试", Toast.LENGTH_LONG).show();
                        } else {
                            String appid = U8ImplFLYouSDK.this.getAppId();
                            String product_name = responJson.optString("product_name");

                            String total_fee = responJson.optString("total_fee");
                            String payload = responJson.optString("order_id");
                            String submit_time = responJson.optString("submit_time");
                            String pakcagename = content.getPackageName();
                            String serverkey = U8ImplFLYouSDK.this.getAppKey();

                            String out_data = responJson.optString("out_data");

                            // Saved for purchaseEvent, which runs only after the item is consumed
                            // in a later callback.
                            m_newJson.put("product_name",product_name);
                            m_newJson.put("total_fee",total_fee);
                            m_newJson.put("payload",payload);

                            // out_data comes back base64-encoded and decodes to the same GoogleId,
                            // OnestoreID, AdbrixID and serverName object that getRequestParams
                            // built.
                            byte[] data = Base64.decode(out_data.getBytes(), Base64.DEFAULT);
                            String JsonString = new String(data);

                            JSONObject jsonInfo = new JSONObject(JsonString);

                            String GoogleId = jsonInfo.optString("GoogleId");
                            String OnestoreID = jsonInfo.optString("OnestoreID");
                            String AdbrixID = jsonInfo.optString("AdbrixID");
                            last_AdbrixID = AdbrixID;
                            String serverName = jsonInfo.optString("serverName");

                            // Picks the store id by the running package. For example, a package
                            // equal to onestorePackageName uses OnestoreID, while
                            // googlePackageName or any other package uses GoogleId.
                            if(pakcagename.equals(googlePackageName))
                                last_pid = GoogleId;
                            else if(pakcagename.equals(onestorePackageName))
                                last_pid = OnestoreID;
                            else
                                last_pid = GoogleId;

                            Log.i("purchaseLast11", "data1:" + pakcagename + googlePackageName + onestorePackageName);
                            Log.i("purchaseLast", "data:" + last_pid + OnestoreID + GoogleId + serverName);
                            Log.i("purchaseLast22", "data11:" + last_pid);
                            Log.i("purchaseLast33", "data33:" + JsonString);

                            // The server order_id is passed as the purchase payload, which links
                            // the store receipt to the server order.
                            PurchaseManager.getInstance().purchase(content, last_pid, payload, serverName,
                                    new BillingCallback<BillingCallback.PurchaseResult>() {
                                        @Override
                                        public void onResult(BillingCallback.PurchaseResult result) {
                                            if (result.isSuccess()) {

                                                Log.d(TAG, "Purchase success.");

                                                // The purchase result is JSON with key and data
                                                // fields, and both are forwarded for server
                                                // verification.
                                                String param = result.getPurchaseResult();

                                                try {
                                                    JSONObject jsonObject = new JSONObject(param);

                                                    Log.d(TAG, "Purchasesuccessaaaaaa." + param);

                                                    String key = jsonObject.getString("key");
                                                    String data = jsonObject.getString("data");
                                                    // The signature is the md5 of appid, key, data,
                                                    // package name and appKey joined with no separators,
                                                    // so both sides must concatenate in this exact
                                                    // order.
                                                    String sign = BMUtils.md5(appid + key + data + pakcagename + serverkey);


                                                    // Sends the signed receipt through
                                                    // requsetServerPayInfo2.
                                                    verifyReceipt(appid, key, data, pakcagename, sign);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Log.d(TAG, "Purchase fail.");
                                            }
                                        }
                                    });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("PayRverCallBack", "服务器返回222222数据异常:" + e.getMessage());
                        Toast.makeText(content, "服务器返回222222数据异常", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Log.i("PaServerCallBack", "服务器返回数据异常:" + errorCode + errorMsg );
                    Toast.makeText(content, "请求sdk服务器异常", Toast.LENGTH_LONG).show();
                }
                // Reached on every path, including errors. It runs right after purchase is
                // started, not when the purchase finishes, so pay accepts a new request while the
                // store purchase is still open.
                payState = PayState.Finished;
            }
        });

        // Set synchronously, whatever PangSdk init later reports through its listener.
        state = SDKState.StateInited;



        // Handles a reply carrying orderid. The product id comes from last_pid rather than the
        // reply, so this relies on the first callback having run for the same purchase.
        PayRequestServer.getInstance().setRequsetServerCallBack2(new PayRequestServer.PayRequestServerCallBack2() {

            @Override
            public void onCallBack(String errorCode, String errorMsg, String respond) {

                Log.e("PayRequesCallBack2", "------"+errorCode+" --- "+errorMsg+" --- "+respond+errorCode.getClass().toString());
                if (errorCode == "0") {
                    try {
                        Log.e("=======================", "--------------"+respond);

                        JSONObject responJson = new JSONObject(respond);


                        String orderid = responJson.optString("orderid");
                        String productID = last_pid;
                        Log.d("pay_Query","111 productID="+productID+" orderid="+orderid);
                        // Consumption marks the item as used in the store; analytics are reported
                        // only when consumption succeeds.
                        consumeOneStore(productID,orderid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("PayReerverCallBack", "服务器返回222222数据异常:" + e.getMessage());
                        Toast.makeText(content, "服务器返回222222数据异常", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Log.i("PayReqverCallBack", "服务器返回数据异常:" + errorCode + errorMsg );
                    Toast.makeText(content, "请求sdk服务器异常", Toast.LENGTH_LONG).show();
                }
                payState = PayState.Finished;
            }
        });


        // Handles the reply for receipts found by payQuery. Here both orderid and productid come
        // from the reply, so it does not depend on last_pid from an earlier purchase.
        PayRequestServer.getInstance().setRequsetServerCallBack_Query(new PayRequestServer.PayRequestServerCallBack() {

            @Override
            public void onCallBack(String errorCode, String errorMsg, String respond) {

                Log.e("PayRequesCallBack2", "------"+errorCode+" --- "+errorMsg+" --- "+respond+errorCode.getClass().toString());
                if (errorCode == "0") {
                    try {
                        Log.e("=======================", "--------------"+respond);

                        JSONObject responJson = new JSONObject(respond);


                        String orderid = responJson.optString("orderid");
                        String productID = responJson.optString("productid");
                        Log.d("pay_Query","222  productID="+productID+" orderid="+orderid);
                        consumeOneStore(productID,orderid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("PayReerverCallBack", "服务器返回222222数据异常:" + e.getMessage());
                        Toast.makeText(content, "服务器返回222222数据异常", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Log.i("PayReqverCallBack", "服务器返回数据异常:" + errorCode + errorMsg );
                    Toast.makeText(content, "请求sdk服务器异常", Toast.LENGTH_LONG).show();
                }
                payState = PayState.Finished;
            }
        });
    }

    /**
     * Builds a receipt from the product id and order id and consumes it. A failure shows a dialog,
     * and success triggers purchaseEvent, which reads m_newJson from the last pay response.
     */
    private void consumeOneStore(String productId, String orderId) {
        ConsumableReceipt receipt = new ConsumableReceipt(productId, orderId);
        PurchaseManager.getInstance().consume(content, receipt, new BillingCallback<BillingCallback.ConsumeResult>() {
            @Override
            public void onResult (BillingCallback.ConsumeResult result) {
                Log.d(TAG, "consumable finish");
                if (result.isFailed()) {
                    Log.d(TAG, "consumable finish: " + result.getResponse() + ", " + result.getMessage());
                    PangSdkDialog.showMessageDialog(content, "Consume fail", "Purchase and verify success but consume fail", null, null,null);
                } else {
                    purchaseEvent();
                }
            }
        });
    }

    /**
     * Before StateInited, this only starts initialisation and returns without logging in, so the
     * caller must call login again. While StateIniting, the initSDK call returns at once.
     */
    public void login(Activity content) {
        if (state.ordinal() < SDKState.StateInited.ordinal()) {
            Log.d(TAG,"< return");
            initSDK(content);
            return;
        }

        SDKTools.isNetworkAvailable(this.content);

        LoginManager.getInstance().isLogin();

        // The state callback is registered before login starts, so the token of this login reaches
        // onLoginResult_CP.
        LoginManager.getInstance().setLoginStateCallback(new LoginManager.LoginStateCallback() {

            @Override
            public void onLogin (String token) {
                Log.d(TAG, "onSuccess login");
                onLoginResult_CP(token);
            }

            @Override
            public void onLogout () {
                Log.d(TAG, "logout");
                U8SDK.getInstance().onLogout();
                // On logout, U8SDK is notified and the PangSdk view opened for enterServer is
                // closed.
                PangSdk.getInstance().hideNaverCafe(U8ImplFLYouSDK.this.content);
            }

            @Override public void onError (int code, String message) {
                Log.d(TAG, "onError" + message);
            }
        });

        // Offers the three providers at once by OR-ing their flags into one bitmask.
        LoginManager.getInstance().login(this.content, LoginManager.GOOGLE | LoginManager.FACE_BOOK | LoginManager.NAVER);
    }

    /**
     * Passes the signed purchase receipt straight to requsetServerPayInfo2; payState appears only
     * in the log.
     */
    private void verifyReceipt(String appid, String key, String data, String packagename, String sign) {

        Log.d("QueryRestMoneyTask","requsetServerInBackGround "+payState.toString()+"2222 requsetServerInBackGround");
        {
            PayRequestServer.getInstance().requsetServerPayInfo2(appid, key, data, packagename, sign);
        }
    }




    /**
     * Same as verifyReceipt, but sends to requsetServerPayInfo_Query for receipts found by
     * payQuery.
     */
    private void verifyReceipt_Query(String appid, String key, String data, String packagename, String sign) {
        Log.d("QueryRestMoneyTask","requsetServerInBackGround "+payState.toString()+"2222 requsetServerInBackGround");
        {
            PayRequestServer.getInstance().requsetServerPayInfo_Query(appid, key, data, packagename, sign);
        }
    }


    /**
     * Wraps the channel token with channel id, package name and appid. A JSONException is only
     * logged, so a partly filled object is still sent. For token "abc" the onResult text is
     * "sid=;token=" followed by the JSON with token "abc", so sid stays empty.
     */
    public void onLoginResult_CP(String token) {
        Log.d("onLoginResult_CP","The sdk login result is received");
        JSONObject newJson = new JSONObject();
        try {
            newJson.put("u8sdk_channel_id", Channel);
            newJson.put("packagename",content.getPackageName());
            newJson.put("appid",appID);
            newJson.put("token",token);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Login counts as complete before U8SDK is notified.
        getInstance().setState(SDKState.StateLogined);
        U8SDK.getInstance().onResult(4,"sid=" + ";token=" + newJson.toString());
        U8SDK.getInstance().onLoginResult(BMUtils.JsonObjectToString(newJson));
    }

    private void showFloatView() {
    }

    private void hideFloatView() {
    }

    /**
     * Notifies U8SDK first, then logs out of LoginManager and clears the AdBrixRm user id.
     */
    public void logout() {
        U8SDK.getInstance().onLogout();

        LoginManager.getInstance().logout(content);
        AdBrixRm.login("");

    }

    /**
     * The exit dialog drives shutdown: onFinish reports game finish, closes the activity and ends
     * the process with System.exit, so its return value is never used.
     */
    public void exit() {
        PangSdk.getInstance().showGameFinishDialog(content, new PangSdk.OnGameFinishDialogListener() {
            @Override
            public boolean onFinish () {
                PangSdk.getInstance().gameFinish(content);
                content.finish();
                System.exit(0);
                return false;
            }
        });
    }

    /**
     * Rejects a call while payState is not Finished, with a toast, and silently ignores a price of
     * zero or less. payState becomes busy only if PayRequestServer accepts the request; otherwise
     * it stays Finished.
     */
    public void pay(Activity content, PayParams params) {
        if (payState.ordinal() > PayState.Finished.ordinal()) {
            Log.i("U8ImplDouYouSDK pay", "正在支付");
            Toast.makeText(this.content, "正在支付", Toast.LENGTH_LONG).show();
            return;
        }

        if(params.getPrice()<=0){
            return;
        }

        PayRequestServer.RequestServerParams params1 = new PayRequestServer.RequestServerParams();
        try {
            // If building the JSON fails, the exception is only logged and the request goes out
            // with whatever fields were filled.
            getRequestParams(params,params1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("RequestServerParams", params1.data + "--" + params1.out_data + "--" + params1.type);

        Log.d("QueryRestMoneyTask","requsetServerInBackGround "+payState.toString()+"2222 requsetServerInBackGround");
        {
            if (PayRequestServer.getInstance().requsetServerPayInfo(params1.data, params1.out_data, params1.type)) {
                payState = PayState.QueryRestBeForeCallSDKPAY;
            }
        }
    }

    /**
     * Asks PurchaseManager for unconsumed purchases and signs the result the same way as a fresh
     * purchase. A null result ends quietly. The query runs on the stored activity, while the
     * package name comes from the activity argument.
     */
    public void payQuery(Activity content){
        Log.d(TAG, "payQuery start " + this.content);
        PurchaseManager.getInstance().queryConsumable(this.content, new BillingCallback<BillingCallback.QueryResult>() {
            @Override
            public void onResult(BillingCallback.QueryResult result) {
                Log.d(TAG, "payQuery onResult=" + result );
                if (result.isSuccess()) {
                    Log.d(TAG, "payQuery success.");

                    String param = result.getQueryResult();
                    Log.d(TAG, "payQuery QueryResult"+param );
                    if(param == null){
                        return;
                    }
                    String appid = U8ImplFLYouSDK.this.getAppId();
                    String pakcagename = content.getPackageName();
                    String serverkey = U8ImplFLYouSDK.this.getAppKey();

                    try {
                        JSONObject jsonObject = new JSONObject(param);

                        Log.d(TAG, "payQuery urchasesuccessaaaaaa." + param);

                        String key = jsonObject.getString("key");
                        String data = jsonObject.getString("data");
                        String sign = BMUtils.md5(appid + key + data + pakcagename + serverkey);


                        verifyReceipt_Query(appid, key, data, pakcagename, sign);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "payQuery  fail.");
                }
            }
        });
    }



    /**
     * Builds the order request. data holds appid, product and server, with extra_data as
     * gameId|uid|roleId|roleName; for example, 7, u1, r9 and Kim give 7|u1|r9|Kim. out_data holds
     * the store ids that the first pay callback gets back base64-encoded, and type is the channel.
     */
    public void getRequestParams(PayParams params, PayRequestServer.RequestServerParams ret) throws JSONException {

        String appId = this.appID;
        JSONObject json = new JSONObject();
        json.put("appid", appId);
        String extraData = params.gameId+"|"+this.uid+"|"+params.getRoleId()+"|"+params.getRoleName();
        json.put("extra_data", extraData);
        json.put("product_id", params.getProductId());
        json.put("serverid", params.getServerId());


        JSONObject json2 = new JSONObject();
        json2.put("GoogleId", params.getGoogleId());
        json2.put("OnestoreID", params.getOnestoreID());
        json2.put("AdbrixID", params.getAdbrixID());
        json2.put("serverName", params.getServerName());

        ret.data = json.toString();
        ret.out_data = json2.toString();
        ret.type = Channel;

        Log.e("pay send info","getRequestParams-"+json.toString()+" "+json2.toString()+" "+Channel+"params :"+params);
    }

    /**
     * Used by both login paths to record StateLogined.
     */
    public void setState(SDKState state){
        this.state = state;
    }

    public SDKState getState(){
        return this.state;
    }

    /**
     * Lets outside code clear or set the payment guard that pay checks.
     */
    public void setPayState(PayState state){
        this.payState = state;
    }

    public PayState getPayState(){
        return this.payState;
    }

    /**
     * Stores uid for later order requests. If uid or token is null, it returns without changing
     * state. Otherwise it sends channel, uid, appKey, appid, token and sign from U8SDK values, and
     * a JSONException is only logged before sending.
     */
    public void onLoginResult(String uid, String token, String sign, String loginTime) {
        Log.d("U8ImplDouYouSDK", "uid is " + uid + " loginTime is "+loginTime);
        this.uid = uid;

        JSONObject json = new JSONObject();
        if(uid != null && token!=null){
            try {
                json.put("u8sdk_channel_id", U8SDK.getInstance().getCurrChannel());
                json.put("uid", uid);
                json.put("appKey", U8SDK.getInstance().getAppKey());
                json.put("appid", U8SDK.getInstance().getAppID());
                json.put("token", token);

                json.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            return;
        }

        getInstance().setState(SDKState.StateLogined);
        U8SDK.getInstance().onLoginResult(json.toString());
    }

    /**
     * Reports one purchase to AdBrixRm from the stored pay response. total_fee is parsed as a
     * double, so "3300" becomes price 3300.0. Quantity is 1, currency is KRW, discount is fixed at
     * 1000.00 and the category is ChargeGold.
     */
    public void purchaseEvent() {
        Log.d("U8ImplDouYouSDK","purchaseEvent");

        try {
            String product_name = m_newJson.getString("product_name");
            String total_fee = m_newJson.getString("total_fee");
            String payload = m_newJson.getString("payload");
            double price = Double.valueOf(total_fee);

            AdBrixRm.CommerceProductModel productModel = new AdBrixRm.CommerceProductModel()
                    .setProductID(last_AdbrixID)
                    .setProductName(product_name)
                    .setPrice(price)
                    .setQuantity(1)
                    .setDiscount(1000.00)
                    .setCurrency(AdBrixRm.Currency.KR_KRW)
                    .setCategory(new AdBrixRm.CommerceCategoriesModel()
                            .setCategory("ChargeGold"));


            ArrayList<AdBrixRm.CommerceProductModel> productModelArrayList = new ArrayList<>();
            productModelArrayList.add(productModel);

            // The stored order id is used as the analytics order id, which ties the event to the
            // server order.
            AdBrixRm.Common.purchase(
                    payload,
                    productModelArrayList,
                    0,
                    0,
                    AdBrixRm.CommercePaymentMethod.MobilePayment);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches game events by callType, ignoring case. An unknown callType does nothing, and
     * malformed JSON is caught and only logged.
     */
    public void doSdkGetUserInfoByCP(String roleInfo) {
        Log.d("U8ImplDouYouSDK","doSdkGetUserInfoByCP");

        try {
            JSONObject userInfo = new JSONObject(roleInfo);
            String serviceID = userInfo.optString("zoneid");
            String serverName = userInfo.optString("zonename");
            String roleName = userInfo.optString("rolename");
            String roleID = userInfo.optString("roleid");
            String gameCurrency = userInfo.optString("balance");
            String vipLevel = userInfo.optString("vip");
            String gameRoleLevel = userInfo.optString("rolelevel");
            String partyName = userInfo.optString("partyName");
            String roleCreateTime = userInfo.optString("roleCreateTime");


            String UserID = userInfo.optString("UserID");
            String typeInfo = userInfo.optString("callType");
            // createRole reports a character creation, enters the PangSdk channel named by
            // zonename and sends the role name for that zone.
            if(typeInfo.equalsIgnoreCase("createRole")){
                AdBrixRm.GameProperties.CharacterCreated createUserInfo = new AdBrixRm.GameProperties.CharacterCreated();
                AdBrixRm.Game.characterCreated(createUserInfo);
                PangSdk.getInstance().enterChannel(serverName);
                PangSdk.getInstance().notifyChangedCharacterName(serverName, roleName);
            }
            else if(typeInfo.equalsIgnoreCase("enterServer"))
            {
                PangSdk.getInstance().enterChannel(serverName);
                PangSdk.getInstance().showNaverCafe(content);

                // Builds the analytics user id as UserID, appKey and a store suffix. For example,
                // UserID 100 and appKey k1 on the onestore package give 100k1ONESTORE, while any
                // other package ends in GOOGLE.
                String my_user_id = "";
                if(content.getPackageName().equals(googlePackageName))
                {
                    my_user_id = UserID+appKey+"GOOGLE";
                }
                else if(content.getPackageName().equals(onestorePackageName))
                {
                    my_user_id = UserID+appKey+"ONESTORE";
                }
                else
                {
                    my_user_id = UserID+appKey+"GOOGLE";
                }

                AdBrixRm.login(my_user_id);
                SharedPreferences.Editor editor = preferences.edit();
                // The default value differs from the marker written below, so a missing entry
                // counts as not yet signed up.
                String name = preferences.getString("name","name");
                Log.d("enterServeraaaa:",name);
                if(name.equals("sssss")){
                    Log.d("enterServeraaaa:","aaaaaaaaaaaaaaaaaaaaa");
                }else {
                    Log.d("enterServeraaaa:","bbbbbbbbbbbbbbbbbbbbbbbb");
                    // The sign-up properties use UserID as the key and the built user id as the
                    // value.
                    AdBrixRm.CommonProperties.SignUp signupUserInfo = new AdBrixRm.CommonProperties.SignUp().setProperties(new JSONObject().put(UserID, my_user_id));

                    if(content.getPackageName().equals(googlePackageName))
                    {
                        AdBrixRm.Common.signUp(AdBrixRm.CommonSignUpChannel.Google,signupUserInfo);
                    }
                    else if(content.getPackageName().equals(onestorePackageName))
                    {
                        AdBrixRm.Common.signUp(AdBrixRm.CommonSignUpChannel.UserId,signupUserInfo);
                    }
                    else
                    {
                        AdBrixRm.Common.signUp(AdBrixRm.CommonSignUpChannel.Google,signupUserInfo);
                    }
                    // sign-up is reported only once per install
                    editor.putString("name","sssss");
                    // commit writes synchronously, so the marker is stored before the next
                    // enterServer reads it.
                    editor.commit();

                }

            }else if(typeInfo.equalsIgnoreCase("exitServer"))
            {
                // exitServer leaves the PangSdk channel entered by createRole or enterServer.
                PangSdk.getInstance().leaveChannel();
            }
            else if(typeInfo.equalsIgnoreCase("kehu"))
            {
                Log.d("kehu:::::","wwwwwwwwwww");

                // This callType opens the PangSdk customer service screen on the stored activity.
                PangSdk.getInstance().showCustomerServiceCenter(content);
            }
            else if(typeInfo.equalsIgnoreCase("levelUp"))
            {
                Log.d("SDKLevelUp", "level="+gameRoleLevel);
                // The level arrives as a string and is parsed as an integer before any check.
                int lv = Integer.valueOf(gameRoleLevel);
                String nowLv = "level_"+lv;
                // An analytics event fires at level 1 and at every multiple of 5; for example, 10
                // sends level_10 and 7 sends none. notifyLevelUp runs in both cases.
                if(lv == 1 || lv%5 == 0)
                {
                    Log.d("SDKLevelUp", nowLv);
                    AdBrixRm.event(nowLv);
                }
                Log.d("SDKLevelUp", "notifyLevelUp");
                PangSdk.getInstance().notifyLevelUp(lv);
            }
            else if(typeInfo.equalsIgnoreCase("closeNight")){
                // closeNight and openNight differ only in the second push flag, false here and
                // true below; both listeners ignore the outcome.
                PangSdk.getInstance().updatePushFlags(true, false, new PangSdk.OnUpdatePushFlagListener() {
                    @Override public void onSuccess () {
                    }

                    @Override public void onError (int code, String message) {
                    }
                });
            }
            else if(typeInfo.equalsIgnoreCase("openNight")){
                PangSdk.getInstance().updatePushFlags(true, true, new PangSdk.OnUpdatePushFlagListener() {
                    @Override public void onSuccess () {
                    }

                    @Override public void onError (int code, String message) {
                    }
                });
            }
            else if(typeInfo.equalsIgnoreCase("payQuery")){
                // Lets the game trigger recovery of unconsumed purchases through payQuery.
                payQuery(content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored isBind field; the activity argument is not used.
     */
    public boolean isBindIdCard(Activity context) {
        return isBind;
    }
}
