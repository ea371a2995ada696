// Stand-in for the unserved httpclientandroidlib's TextUtils.
package ch.boye.httpclientandroidlib.util;

public class TextUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
