/*
 * Sends payment order and query requests to a server on background threads and hands the raw
 * response to registered callbacks. Callers get the singleton, call init with an Activity for the
 * progress bar, register the callback for the request kind, then start a request. Each request
 * shows the SDK progress bar and runs an AsyncTask that Base64-encodes its parameters into an HTTP
 * GET. On the UI thread the task then removes the bar and reports code "0" with the body, or "1"
 * when the response is null. Callbacks sit in static fields shared by all requests of the same
 * kind.
 */
package com.u8.sdk.verify;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.Base64;
import com.u8.sdk.utils.U8HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayRequestServer {
    private static PayRequestServer s_instance;

    public static final String url_sdkServerGetPayInfo_zhifubao =
            "";

    /**
     * Receives order results when no per-request callback is given; it must be set before the task
     * finishes, because onPostExecute calls it without a null check.
     */
    private static PayRequestServerCallBack m_callback = null;

    /**
     * Receives results of requsetServerPayInfo2 and must be set before that request completes.
     */
    private static PayRequestServerCallBack2 m_callback2 = null;

    /**
     * Receives results of requsetServerPayInfo_Query and must be set before that request
     * completes.
     */
    private static PayRequestServerCallBack m_callback_query = null;

    /**
     * Set to true when an order JSON carries SanBox "1"; nothing in this class sets it back to
     * false.
     */
    public static boolean s_isSanBox = false;

    public static class RequestServerParams{
        public String data;
        public String out_data;
        public String type;
    }

    /**
     * Activity passed to loadProgressBar; set by init and replaced by
     * requsetServerPayInfoWithCallBack.
     */
    private Activity m_context;

    public static PayRequestServer getInstance()
    {
        if(s_instance == null)
        {
            s_instance = new PayRequestServer();
        }

        return s_instance;
    }

    public void init(Activity context)
    {
        m_context = context;
    }

    public void setRequsetServerCallBack(PayRequestServerCallBack callback)
    {
        m_callback = callback;
    }

    public void setRequsetServerCallBack2(PayRequestServerCallBack2 callback)
    {
        m_callback2 = callback;
    }

    public void setRequsetServerCallBack_Query(PayRequestServerCallBack callback)
    {
        m_callback_query = callback;
    }

    public interface PayRequestServerCallBack {
        public void onCallBack(String code, String message, String data);
    }

    public interface PayRequestServerCallBack2 {
        public void onCallBack(String code, String message, String data);
    }

    public static boolean is_debug = false;

    /**
     * Returns false, without sending a request or showing the bar, if JsonPayInfo is not a JSON
     * object; otherwise returns true right after starting the task, and the reply arrives later
     * through m_callback.
     */
    public boolean requsetServerPayInfo(String JsonPayInfo, String data2, String channelType)
    {
        Log.d("requsetServerd", JsonPayInfo + " " + data2 + " " + channelType);

        Map<String, String> m_mapParam = new HashMap<String, String>();
        //from order info
        String str_isSanBox = "";
        try
        {
            JSONObject json  = new JSONObject(JsonPayInfo);
            str_isSanBox = json.optString("SanBox");
            // The value is trimmed and compared ignoring case, so " 1 " sets the flag; a missing
            // key gives "" from optString and leaves the flag as it was.
            if (str_isSanBox != null && str_isSanBox.trim().equalsIgnoreCase("1"))
            {
                s_isSanBox = true;
            }
        }
        catch(Exception e)
        {
            return false;
        }

        Log.d("s_isSanBox", s_isSanBox + "");

        String url = U8SDK.getInstance().getSDKParams().getString("PAY_Order_URL");

        Log.d("PayRequestServer", "payOrderUrl = " + url);

        // The bar is shown before the task starts, and the task's onPostExecute removes it once
        // the request ends.
        U8SDK.getInstance().loadProgressBar(m_context);

        RequestOrderTask queryTask = new RequestOrderTask();
        // RequestOrderTask reads its arguments by position, so the order url, order JSON, data2,
        // channelType must hold; data2 is sent as out_data.
        queryTask.execute(url, JsonPayInfo, data2, channelType);
        return true;
    }


    /**
     * Unlike the order path, nothing is parsed here, the call always returns true, and the result
     * goes to m_callback2.
     */
    public boolean requsetServerPayInfo2(String appid, String key, String data, String packagename, String sign)
    {
        Log.d("requsetaGround2", appid + " " + data + " " + packagename);

        Log.d("s_isSanBox", s_isSanBox + "");
        // The host comes from the u8.pay.host system property, or the built-in default when it is
        // unset, with /sdk_order appended.
        String url = System.getProperty("u8.pay.host", "https://pay-platform.example") + "/sdk_order";
        Log.d("PayRequestServer", "payOrderUrl = " + url);

        U8SDK.getInstance().loadProgressBar(m_context);

        RequestOrderTask2 queryTask = new RequestOrderTask2();
        // The argument order must match the positional reads in RequestOrderTask2.doInBackground.
        queryTask.execute(url, appid, key, data, packagename, sign);
        return true;
    }

    /**
     * Works like requsetServerPayInfo2 but calls /sdk_query and reports through m_callback_query.
     */
    public boolean requsetServerPayInfo_Query(String appid, String key, String data, String packagename, String sign)
    {
        Log.d("requsetServer_Query", appid + " " + data + " " + packagename);

        Log.d("s_isSanBox", s_isSanBox + "");
        String url = System.getProperty("u8.pay.host", "https://pay-platform.example") + "/sdk_query";
        Log.d("PayRequestServer", "payOrderUrl = " + url);

        U8SDK.getInstance().loadProgressBar(m_context);

        RequestOrderTask_Query queryTask = new RequestOrderTask_Query();
        queryTask.execute(url, appid, key, data, packagename, sign);
        return true;
    }


    class RequestOrderTask_Query extends AsyncTask<Object, Void, String>
    {

        @Override
        protected String doInBackground(Object... args) {
            String url = (String) args[0];
            String appid = (String) args[1];
            String key = (String) args[2];
            String data = (String) args[3];
            String packagename = (String) args[4];
            String sign = (String) args[5];

            Log.d("RequestOrderTask2:", "url:" + url + ",appid:" + appid + "," +"data" +data + "," +
                    "packagename" +  packagename);

            Map<String, String> mapParam = new HashMap<String, String>();
            // appid, key, data and packagename are Base64-encoded from their default-charset bytes
            // while sign is sent as is; a null value among the first four throws in getBytes on
            // the background thread.
            mapParam.put("appid", Base64.encode(appid.getBytes()));
            mapParam.put("key", Base64.encode(key.getBytes()));
            mapParam.put("data", Base64.encode(data.getBytes()));
            mapParam.put("packagename", Base64.encode(packagename.getBytes()));
            mapParam.put("sign", sign);

            String respond = U8HttpUtils.httpGet(url, mapParam);

            return respond;
        }
        /**
         * Runs on the UI thread after doInBackground; a null response is treated as a failed
         * request.
         */
        protected void onPostExecute(String respond){
            Log.d("RequestOrderTask222", "onPostExecute json:" + respond);

            U8SDK.getInstance().removeProgressBar();

            if (respond == null)
            {
                // Failure code "1" carries a message saying the SDK server could not be reached,
                // plus null data; success sends code "0", an empty message and the raw body.
                m_callback_query.onCallBack("1", "请求不到sdk服务器", respond);
            }
            else
            {
                m_callback_query.onCallBack("0", "", respond);
            }

        }
    }

    /**
     * Sends the same parameters as the query task and differs only in reporting through
     * m_callback2.
     */
    class RequestOrderTask2 extends AsyncTask<Object, Void, String>
    {

        @Override
        protected String doInBackground(Object... args) {
            String url = (String) args[0];
            String appid = (String) args[1];
            String key = (String) args[2];
            String data = (String) args[3];
            String packagename = (String) args[4];
            String sign = (String) args[5];

            Log.d("RequestOrderTask2:", "url:" + url + ",appid:" + appid + "," +"data" +data + "," +
                    "packagename" +  packagename);

            Map<String, String> mapParam = new HashMap<String, String>();
            mapParam.put("appid", Base64.encode(appid.getBytes()));
            mapParam.put("key", Base64.encode(key.getBytes()));
            mapParam.put("data", Base64.encode(data.getBytes()));
            mapParam.put("packagename", Base64.encode(packagename.getBytes()));
            mapParam.put("sign", sign);

            String respond = U8HttpUtils.httpGet(url, mapParam);

            return respond;
        }
        protected void onPostExecute(String respond){
            Log.d("RequestOrderTask222", "onPostExecute json:" + respond);

            U8SDK.getInstance().removeProgressBar();

            if (respond == null)
            {
                m_callback2.onCallBack("1", "请求不到sdk服务器", respond);
            }
            else
            {
                m_callback2.onCallBack("0", "", respond);
            }

        }
    }

    class RequestOrderTask extends AsyncTask<Object, Void, String>
    {

        /**
         * Set in doInBackground and read in onPostExecute; each request creates a new task, so the
         * callback never carries over between requests.
         */
        private PayRequestServerCallBack m_innerCallback = null;

        @Override
        protected String doInBackground(Object... args) {

            String url = (String) args[0];
            String data = (String) args[1];
            String out_data = (String) args[2];
            String channelType = (String) args[3];
            // requsetServerPayInfo passes four arguments and requsetServerPayInfoWithCallBack
            // five; a null fifth argument leaves the field null, so the static m_callback is used.
            if(args.length > 4)
            {
                if(args[4] != null)
                {
                    m_innerCallback = (PayRequestServerCallBack)args[4];
                }
            }

            Map<String, String> mapParam = new HashMap<String, String>();
            // data and out_data are Base64-encoded, while the channel type is sent as plain text.
            mapParam.put("data", Base64.encode(data.getBytes()));
            mapParam.put("out_data", Base64.encode(out_data.getBytes()));
            mapParam.put("type", channelType);

            String respond = U8HttpUtils.httpGet(url, mapParam);
            return respond;
        }
        protected void onPostExecute(String respond){
            Log.d("RequestOrderTask", "onPostExecute json" + respond);

            U8SDK.getInstance().removeProgressBar();

            // A per-request callback takes priority over the shared static one.
            if(m_innerCallback != null)
            {
                if (respond == null)
                {
                    m_innerCallback.onCallBack("1", "请求不到sdk服务器", respond);
                }
                else
                {
                    m_innerCallback.onCallBack("0", "", respond);
                }
            }
            else
            {
                if (respond == null)
                {
                    m_callback.onCallBack("1", "请求不到sdk服务器", respond);
                }
                else
                {
                    m_callback.onCallBack("0", "", respond);
                }
            }

        }
    }

    /**
     * Also replaces m_context for later requests, then parses and sends like requsetServerPayInfo,
     * but hands callback to the task so the result bypasses m_callback unless callback is null.
     */
    public boolean requsetServerPayInfoWithCallBack(Activity context, String JsonPayInfo, String data2, String channelType, PayRequestServerCallBack callback)
    {
        m_context = context;

        Log.d("requsetServer", JsonPayInfo + " " + data2 + " " + channelType);

        Map<String, String> m_mapParam = new HashMap<String, String>();
        //from order info
        String str_isSanBox = "";
        try
        {
            JSONObject json  = new JSONObject(JsonPayInfo);
            str_isSanBox = json.optString("SanBox");
            if (str_isSanBox != null && str_isSanBox.trim().equalsIgnoreCase("1"))
            {
                s_isSanBox = true;
            }
        }
        catch(Exception e)
        {
            return false;
        }

        Log.d("s_isSanBox", s_isSanBox + "");

        String url = U8SDK.getInstance().getSDKParams().getString("PAY_Order_URL");

        Log.d("PayRequestServer", "payOrderUrl = " + url);

        U8SDK.getInstance().loadProgressBar(m_context);

        RequestOrderTask queryTask = new RequestOrderTask();
        queryTask.execute(url, JsonPayInfo, data2, channelType, callback);
        return true;
    }
}
