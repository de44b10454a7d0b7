/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
