/*
 * Wraps an Android WebView as a UI component configured from JSON, and loads a URL or HTML taken
 * from the component's binding, its value or the shared DataStore. SchemeWebViewClient filters
 * navigation: app-scheme links go to the deep-link handler and Play store web links go to an
 * external activity, while GeoChromeClient hands geolocation prompts to the activity. At each page
 * start a script forwards window message events to JsBridge, which stores the message and
 * dispatches the CALLBACK actions read from "callBackActions". createViewInstance must run before
 * render, because render uses webView.
 */
package com.quaridor.ccmd.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import analytics.DeepLinkHandler;
import app.core.DataStore;
import app.core.JsonData;
import app.ui.ActionDispatcher;
import app.ui.UiUtils;

import com.quaridor.coremark.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The web control
 */

public class WebElement extends UiComponent
{
    /**
     * Actions run when the page posts a message; initActions replaces this list and getActionList
     * returns it for "CALLBACK".
     */
    public List<JsonData> callBacks = new ArrayList<JsonData>();
    private WebView webView;

    public WebElement(JsonData jsonElement, UiComponent parent) {
        super(jsonElement, parent);
        init(jsonElement);
    }

    @Override
    public View createViewInstance(final CcmdActivity activity, JsonData jsonData) {
        // Set first so that getActivity works inside the nested clients and the bridge.
        setActivity(activity);
        webView = new WebView(activity);
        viewHolder = new ElementView(webView, this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);

        SchemeWebViewClient webviewclient = new SchemeWebViewClient(activity);
        webView.setWebViewClient(webviewclient);
        GeoChromeClient geoChromeClient = new GeoChromeClient(activity);
        webView.setWebChromeClient(geoChromeClient);

        String databasePath = activity.getFilesDir().getPath();
        webView.getSettings().setGeolocationDatabasePath(databasePath);
        webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width');");
        // Registered as "Android" because the script injected in onPageStarted calls
        // Android.receiveMessage.
        webView.addJavascriptInterface(new JsBridge(activity, this), "Android");

        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Back is consumed only on key-down and only when there is page history; returning
                // false otherwise lets the activity handle the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    WebView webView = (WebView) v;

                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack())
                            {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }

