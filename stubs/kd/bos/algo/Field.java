/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.algo;

public class Field {

    private final String name;
    private DataType dataType;

    Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
