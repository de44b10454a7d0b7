/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.kdtx.common;

import java.util.HashMap;

/** The parameters of an eventual-consistency call. */
public class CommonParam extends HashMap<String, Object> {
}
