// Stand-in for the Flutter embedding's io.flutter.embedding.engine.systemchannels.LocalizationChannel:
// its parsing handler is written in the tree (app.bridge.CallbackRouter kind 26), so the message handler
// field it reads is public here.
package io.flutter.embedding.engine.systemchannels;

public class LocalizationChannel {
    public LocalizationMessageHandler localizationMessageHandler;

    public interface LocalizationMessageHandler {
        String getStringResource(String key, String localeString);
    }
}
