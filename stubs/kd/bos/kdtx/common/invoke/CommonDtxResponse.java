/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {
}
