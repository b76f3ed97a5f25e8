/*
 * Full-screen WebView host for customer-service pages. It loads the URL passed as extra_url, shows
 * JavaScript alerts and confirms as native dialogs, exposes a small bridge object to page scripts,
 * and answers page file inputs with a chooser offering the gallery or the camera.
 * onShowFileChooser stores the page's callback and starts the chooser, and onActivityResult later
 * resolves that callback through parseResultUri and clears it. mCameraImagePath is shared between
 * these steps: the launch sets it, and the result falls back to it when it comes back with no
 * data.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.PangSdkActivity;
import com.dranoto.sdk.dialog.PangSdkDialog;
import com.dranoto.sdk.util.AppUtil;
import com.dranoto.sdk.util.FileUtils;
import com.dranoto.sdk.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CsWebActivity extends PangSdkActivity
{
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no intent or no extra_url there is nothing to load, so the screen closes before any
        // WebView is created.
        if (getIntent() == null)
        {
            finish();
            return;
        }
        String url = getIntent().getStringExtra("extra_url");

        if (url == null)
        {
            finish();
            return;
        }

        // The WebView is built in code and becomes the whole content view. Pages get DOM storage
        // and JavaScript, and file and content URLs may be loaded.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        webView.setWebViewClient(new WebViewClient()
        {

        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            // Returning true tells WebView the alert is handled here; the page script stays
            // blocked until the dialog button calls result.confirm().
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                LogUtil.forceDebug("CsWebActivity", "onJsAlert: " + message);
                PangSdkDialog.showMessageDialog(CsWebActivity.this, null, message, null, null, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                });
                return true;
            }

            // The positive button maps to confirm, so JavaScript confirm() returns true, and any
            // other button maps to cancel, which returns false. Button labels come from localized
            // resources.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
            {
                LogUtil.forceDebug("CsWebActivity", "onJsConfirm: " + message);
                Resources resources = AppUtil.getLocalizedResources(CsWebActivity.this);
                PangSdkDialog.showMessageDialog(CsWebActivity.this, null, message, resources.getString(android.R.string.ok), resources.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            result.confirm();
                        } else
                        {
                            result.cancel();
                        }
                    }
                });
                return true;
            }

            // Prompts are only logged and then left to the default WebChromeClient handling.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                LogUtil.forceDebug("CsWebActivity", "onJsPrompt: " + message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            // Only one request can be pending at a time: an earlier unanswered callback is
            // completed with null, as a cancel, before the new one replaces it. Returning true
            // makes this class responsible for answering the callback.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                if (mFilePathCallback != null)
                {
                    Log.d("CsWebActivity", "## mFilePathCallback != null");
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                launchFileChooser();
                return true;
            }

            // The camera is offered only if a camera app resolves and a temp file can be created.
            // Otherwise takePictureIntent becomes null and the chooser shows only the gallery
            // picker.
            private void launchFileChooser()
            {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null)
                {
                    File photoFile = null;
                    try
                    {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraImagePath);
                    } catch (IOException ex)
                    {
                        LogUtil.forceError("CsWebActivity", "Unable to create Image File" + ex);
                    }
                    if (photoFile != null)
                    {
                        // Stored as a file: URI string so parseResultUri can return it when the
                        // camera result comes back with no data. EXTRA_OUTPUT tells the camera app
                        // to write the picture into this file.
                        mCameraImagePath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else
                    {
                        takePictureIntent = null;
                    }
                }

                Intent pickerIntent = new Intent(Intent.ACTION_PICK);
                pickerIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);

                // The chooser wraps the gallery picker and offers the camera beside it; its result
                // returns with INPUT_FILE_REQUEST_CODE.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, pickerIntent);

                if (takePictureIntent != null)
                {
                    Intent[] intentArray = new Intent[]{
                            takePictureIntent
                    };
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                }

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            }
        });
        setContentView(webView);
        webView.addJavascriptInterface(new JsBridge(), "pgmpsdk_bridge");

        webView.loadUrl(url);
    }

    private final class JsBridge
    {
        @JavascriptInterface
        public void webViewClose(String postId)
        {
            finish();
        }

        /**
         * Only logs what the page reports; nothing is sent back to the page.
         */
        @JavascriptInterface
        public void webViewResponse(String url, String data, boolean pageError)
        {
            LogUtil.forceDebug(CsWebActivity.class.getSimpleName(), "webViewResponse: " + url + ", " + data + ", " + pageError);
        }

        @JavascriptInterface
        public void webViewClipBoard(String data)
        {
            LogUtil.forceDebug("CsWebActivity", "webViewClipBoard: " + data);
        }
    }

    private String mCameraImagePath;
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending callback from onShowFileChooser. Every path through onActivityResult that answers it
     * also sets it to null, so it is answered once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mFilePathCallbackLegacy;

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and an underscore. createTempFile adds
     * a unique suffix and ".jpg" inside the shared public Pictures directory, and throws
     * IOException if the file cannot be created.
     */
    private File createImageFile() throws IOException
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Another request code, or a non-OK result such as the user backing out, counts as a
        // cancel. Both pending callbacks get null and are cleared, which releases the page's file
        // input.
        if (requestCode != INPUT_FILE_REQUEST_CODE || resultCode != RESULT_OK)
        {
            if (mFilePathCallback != null)
            {
                mFilePathCallback.onReceiveValue(null);
            }
            if (mFilePathCallbackLegacy != null)
            {
                mFilePathCallbackLegacy.onReceiveValue(null);
            }
            mFilePathCallback = null;
            mFilePathCallbackLegacy = null;
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Lollipop and later answer the array callback stored by onShowFileChooser; older versions
        // answer the single-Uri callback instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mFilePathCallback == null)
            {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // parseResultUri can return null, and the callback then gets null, as for a cancel.
            Uri uri = parseResultUri(data);
            Uri[] results = uri == null ? null : new Uri[]{
                    uri
            };

            Log.d("CsWebActivity", "onActivityResult: " + uri);
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else
        {
            if (mFilePathCallbackLegacy == null)
            {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri uri = parseResultUri(data);

            LogUtil.forceDebug(getClass().getName(), "openFileChooser : " + uri);
            mFilePathCallbackLegacy.onReceiveValue(uri);
            mFilePathCallbackLegacy = null;
        }
    }

    private Uri parseResultUri(Intent data)
    {
        Uri uri = null;
        // Empty result data is treated as a camera capture, so the last saved camera path is
        // returned, or null if no capture file was ever made or the camera wrote nothing to it.
        if (data == null || TextUtils.isEmpty(data.getDataString()))
        {
            if (mCameraImagePath != null && new File(Uri.parse(mCameraImagePath).getPath()).length() > 0)
            {
                uri = Uri.parse(mCameraImagePath);
            }
        } else
        {
            // On Lollipop and later the returned URI string is used as is. Older versions resolve
            // it to a filesystem path through FileUtils and add the file: prefix.
            uri = Uri.parse(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? data.getDataString()
                    : "file:" + FileUtils.getFilePath(this, data.getData()));
        }
        return uri;
    }

    /**
     * Builds on createResultIntent as CsActivity does, but removes _ui_visibility and then adds
     * the page URL that onCreate reads as extra_url.
     */
    static Intent createIntent(Activity activity, String url)
    {
        Intent intent = createResultIntent(activity).setClass(activity, CsWebActivity.class);
        intent.removeExtra("_ui_visibility");
        intent.putExtra("extra_url", url);
        return intent;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }



}
