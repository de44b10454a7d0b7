/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObject addNew() {
        // The new row has no entity name here, whereas on the platform addNew builds a row of the
        // collection's own row type.
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}
