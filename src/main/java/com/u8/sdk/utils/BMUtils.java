/*
 * Static helpers used by the SDK: a non-cancelable full-screen loading dialog, the device's first
 * non-loopback IPv4 address, a hand-built JSON text for a JSONObject, and a lowercase hex MD5 of a
 * string's UTF-8 bytes.
 */
package com.u8.sdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.u8.sdk.R;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BMUtils {
	
	public static Dialog createLoadingDialog(Context context) {   
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_progress_layout, null);//得到加载view
		// Only the dialog_view child of the inflated layout becomes the dialog content, stretched
		// to match the parent in both directions.
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);//加载布局
		Dialog loadingDialog = new Dialog(context,R.style.LoadingDialog);//创建自定义样式的Dialog
		// The back key cannot close the dialog, so the caller must dismiss it.
		loadingDialog.setCancelable(false);//是否可以按"返回键"消失
		loadingDialog.setContentView(layout,new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));//设置布局
        return loadingDialog;   
    }
	
	public static String getLocalIPAddress()
	{
		 try {  
	            for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface  
	                    .getNetworkInterfaces(); mEnumeration.hasMoreElements();) {  
	                NetworkInterface intf = mEnumeration.nextElement();  
	                for (Enumeration<InetAddress> enumIPAddr = intf  
	                        .getInetAddresses(); enumIPAddr.hasMoreElements();) {  
	                    InetAddress inetAddress = enumIPAddr.nextElement();  
	                    // Loopback and IPv6 addresses are skipped, and the first match in
	                    // enumeration order wins; if none match or enumeration throws
	                    // SocketException, the empty string is returned.
	                    if (!inetAddress.isLoopbackAddress()  
	                            && !(inetAddress instanceof Inet6Address)) {  
	                        return inetAddress.getHostAddress();  
	                    }  
	                }  
	            }  
	        } catch (SocketException ex) {  
	            System.err.print("error");
	        }  
	        return "";
	}
	
	public static String JsonObjectToString(JSONObject jsonParam) {

		Log.d("JsonObjectToString", "JsonObjectToString jsonParam" + jsonParam.toString());
		Iterator<String> sIterator = jsonParam.keys();
		int i = 0;
		String JsonStr = "";
		try {
			JsonStr += "{";
			while (sIterator.hasNext()) {
				i++;
				// 获得key
				String key = sIterator.next();
				// 根据key获得值
				Object param = jsonParam.get(key);
				// i counts the keys read so far, so a comma goes before every key but the first,
				// e.g. keys a=1 and b="x" give {"a":1,"b":"x"}.
				if (i != 1) {
					JsonStr += ",";
				}
				JsonStr += "\"" + key + "\":";

				if (param instanceof Integer) {
					int value = ((Integer) param).intValue();
					JsonStr += value;
				} else if (param instanceof  String) {
					String value = (String) param;
					JsonStr += "\"" + value + "\"";
				} else {
					// Any other value type, such as Boolean, Long or a nested object, is written
					// using its toString.
					JsonStr += param.toString();
				}
			}
			JsonStr += "}";
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d("JsonObjectToString", "JsonObjectToString JsonStr" + JsonStr);

		return JsonStr;
	}

	public static String md5(String txt) {
		return encrypt(txt);
	}

	private static String encrypt(String txt){
		String result = null;

		// Null, empty or whitespace-only input returns null, and so does any exception while
		// hashing.
		if(txt == null || txt.trim().length() == 0)
			return null;

		try{
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(txt.getBytes(Charset.forName("UTF-8")));
			byte[] bts = m.digest();
			result = hex(bts);
		}catch(Exception ex){
		}
		return result;
	}

	private static String hex(byte[] bts){

		StringBuilder sb = new StringBuilder();
		for (byte bt : bts)
		{
			// OR-ing with 0x100 always gives three hex digits and substring(1,3) drops the leading
			// 1, so byte 0x0A becomes "10a", then "0a"; the 16 MD5 bytes give 32 characters.
			sb.append(Integer.toHexString(0x100 | (bt & 0xff)).substring(1,3));
		}
		return sb.toString();
	}
}
