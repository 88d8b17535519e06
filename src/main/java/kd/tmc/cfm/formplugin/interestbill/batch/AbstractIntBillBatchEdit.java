package kd.tmc.cfm.formplugin.interestbill.batch;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量利息单 编辑基类
 */
public abstract class AbstractIntBillBatchEdit extends AbstractBillPlugIn {

    /**
     * A new bill opened with navparam (the navigation dialog's result) takes the view's loan type
     * and data source and the end interest date as bizdate, then loads its rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object navParamObj = getView().getFormShowParameter().getCustomParams().get("navparam");
        if (EmptyUtil.isEmpty(navParamObj)) {
            return;
        }
        BatchIntViewInfoEnum viewInfo = getBatchIntViewInfo();
        if (viewInfo != null) {
            setHeadValue("loantype", viewInfo.getLoanType());
            setHeadValue("datasource", viewInfo.getDataSource());
        }
        Map<?, ?> navParam = SerializationUtils.fromJsonString(navParamObj.toString(), Map.class);
        Object endIntDate = navParam.get("endintdate");
        if (EmptyUtil.isNoEmpty(endIntDate)) {
            setHeadValue("bizdate", DateUtils.stringToDate(endIntDate.toString(), "yyyy-MM-dd"));
        }
        loadIntDetail();
    }

    private void setHeadValue(String key, Object value) {
        if (getModel().getDataEntity().containsProperty(key)) {
            getModel().setValue(key, value);
        }
    }

    /**
     * 按导航界面的结果生成分录
     */
    protected abstract void loadIntDetail();

    protected BatchIntViewInfoEnum getBatchIntViewInfo() {
        return BatchIntViewInfoEnum.getInfoEnumByFormId(getParentFormId());
    }

    /**
     * The batch form the bill belongs to: the formid parameter its opener passes, else the form's
     * own id.
     */
    protected String getParentFormId() {
        Object formId = getView().getFormShowParameter().getCustomParams().get("formid");
        return EmptyUtil.isNoEmpty(formId) ? formId.toString() : getView().getFormShowParameter().getFormId();
    }

    protected String getEntityName() {
        return getView().getEntityId();
    }

    protected String getIntDetailFormId(DynamicObject entry) {
        return "ifm_intbill_detail";
    }
}
