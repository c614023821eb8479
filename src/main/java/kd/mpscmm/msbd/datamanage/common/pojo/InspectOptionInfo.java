/*
 * Options a plugin sets in beginInspectOperation. A new instance has every numeric option 0 and no
 * entry symbol, which selects framework querying with DynamicObject[] and no AlgoX handling.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * Description: 巡检插件选项。
 */
public class InspectOptionInfo {

    /** 0 由框架查询数据，非0 插件自行巡检 */
    private int methodSelect;
    /** 0 DynamicObject[]，1 DataSet */
    private int bizDataType;
    /** 分录标识，如 billentry */
    private String billEntrySympol;
    /** 0 框架按单据ID分批，1 插件处理DataSetX */
    private int isAlgoXSymbol;

    /**
     * Returns a new instance with those defaults.
     */
    public static InspectOptionInfo getInstance() {
        return new InspectOptionInfo();
    }

    public int getMethodSelect() {
        return methodSelect;
    }

    public void setMethodSelect(int methodSelect) {
        this.methodSelect = methodSelect;
    }

    public int getBizDataType() {
        // IuPluginCalculateFunction compares this only against 0.
        return bizDataType;
    }

    public void setBizDataType(int bizDataType) {
        this.bizDataType = bizDataType;
    }

    public String getBillEntrySympol() {
        return billEntrySympol;
    }

    public void setBillEntrySympol(String billEntrySympol) {
        this.billEntrySympol = billEntrySympol;
    }

    public int getIsAlgoXSymbol() {
        return isAlgoXSymbol;
    }

    public void setIsAlgoXSymbol(int isAlgoXSymbol) {
        this.isAlgoXSymbol = isAlgoXSymbol;
    }
}
