/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {

    public static TXHandle requiresNew() {
        DB.beginTx();
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