                return false;
            }
        });

        // Runs after viewHolder is built so the JSON is applied to the new view.
        updateView(jsonData);

        return viewHolder.getView();
    }

    public class GeoChromeClient extends WebChromeClient
    {
        private CcmdActivity activity;

        public GeoChromeClient(CcmdActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // The activity receives the callback and decides whether to grant or deny the origin.
            activity.onGeolocationPermissionRequest(origin, callback);
        }
    }

    public class JsBridge
    {
        private Context context;
        private UiComponent element;

        public JsBridge (Context context, UiComponent element)
        {
            this.context = context;
            this.element = element;
        }

        @JavascriptInterface
        public void receiveMessage(String data)
        {
            // The script JSON-stringifies event.data, so the string abc arrives as "abc" with
            // quotes and is stored as abc; every double quote is stripped, including those inside
            // objects.
            String address = data.replace("\"", "");
            JsonData dsData = new JsonData();
            dsData.putString("message", address);
            DataStore.getInstance().storeData("WebCallBackData", dsData);
            // Dispatch follows storeData so CALLBACK actions can read "WebCallBackData".
            ActionDispatcher.dispatch(element, "CALLBACK", getActivity(), viewHolder.getView());
        }
    }

    public class SchemeWebViewClient extends WebViewClient
    {
        private Context context;
        private ProgressDialog progressDialog;
        private String scheme;

        public SchemeWebViewClient(Context context)
        {
            this.context = context;
            // The scheme is compared as a plain prefix of the whole URL string, not through
            // Uri.getScheme.
            scheme = context.getResources().getString(R.string.ccmd_scheme);
        }

        private boolean handleUrl (Uri uri)
        {
            if (uri != null && !TextUtils.isEmpty(scheme))
            {
                int schemeLength = scheme.length();

                if (uri.toString().length() >= schemeLength)
                {
                    String urlScheme = TextUtils.substring(uri.toString(), 0, schemeLength);

                    if (urlScheme.equals(scheme))
                    {
                        DeepLinkHandler.getInstance().handleDeepLink(getActivity(), "", uri, null);
                        return true;
                    }
                    else if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))
                    {
                        // Of the web links, only those on play.google.com leave the WebView; other
                        // http and https links fall through to false.
                        if (uri.getHost().equalsIgnoreCase("play.google.com"))
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            getActivity().startActivity(intent);
                            return true;
                        }
                    }
                }
            }
            // Returning false lets the WebView load the URL itself.
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // This overload serves API 24 and later, the string overload serves older devices, and
            // both go through handleUrl.
            return handleUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return handleUrl(Uri.parse(url));
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // The dialog is cleared here so that the next page start creates a fresh one.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // No script or dialog is added while the activity is closing.
            if (!((Activity)context).isFinishing())
            {
                //Pass data back from html page via callback after dispatch the action
                view.loadUrl("javascript:(function() {" +
                        "window.parent.addEventListener ('message', function(event) {" +
                        " Android.receiveMessage(JSON.stringify(event.data));});})()");

                // Keeps a single dialog if another page start arrives before onPageFinished.
                if (progressDialog == null || !progressDialog.isShowing())
{
    progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.web_element_loading));
}
            }
        }
    }

    /**
     * Private method to initialize this object.
     *
     */
    private void init(JsonData jsonElement) {
    }

    @Override
    protected void initActions(JsonData viewJson)
    {
        super.initActions(viewJson);

        // The old list is cleared even when the new JSON has no array, so CALLBACK then yields an
        // empty list.
        if (callBacks != null)
        {
            callBacks.clear();
        }

        if (viewJson.has("callBackActions") && viewJson.isArray("callBackActions"))
        {
            callBacks = viewJson.getList("callBackActions");
        }
    }

    @Override
    public List<JsonData> getActionList(String actionName)
    {
        // Matching is case-insensitive, so "callback" also returns callBacks.
        switch (actionName.toUpperCase())
        {
            case "CALLBACK":
                return callBacks;
            default:
                return super.getActionList(actionName);
        }
    }

    /**
     * Re-render the web control on demand
     */
    @Override
    public void render() {
        // Order of precedence: a binding that parses as a URL, then value, and last a binding that
        // is treated as a DataStore path.
        String url = "";
        try {
            if (!TextUtils.isEmpty(getBinding()))
            {
                URL tmpURL = new URL(getBinding());
                url = getBinding();
            }
            else if (!TextUtils.isEmpty(value)) {
                url = value;
            }
        } catch (MalformedURLException e) {
            // The binding is resolved against this component's path, so indexed bindings read the
            // right entry.
            String path = UiUtils.resolveIndexedPath(getPath(), getBinding());
            if (!TextUtils.isEmpty(DataStore.getInstance().getValue(path)))
                url = DataStore.getInstance().getValue(path);
        }
        try {
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("http://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().handleBack(null);
                    getActivity().startActivity(i);
                } else {
                    // Parsing makes non-URL content throw MalformedURLException, which sends it to
                    // the HTML branch below.
                    URL tmpURL = new URL(url);
                    webView.loadUrl(tmpURL.toString());
                }
            }
        } catch (MalformedURLException e) {
            // Content that is not a URL is HTML, given as it is or in base64.
            String html = url.matches("[A-Za-z0-9+/=\\s]+") ? url
                    : android.util.Base64.encodeToString(url.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
            // loadData always receives base64: "<p>Hi</p>" contains characters outside the pattern
            // and is encoded, while text made only of base64 characters is passed as it is.
            webView.loadData(html, "text/html", "base64");
        }
    }
}
