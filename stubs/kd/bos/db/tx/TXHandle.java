/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.db.tx;

import kd.bos.db.DB;

/** close() commits the SQL run since the handle was made, or rolls it back after markRollback(). */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.endTx(rollback);
    }
}
