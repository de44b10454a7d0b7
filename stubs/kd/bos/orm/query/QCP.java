/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
