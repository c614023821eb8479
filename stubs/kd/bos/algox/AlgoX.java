// Stand-in of the Kingdee Cosmic platform (kd.bos): opens an AlgoX job session run in this process.
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
