package com.dranoto.sdk.permission;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.cache.Toggle;

import org.xmlpull.v1.XmlPullParser;

/**
 * The permission screen's theme, read from the root element of an XML resource:
 * {@code <permission-theme style="@style/..."/>}. It is enabled when it names a style.
 */
public class PermissionTheme extends Toggle {

    private int style;

    public PermissionTheme(PangSdkActivity act, int xmlResId) {
        XmlResourceParser parser = act.getResources().getXml(xmlResId);
        try {
            while (parser.next() != XmlPullParser.START_TAG) {
                // skip to the root element
            }
            style = parser.getAttributeResourceValue(null, "style", 0);
            setEnabled(style != 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    /**
     * Applies the style to a screen; call before its content is created.
     */
    public void applyTo(Activity activity) {
        if (style != 0) {
            activity.setTheme(style);
        }
    }
}
