/*
 * Unit data handed to plugins: the filters, unit id, custom parameter and entity are fixed at
 * construction, while the timeout can be set later. QtySelfPlugin combines the two filter lists
 * and queries the entity named here.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Description: 交给巡检插件的巡检单元信息。
 */
public class ExeDmfUnitInfo {

    /**
     * Kept as given rather than copied, so later changes to the caller's list show through here.
     */
    private final List<QFilter> inspectPlanQFilter;
    private final Long inspectUnitId;
    private final List<QFilter> inspectUnitQFilter;
    /** 业务属性标识 */
    private final String customParameter;
    private final String inspectEntity;
    /** 超时时间（秒） */
    private long timeOut;

    public ExeDmfUnitInfo(List<QFilter> inspectPlanQFilter, Long inspectUnitId, List<QFilter> inspectUnitQFilter, String customParameter, String inspectEntity) {
        this.inspectPlanQFilter = inspectPlanQFilter;
        this.inspectUnitId = inspectUnitId;
        this.inspectUnitQFilter = inspectUnitQFilter;
        this.customParameter = customParameter;
        this.inspectEntity = inspectEntity;
    }

    public List<QFilter> getInspectPlanQFilter() {
        return inspectPlanQFilter;
    }

    public Long getInspectUnitId() {
        return inspectUnitId;
    }

    public List<QFilter> getInspectUnitQFilter() {
        return inspectUnitQFilter;
    }

    public String getCustomParameter() {
        return customParameter;
    }

    public String getInspectEntity() {
        return inspectEntity;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }
}
