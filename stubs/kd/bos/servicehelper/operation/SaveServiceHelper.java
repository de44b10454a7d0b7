/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {

    /** Stores each object under its id; an object or entry row with no id gets a new one. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            EntityStore.save(obj);
        }
    }
}
