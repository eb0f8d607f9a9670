package app.ui;

import app.bridge.TokenParser;
import util.FlagUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.byazt.kly.RecyclerView;
import com.byazt.ttv.hk;
import com.byazt.uo.by;

public abstract class ViewUtils {
    public static int[] _values() {
        return FlagUtils.values(4);
    }

    /**
     * Maps 1, 2 and 3 to 0, 1 and 2, but maps 4 to 4. Any other value reaches throw null, which
     * raises a NullPointerException.
     */
    public static int mapToIndex(int arg) {
        switch (arg) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 4;
            default:
                throw null;
        }
    }

    /**
     * Returns arg3 + arg2 * (arg - arg1). For example, (5, 2, 3, 1) gives 1 + 3 * 3 = 10.
     */
    public static float interpolate(float arg, float arg1, float arg2, float arg3) {
        return arg3 + arg2 * (arg - arg1);
    }

    /**
     * Plain int addition, so the result wraps on overflow.
     */
    public static int sumOfFour(int arg, int arg1, int arg2, int arg3) {
        return arg + arg1 + arg2 + arg3;
    }

    public static TokenParser parseString(String str) {
        return new TokenParser(str).parse();
    }

    public static SparseArray getSparseArray(int arg, Class type) {
        return hk.bm().bm(arg).bm(type).qu();
    }

    public static ImageView createImageView(Context arg, int arg1) {
        ImageView imageView = new ImageView(arg);
        imageView.setId(arg1);
        return imageView;
    }

    public static LinearLayout createLinearLayout(Context arg, int arg1) {
        LinearLayout linear = new LinearLayout(arg);
        linear.setId(arg1);
        return linear;
    }

    /**
     * arg and arg1 are the width and height, and arg2 is a single rule added without an anchor
     * view.
     */
    public static RelativeLayout.LayoutParams createRelativeParams(int arg, int arg1, int arg2) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(arg, arg1);
        layoutParams.addRule(arg2);
        return layoutParams;
    }

    public static RelativeLayout createRelativeLayout(Context arg, int arg1) {
        RelativeLayout relativeLayout = new RelativeLayout(arg);
        relativeLayout.setId(arg1);
        return relativeLayout;
    }

    public static TextView createTextView(Context arg, int arg1) {
        TextView textView = new TextView(arg);
        textView.setId(arg1);
        return textView;
    }

    /**
     * The number goes after the string, so (7, "id") gives "id7".
     */
    public static String concatWithInt(int arg, String str) {
        StringBuilder sb = new StringBuilder(str).append(arg);
        return sb.toString();
    }

    public static String appendViewText(RecyclerView arg, StringBuilder arg1) {
        arg1.append(arg.getText());
        return arg1.toString();
    }

    /**
     * Uses the runtime class name, so an Integer gives "java.lang.Integer" followed by str.
     */
    public static String concatClassName(Number arg, String str) {
        return arg.getClass().getName().concat(str);
    }

    public static StringBuilder concatThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    public static void addStrings(TokenParser arg, String str, String str2, String str3, String str4) {
        arg.add(str);
        arg.add(str2);
        arg.add(str3);
        arg.add(str4);
    }

    /**
     * Throws ClassCastException for any non-null argument; only null passes.
     */
    public static void requireNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }

    public static boolean hasType(by arg, String str) {
        return TextUtils.equals(arg.or().getType(), str);
    }

    /**
     * Values outside 1 to 3 reach throw null, which raises a NullPointerException.
     */
    public static String toSurfaceTypeName(int arg) {
        switch (arg) {
            case 1:
                return "surface";
            case 2:
                return "texture";
            case 3:
                return "image";
            default:
                break;
        }

        throw null;
    }

    public static String toBackgroundModeName(int arg) {
        switch (arg) {
            case 1:
                return "opaque";
            case 2:
                return "transparent";
            default:
                throw null;
        }
    }

    /**
     * Matching is case-sensitive; only upper-case OTF, PFB and TTF are accepted.
     */
    public static int parseFontFormat(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        switch (str) {
            case "OTF":
                return 2;
            case "PFB":
                return 3;
            case "TTF":
                return 1;
            default:
                throw new IllegalArgumentException("No enum constant com.tom_roush.pdfbox.pdmodel.font.FontFormat." + str);
        }
    }

    /**
     * Inverse of toBackgroundModeName: "opaque" is 1 and "transparent" is 2.
     */
    public static int parseBackgroundMode(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        switch (str) {
            case "opaque":
                return 1;
            case "transparent":
                return 2;
            default:
                throw new IllegalArgumentException("No enum constant io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode." + str);
        }
    }
}
