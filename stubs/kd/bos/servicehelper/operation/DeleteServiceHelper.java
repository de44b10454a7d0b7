/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;

public class DeleteServiceHelper {

    public static void delete(String entity, QFilter[] filters) {
        EntityStore.delete(entity, filters);
    }
}
