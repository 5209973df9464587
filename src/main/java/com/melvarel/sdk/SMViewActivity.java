/*
 * Shows an in-app message in a web view, in one of three forms: an image wrapped in a page, inline
 * HTML, or a URL loaded with JavaScript and DOM storage plus back and forward menu buttons.
 * setupContent attaches the single SMWebView to the current layout and runs again on each
 * configuration change. The view is created and loaded once and then kept across those changes.
 * URL navigation first passes through the app's optional SMWebViewNavigationOverride, which can
 * finish the activity or open the URL as a deeplink.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class SMViewActivity extends MainActivity {

    RelativeLayout layout;
    SMWebView webView;

    /**
     * Set the navigation buttons enabled or not, based on parameters
     *
     * @param id          The ID of the menu item
     * @param canNavigate The status of the menu item
     */
    void setMenuItemEnabled(int id, boolean canNavigate) {

        // enabledIconColor and disabledIconColor are inherited. MULTIPLY tints the icon toward the
        // chosen colour.
        int tintColor = canNavigate ? enabledIconColor : disabledIconColor;

        // While menu is null the call does nothing, so page loads that happen before the menu is
        // set have no effect on it.
        if (menu != null) {

            MenuItem action = menu.findItem(id);
            action.setEnabled(canNavigate);

            // From API 29 the ColorFilter overload is used, since setColorFilter(int, Mode) is
            // deprecated at that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                action.getIcon().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
            } else {
                action.getIcon().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    void callSuperOnRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    void callSuperOnSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    void setupContent() {
        callSuperSetupContent();
        setupWebView();
    }

    void setupWebView() {
        layout = findViewById(R.id.sm_view_container);

        // The view is created and loaded only once. Later calls, such as after a configuration
        // change, add the same view with its loaded page to the newly found container.
        if (webView == null) {
            RelativeLayout.LayoutParams layoutParams = createLayoutParams();

            webView = createWebView();
            webView.setLayoutParams(layoutParams);

            if (inAppMessage != null) {

                if (inAppMessage.messageType == SMMessageType.Image) {
                    // For Image messages, body holds an image URL, which SMWebView.loadImage wraps
                    // in a page that centres it.
                    webView.loadImage(inAppMessage.body);
                } else if (inAppMessage.messageType == SMMessageType.Html) {
                    byte[] bytes = inAppMessage.body.getBytes();
                    // The body is turned into bytes with the platform charset, but the page is
                    // declared as UTF-8.
                    String content = Base64.encodeToString(bytes, Base64.NO_PADDING);
                    // With encoding "base64" the WebView decodes the content, so characters such
                    // as '#' or '%' in the HTML need no escaping.
                    webView.loadData(content, "text/html; charset=UTF-8", "base64");
                } else {
                    // Any other type is loaded as a URL. Only this branch enables JavaScript and
                    // DOM storage and sets the clients that refresh the navigation buttons and
                    // apply the override.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.setWebChromeClient(createWebChromeClient());
                    webView.setWebViewClient(createWebViewClient());

                    webView.loadUrl(inAppMessage.body);
                }
            }
        }

        layout.addView(webView);
    }

    /**
     * Called on every resource load, so the back and forward items track the page history.
     */
    void updateNavigationButtons() {
        if (webView != null) {
            setMenuItemEnabled(R.id.sm_action_navigation_back, webView.canGoBack());
            setMenuItemEnabled(R.id.sm_action_navigation_forward, webView.canGoForward());
        }
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The view must be detached from the old layout before setContentView replaces it, because
        // a View that still has a parent cannot be added to the new container.
        if (webView != null) {
            layout.removeView(webView);
        }

        applyConfiguration(newConfig);
        setContentView(R.layout.activity_view);
        setupContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, R.layout.activity_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.sm_action_navigation_back) {
            navigateBack();
        } else if (id == R.id.sm_action_navigation_forward) {
            navigateForward();
        } else {
            handleMenuAction(id);
        }

        // Back and forward still fall through to handleOptionsItem after navigating; only Home
        // returns early, after finishing the activity.
        return handleOptionsItem(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        callSuperOnRestoreInstanceState(savedInstanceState);

        if (webView != null) {
            // restoreState brings back the back/forward list that onSaveInstanceState stored in
            // the bundle.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        callSuperOnSaveInstanceState(outState);

        if(webView != null) {
            webView.saveState(outState);
        }
    }

    RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    WebChromeClient createWebChromeClient() {
        return new WebChromeClient();
    }

    SMWebView createWebView() {
        return new SMWebView(this);
    }

    WebViewClient createWebViewClient() {

        WebViewClient wvc;
        Activity activity = this;

        // Below API 24 the WebView calls only the String overload of shouldOverrideUrlLoading;
        // from 24 it calls the WebResourceRequest one. Each level therefore gets a client that
        // overrides the overload it actually uses.
        if (getDeviceManager().getSdkVersion() < Build.VERSION_CODES.N) {

            wvc = new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true cancels the load in the WebView once the override has
                    // finished the activity.
                    if (handleUrlOverride(url, activity)) return true;
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    updateNavigationButtons();
                }
            };

        } else {

            wvc = new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    if (handleUrlOverride(url, activity)) return true;
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    updateNavigationButtons();
                }
            };
        }

        return wvc;
    }

    public boolean superOnCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_view);
    }

    void navigateBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    void navigateForward() {
        if (webView != null) {
            webView.goForward();
        }
    }

    void callSuperSetupContent() {
        super.setupContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = superOnCreateOptionsMenu(menu);

        if (inAppMessage != null && inAppMessage.messageType == SMMessageType.Url) {
            menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);
        }

        return result;
    }

    /**
     * Without an override every URL loads normally. If the override throws, option stays
     * ResumeNavigation and the URL loads. StopNavigation finishes the activity, and
     * StopNavigationAndExecuteDeeplink first passes the URL to an ACTION_VIEW intent. Both of
     * those return true so the WebView does not load the URL, while ResumeNavigation returns
     * false.
     */
    boolean handleUrlOverride(String url, Activity activity) {

        boolean result = false;
        SMWebViewNavigationOverride override = SMManager.webViewNavigationOverride;

        if (override != null) {

            SMWebViewNavigationOption option = SMWebViewNavigationOption.ResumeNavigation;

            try {

                option = override.shouldHandleURL(activity, url);
            } catch (Exception e) {

                SMLog.e("SM_SDK", "An error occured while handling the URL", e);
            }

            switch (option) {

                case StopNavigation:
                    activity.finish();
                    result = true;
                    break;

                case StopNavigationAndExecuteDeeplink:
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // The deeplink is started before finishing; a URL that no app can handle is
                    // logged and the activity still finishes.
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        SMLog.e("SM_SDK", "No app can open the deeplink " + url, e);
                    }

                    activity.finish();
                    result = true;
                    break;
            }
        }

        return result;
    }
}
