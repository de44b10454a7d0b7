/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.entity;

/** A base-data entity: number property "number", name property "name". */
public class BasedataEntityType extends MainEntityType {

    /**
     * Fixed names in this stub; the platform reads the number and name properties from the
     * entity's metadata.
     */
    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
