/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class RowMeta {

    final List<Field> fields = new ArrayList<>();

    RowMeta(List<String> names) {
        names.forEach(n -> fields.add(new Field(n)));
    }

    /** The field of that name, case-insensitive; null when absent. */
    public Field getField(String name) {
        return fields.stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
