// Stand-in of the Kingdee Cosmic platform (kd.bos): an error found on one object, with its bill number where known.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {

    private final String billNo;

    public OperateErrorInfo(Object pkValue, String message, String billNo) {
        super(pkValue, message);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
