// Stand-in of the Kingdee Cosmic platform (kd.bos): one row of a DataSet or DataSetX.
package kd.bos.algo;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object... values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    /** The value of a field, null when the row has no such field. */
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        return index < 0 ? null : values[index];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).intValue();
    }
}
