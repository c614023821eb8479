// Stand-in of the Kingdee Cosmic platform (kd.bos): told when an AlgoX job ends.
package kd.bos.algox;

public interface JobCallback {

    void onSuccess();

    void onFailed(Exception e);
}
