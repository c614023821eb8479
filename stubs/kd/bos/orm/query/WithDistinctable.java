// Stand-in of the Kingdee Cosmic platform (kd.bos): asks a count for distinct values.
package kd.bos.orm.query;

public class WithDistinctable {

    public static WithDistinctable get() {
        return new WithDistinctable();
    }
}
