// Stand-in for webview_flutter_android's pigeon host API PigeonApiWebSettings
// (AndroidWebkitLibrary.g.kt): the called members only; the plugin implements them.
package io.flutter.plugins.webviewflutter;

import android.webkit.WebSettings;

public abstract class PigeonApiWebSettings {
    private final AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public PigeonApiWebSettings(AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }

    public AndroidWebkitLibraryPigeonProxyApiRegistrar getPigeonRegistrar() {
        return pigeonRegistrar;
    }

    public abstract void setDomStorageEnabled(WebSettings pigeon_instance, boolean flag);

    public abstract void setJavaScriptCanOpenWindowsAutomatically(WebSettings pigeon_instance, boolean flag);

    public abstract void setSupportMultipleWindows(WebSettings pigeon_instance, boolean support);

    public abstract void setJavaScriptEnabled(WebSettings pigeon_instance, boolean flag);

    public abstract void setUserAgentString(WebSettings pigeon_instance, String userAgentString);

    public abstract void setMediaPlaybackRequiresUserGesture(WebSettings pigeon_instance, boolean require);

    public abstract void setSupportZoom(WebSettings pigeon_instance, boolean support);

    public abstract void setLoadWithOverviewMode(WebSettings pigeon_instance, boolean overview);

    public abstract void setUseWideViewPort(WebSettings pigeon_instance, boolean use);

    public abstract void setDisplayZoomControls(WebSettings pigeon_instance, boolean enabled);

    public abstract void setBuiltInZoomControls(WebSettings pigeon_instance, boolean enabled);

    public abstract void setAllowFileAccess(WebSettings pigeon_instance, boolean enabled);

    public abstract void setAllowContentAccess(WebSettings pigeon_instance, boolean enabled);

    public abstract void setGeolocationEnabled(WebSettings pigeon_instance, boolean enabled);

    public abstract void setTextZoom(WebSettings pigeon_instance, long textZoom);

    public abstract String getUserAgentString(WebSettings pigeon_instance);

    public abstract void setMixedContentMode(WebSettings pigeon_instance, MixedContentMode mode);
}
