// Stand-in of the Kingdee Cosmic platform (kd.bos): the field keys that a plugin asks to have loaded.
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {

    private List<String> fieldKeys;

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }
}
