/*
 * Static UI helpers that share no state. They map small integer codes to names and back, throwing
 * on unknown values. They create a view of a given type with only its id set, and do small
 * arithmetic and string concatenation. A few helpers pass their arguments straight to TokenParser
 * and other classes.
 */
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
    public static int[] values() {
        return FlagUtils.values(4);
    }

    /**
     * Codes 1, 2 and 3 map to 0, 1 and 2, while code 4 maps to 4, so the index 3 is never
     * produced. Any other code hits throw null, which raises a NullPointerException.
     */
    public static int mapToIndex(int code) {
        switch (code) {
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
     * Returns base + slope * (value - start). For example, (5, 2, 3, 1) gives 1 + 3 * 3 = 10.
     */
    public static float interpolate(float value, float start, float slope, float base) {
        return base + slope * (value - start);
    }

    public static int sumOfFour(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static TokenParser parseString(String str) {
        return new TokenParser(str).parse();
    }

    public static SparseArray getSparseArray(int key, Class type) {
        return hk.bm().bm(key).bm(type).qu();
    }

    /**
     * The id is the only property set here. Layout params and content are left to the caller, as
     * in the other create methods.
     */
    public static ImageView createImageView(Context context, int id) {
        ImageView imageView = new ImageView(context);
        imageView.setId(id);
        return imageView;
    }

    public static LinearLayout createLinearLayout(Context context, int id) {
        LinearLayout linear = new LinearLayout(context);
        linear.setId(id);
        return linear;
    }

    /**
     * width and height size the params, and verb is a single rule added without an anchor
     * view.
     */
    public static RelativeLayout.LayoutParams createRelativeParams(int width, int height, int verb) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(verb);
        return layoutParams;
    }

    public static RelativeLayout createRelativeLayout(Context context, int id) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(id);
        return relativeLayout;
    }

    public static TextView createTextView(Context context, int id) {
        TextView textView = new TextView(context);
        textView.setId(id);
        return textView;
    }

    /**
     * The number goes after the prefix, so (7, "item") gives "item7".
     */
    public static String concatWithInt(int number, String prefix) {
        return new StringBuilder(prefix).append(number).toString();
    }

    /**
     * Appends the view's text to the caller's builder and returns the builder's whole content, not
     * just the appended text.
     */
    public static String appendViewText(RecyclerView view, StringBuilder builder) {
        builder.append(view.getText());
        return builder.toString();
    }

    /**
     * Uses the runtime class name, so an Integer gives "java.lang.Integer" followed by suffix.
     */
    public static String concatClassName(Number number, String suffix) {
        return number.getClass().getName().concat(suffix);
    }

    /**
     * Returns the builder rather than a String, so the caller can keep appending.
     */
    public static StringBuilder concatThree(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    /**
     * The four strings are added in argument order.
     */
    public static void addStrings(TokenParser parser, String str, String str2, String str3, String str4) {
        parser.add(str);
        parser.add(str2);
        parser.add(str3);
        parser.add(str4);
    }

    /**
     * A null argument passes, and any other value throws a ClassCastException.
     */
    public static void requireNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }

    public static boolean hasType(by item, String type) {
        // TextUtils.equals treats two nulls as equal, so a null type matches a null argument.
        return TextUtils.equals(item.or().getType(), type);
    }

    /**
     * Codes 1 to 3 map to "surface", "texture" and "image". Any other code leaves the switch and
     * reaches throw null, which raises a NullPointerException.
     */
    public static String toSurfaceTypeName(int code) {
        switch (code) {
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

    /**
     * This is the inverse of parseBackgroundMode: 1 gives "opaque" and 2 gives "transparent". Any
     * other code raises a NullPointerException through throw null.
     */
    public static String toBackgroundModeName(int code) {
        switch (code) {
            case 1:
                return "opaque";
            case 2:
                return "transparent";
            default:
                throw null;
        }
    }

    /**
     * TTF maps to 1, OTF to 2 and PFB to 3. Matching is case-sensitive, so "ttf" throws an
     * IllegalArgumentException whose message names the full enum type.
     */
    public static int parseFontFormat(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        switch (name) {
            case "OTF":
                return 2;
            case "PFB":
                return 3;
            case "TTF":
                return 1;
            default:
                throw new IllegalArgumentException("No enum constant com.tom_roush.pdfbox.pdmodel.font.FontFormat." + name);
        }
    }

    /**
     * For either valid name s, toBackgroundModeName(parseBackgroundMode(s)) returns s.
     */
    public static int parseBackgroundMode(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        switch (name) {
            case "opaque":
                return 1;
            case "transparent":
                return 2;
            default:
                throw new IllegalArgumentException("No enum constant io.flutter.embedding.android.FlutterActivityLaunchConfigs.BackgroundMode." + name);
        }
    }
}
