// Stand-in for two library statics that R8 merged under the tree's name util.BitmapUtils, neither of
// them public where it comes from: the GroMore GDT adapter's log helper, and junrar's private
// VolumeHelper.isDigit.
package util;

import android.util.Log;

public final class BitmapUtils {
    private BitmapUtils() {}

    /** The GDT adapter's log switch, which its plugin loader (AppUtils.loadGdtAdapter) sets. */
    public static boolean loadCanLog;

    public static void log(String message) {
        Log.d("GdtAdapter", message);
    }

    /** ASCII digits only, as junrar's volume naming counts them. */
    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
