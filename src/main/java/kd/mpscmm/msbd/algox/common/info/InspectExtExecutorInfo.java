/*
 * Result of executing one unit: bill count, entry count and an AlgoX flag. It is built through the
 * assertInsResult factories and completed with the setters.
 */
package kd.mpscmm.msbd.algox.common.info;

import java.util.List;

/**
 * Description: 巡检执行结果：单据数、分录数、是否AlgoX执行。
 */
public class InspectExtExecutorInfo {

    private int totalBillNum;
    private int totalBillEntryNum;
    /**
     * Stays 0 unless setIsAlgoX is called; the demo prints it.
     */
    private int isAlgoX;

    /**
     * 按单据数、分录数生成结果。
     */
    public static InspectExtExecutorInfo assertInsResult(int totalBillNum, int totalBillEntryNum) {
        InspectExtExecutorInfo info = new InspectExtExecutorInfo();
        // The entry count has no setter, so it is fixed at creation.
        info.totalBillNum = totalBillNum;
        info.totalBillEntryNum = totalBillEntryNum;
        return info;
    }

    /**
     * 按分录数生成结果，单据数由调用方设置。
     */
    public static InspectExtExecutorInfo assertInsResult(int totalBillEntryNum) {
        // The bill count starts at 0 until setTotalBillNum is called.
        return assertInsResult(0, totalBillEntryNum);
    }

    /**
     * 按单据数、分录数生成结果，错误信息已由调用方保存。
     */
    public static InspectExtExecutorInfo assertInsResult(List operateErrorInfoList, int totalBillNum, int totalBillEntryNum) {
        return assertInsResult(totalBillNum, totalBillEntryNum);
    }

    public int getTotalBillNum() {
        return totalBillNum;
    }

    public void setTotalBillNum(int totalBillNum) {
        this.totalBillNum = totalBillNum;
    }

    public int getTotalBillEntryNum() {
        return totalBillEntryNum;
    }

    public int getIsAlgoX() {
        return isAlgoX;
    }

    public void setIsAlgoX(int isAlgoX) {
        this.isAlgoX = isAlgoX;
    }
}
