// Stand-in of the Kingdee Cosmic platform (kd.bos): the field names of a row.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String... fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    /** Index of a field, -1 when absent. */
    public int getFieldIndex(String name) {
        return Arrays.asList(fieldNames).indexOf(name);
    }
}
