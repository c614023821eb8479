// Stand-in of the Kingdee Cosmic platform (kd.bos): gives the text of a resource as it is written.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
