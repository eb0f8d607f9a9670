// Stand-in for the Flutter embedding's io.flutter.embedding.engine.systemchannels.PlatformChannel
// (flutter/platform): its parsing handler is written in the tree (app.bridge.CallbackRouter kind 28), so
// the message handler field and the decoders it calls are public here. Only the called members.
package io.flutter.embedding.engine.systemchannels;

import android.content.pm.ActivityInfo;
import app.bridge.CallbackRouter;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformChannel {
    public final MethodChannel channel;
    public PlatformMessageHandler platformMessageHandler;

    public PlatformChannel(DartExecutor dartExecutor) {
        channel = new MethodChannel(dartExecutor, "flutter/platform", JSONMethodCodec.INSTANCE);
        // The tree's CallbackRouter, kind 28, is this channel's parsing handler.
        channel.setMethodCallHandler(new CallbackRouter(this, 28));
    }

    /** Tells the framework whether the system overlays are visible now. */
    public void systemChromeChanged(boolean overlaysAreVisible) {
        channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(overlaysAreVisible));
    }

    /** The orientations asked for, as one ActivityInfo.SCREEN_ORIENTATION_* value. */
    public int decodeOrientations(JSONArray encodedOrientations) throws JSONException, NoSuchFieldException {
        int requested = 0;
        int first = 0;
        for (int index = 0; index < encodedOrientations.length(); index++) {
            switch (DeviceOrientation.fromValue(encodedOrientations.getString(index))) {
                case PORTRAIT_UP:
                    requested |= 0x01;
                    break;
                case LANDSCAPE_LEFT:
                    requested |= 0x02;
                    break;
                case PORTRAIT_DOWN:
                    requested |= 0x04;
                    break;
                case LANDSCAPE_RIGHT:
                    requested |= 0x08;
                    break;
            }
            if (first == 0) {
                first = requested;
            }
        }
        switch (requested) {
            case 0x00:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            case 0x01:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case 0x02:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case 0x04:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case 0x05:
                return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
            case 0x08:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case 0x0a:
                return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            case 0x0b:
                return ActivityInfo.SCREEN_ORIENTATION_USER;
            case 0x0f:
                return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
            default:
                // Android has no value for this mix: the first orientation asked for wins.
                switch (first) {
                    case 0x02:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case 0x04:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case 0x08:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    default:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
        }
    }

    public List<SystemUiOverlay> decodeSystemUiOverlays(JSONArray encodedSystemUiOverlay)
            throws JSONException, NoSuchFieldException {
        List<SystemUiOverlay> overlays = new ArrayList<>();
        for (int index = 0; index < encodedSystemUiOverlay.length(); index++) {
            overlays.add(SystemUiOverlay.fromValue(encodedSystemUiOverlay.getString(index)));
        }
        return overlays;
    }

    public SystemUiMode decodeSystemUiMode(String encodedSystemUiMode) throws JSONException, NoSuchFieldException {
        return SystemUiMode.fromValue(encodedSystemUiMode);
    }

    /** The bar colours of the style; a missing or null key leaves that colour unset. */
    public SystemChromeStyle decodeSystemChromeStyle(JSONObject encodedStyle) throws JSONException, NoSuchFieldException {
        // Only the two bar colours are decoded here. Flutter's decoder also reads each bar's icon
        // brightness, the navigation bar divider colour and the contrast-enforced flags from the
        // same object.
        Integer statusBarColor = null;
        Integer systemNavigationBarColor = null;
        if (!encodedStyle.isNull("statusBarColor")) {
            statusBarColor = encodedStyle.getInt("statusBarColor");
        }
        if (!encodedStyle.isNull("systemNavigationBarColor")) {
            systemNavigationBarColor = encodedStyle.getInt("systemNavigationBarColor");
        }
        return new SystemChromeStyle(statusBarColor, systemNavigationBarColor);
    }

    public interface PlatformMessageHandler {
        void vibrateHapticFeedback(HapticFeedbackType feedbackType);

        void showSystemOverlays(List<SystemUiOverlay> overlays);

        CharSequence getClipboardData(ClipboardContentFormat format);
    }

    public static class SystemChromeStyle {
        public final Integer statusBarColor;
        public final Integer systemNavigationBarColor;

        public SystemChromeStyle(Integer statusBarColor, Integer systemNavigationBarColor) {
            this.statusBarColor = statusBarColor;
            this.systemNavigationBarColor = systemNavigationBarColor;
        }
    }

    public enum SoundType {
        CLICK("SystemSoundType.click"),
        TICK("SystemSoundType.tick"),
        ALERT("SystemSoundType.alert");

        private final String encodedName;

        SoundType(String encodedName) {
            this.encodedName = encodedName;
        }

        public static SoundType fromValue(String encodedName) throws NoSuchFieldException {
            for (SoundType value : values()) {
                if (value.encodedName.equals(encodedName)) {
                    return value;
                }
            }
            throw new NoSuchFieldException("No such SoundType: " + encodedName);
        }
    }

    /** STANDARD is sent without a name. */
    public enum HapticFeedbackType {
        STANDARD(null),
        LIGHT_IMPACT("HapticFeedbackType.lightImpact"),
        MEDIUM_IMPACT("HapticFeedbackType.mediumImpact"),
        HEAVY_IMPACT("HapticFeedbackType.heavyImpact"),
        SELECTION_CLICK("HapticFeedbackType.selectionClick");

        private final String encodedName;

        HapticFeedbackType(String encodedName) {
            this.encodedName = encodedName;
        }

        public static HapticFeedbackType fromValue(String encodedName) throws NoSuchFieldException {
            for (HapticFeedbackType value : values()) {
                if (value.encodedName == null ? encodedName == null : value.encodedName.equals(encodedName)) {
                    return value;
                }
            }
            throw new NoSuchFieldException("No such HapticFeedbackType: " + encodedName);
        }
    }

    public enum ClipboardContentFormat {
        PLAIN_TEXT("text/plain");

        private final String encodedName;

        ClipboardContentFormat(String encodedName) {
            this.encodedName = encodedName;
        }

        public static ClipboardContentFormat fromValue(String encodedName) throws NoSuchFieldException {
            for (ClipboardContentFormat value : values()) {
                if (value.encodedName.equals(encodedName)) {
                    return value;
                }
            }
            throw new NoSuchFieldException("No such ClipboardContentFormat: " + encodedName);
        }
    }

    public enum DeviceOrientation {
        PORTRAIT_UP("DeviceOrientation.portraitUp"),
        PORTRAIT_DOWN("DeviceOrientation.portraitDown"),
        LANDSCAPE_LEFT("DeviceOrientation.landscapeLeft"),
        LANDSCAPE_RIGHT("DeviceOrientation.landscapeRight");

        private final String encodedName;

        DeviceOrientation(String encodedName) {
            this.encodedName = encodedName;
        }

        public static DeviceOrientation fromValue(String encodedName) throws NoSuchFieldException {
            for (DeviceOrientation value : values()) {
                if (value.encodedName.equals(encodedName)) {
                    return value;
                }
            }
            throw new NoSuchFieldException("No such DeviceOrientation: " + encodedName);
        }
    }

    public enum SystemUiOverlay {
        TOP_OVERLAYS("SystemUiOverlay.top"),
        BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

        private final String encodedName;

        SystemUiOverlay(String encodedName) {
            this.encodedName = encodedName;
        }

        public static SystemUiOverlay fromValue(String encodedName) throws NoSuchFieldException {
            for (SystemUiOverlay value : values()) {
                if (value.encodedName.equals(encodedName)) {
                    return value;
                }
            }
            throw new NoSuchFieldException("No such SystemUiOverlay: " + encodedName);
        }
    }

    public enum SystemUiMode {
        LEAN_BACK("SystemUiMode.leanBack"),
        IMMERSIVE("SystemUiMode.immersive"),
        IMMERSIVE_STICKY("SystemUiMode.immersiveSticky"),
        EDGE_TO_EDGE("SystemUiMode.edgeToEdge");

        private final String encodedName;

        SystemUiMode(String encodedName) {
            this.encodedName = encodedName;
        }

        public static SystemUiMode fromValue(String encodedName) throws NoSuchFieldException {
            for (SystemUiMode value : values()) {
                if (value.encodedName.equals(encodedName)) {
                    return value;
                }
            }
            throw new NoSuchFieldException("No such SystemUiMode: " + encodedName);
        }
    }
}
