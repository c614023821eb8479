// Stand-in of the Kingdee Cosmic platform (kd.bos): creates a class by its name.
package kd.bos.dataentity;

public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
