// Stand-in of the Kingdee Cosmic platform (kd.bos): the entry rows of a business object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
