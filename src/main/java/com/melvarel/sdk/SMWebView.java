/*
 * Renders a bare image URL as a full-size page that centres the image and shrinks it to fit.
 * buildImageHtml builds that page and loadImage feeds it into loadData. DeviceManager supplies the
 * SDK level that decides which centring CSS the page uses.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView with zoom, no file access and a transparent background, set by init in each
 * constructor.
 */
class SMWebView extends WebView {

    public SMWebView(Context context) {
        super(context);
        init();
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    public void init() {
        WebSettings webSettings = getSettings();

        // Pinch zoom is enabled, but the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void loadImage(String imageUrl) {
        // The encoding argument is not "base64", so the page is passed as plain text; the charset
        // in the MIME type tells the WebView how to read it.
        loadData(buildImageHtml(imageUrl), "text/html; charset=UTF-8", "UTF-8");
    }

    public SMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    String buildImageHtml(String imageUrl) {

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n");
        html.append("<html>\n");
        html.append("<head>\n");

        html.append("<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' />\n");

        html.append("<style>\n");
        html.append("*{padding:0px;margin:0px}\n ");
        html.append("html,body{width:100%;height:100%}\n ");

        // Before API 21 the image is centred with a full-height inline-block pseudo-element and
        // vertical-align. From API 21 it is placed at 50%/50% and shifted back by half its own
        // size with transform. In both cases max-width and max-height of 100% shrink large images
        // but never enlarge small ones.
        if (getDeviceManager().getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            html.append("div{width: 100%;height: 100%;text-align:center}\n ");
            html.append("div:before{content: '';display: inline-block;height: 100%;vertical-align: middle;}\n ");
            html.append("img{max-width: 100%; max-height: 100%; vertical-align:middle}\n");
        } else {
            html.append("div{width: 100%;height: 100%; position:relative;}\n ");
            html.append("img{max-width: 100%; max-height: 100%; position:absolute; display:inline-block; top:50%; left:50%; transform:translate(-50%,-50%)}\n");
        }

        html.append("</style>\n");

        html.append("</head>\n");
        html.append("<body>\n");
        html.append("<div>\n");
        html.append("<img src='").append(imageUrl).append("'/>\n");
        html.append("</div>\n");
        html.append("</body>\n");
        html.append("</html>");

        return html.toString();
    }

    public SMWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
