// Stand-in for webview_flutter_android's pigeon host API PigeonApiSslCertificateDName
// (AndroidWebkitLibrary.g.kt): the called members only; the plugin implements them.
package io.flutter.plugins.webviewflutter;

import android.net.http.SslCertificate;

public abstract class PigeonApiSslCertificateDName {
    private final AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar;

    public PigeonApiSslCertificateDName(AndroidWebkitLibraryPigeonProxyApiRegistrar pigeonRegistrar) {
        this.pigeonRegistrar = pigeonRegistrar;
    }

    public AndroidWebkitLibraryPigeonProxyApiRegistrar getPigeonRegistrar() {
        return pigeonRegistrar;
    }

    public abstract String getCName(SslCertificate.DName pigeon_instance);

    public abstract String getDName(SslCertificate.DName pigeon_instance);

    public abstract String getOName(SslCertificate.DName pigeon_instance);

    public abstract String getUName(SslCertificate.DName pigeon_instance);
}
