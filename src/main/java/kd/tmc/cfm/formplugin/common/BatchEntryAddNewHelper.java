/*
 * Picks and opens the navigation form shown when a user adds a new record from a batch interest
 * maintenance view. openAddNewNavigateForm chooses the navigation form id from the current form
 * id, which getFormId normalises. Some cases also use a custom view parameter. Any other form
 * falls back to an enum lookup on the parent form id. getParentFormId reads that id from a JSON
 * "navparam" custom parameter when one is present, and getMainOrgFeild uses the same lookup to
 * decide which org field filters records.
 */
package kd.tmc.cfm.formplugin.common;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量维护下的新增按钮辅助类
 */
public class BatchEntryAddNewHelper {

    /**
     * 新增时选择中转导航界面
     */
    public static void openAddNewNavigateForm(AbstractFormPlugin formPlugin, FormShowParameter showParameter) {
        // formId is also passed to the navigation form as the "formid" custom parameter, so the
        // reassignment in one branch below changes what that form receives.
        String formId = getFormId(formPlugin);
        if (StringUtils.equals("ifm_intbill_batch_pre", formId)) {
            //融资 预提利息、预付利息
            String viewparam = (String) formPlugin.getView().getFormShowParameter().getCustomParams().get("viewparam");
            // Only the exact value "ifm#loanpreint" routes to the cfm navigation form; any other
            // value, including a missing parameter, opens the ifm one.
            if (StringUtils.equals("ifm#loanpreint", viewparam)) {
                showParameter.setFormId("cfm_navigate_pre_addnew");
            } else {
                showParameter.setFormId("ifm_navigate_pre_addnew");
            }
        } else if (StringUtils.equals("ifm_accrual_batch_bank", formId)) {
            showParameter.setFormId("ifm_navigate_bank_addnew");
        } else if (StringUtils.equals("ifm_preintbill_batch_l", formId)) {
            // The navigation form receives the shared pre-interest form id instead of this view's
            // own id.
            formId = "ifm_intbill_batch_pre";
            showParameter.setFormId("cfm_navigate_pre_addnew");
        } else {
            // Fallback for all other views: the navigation form id comes from the enum resolved
            // from the parent form id, not from this view's form id.
            BatchIntViewInfoEnum enumViewInfo = BatchIntViewInfoEnum.getInfoEnumByFormId(getParentFormId(formPlugin));
            showParameter.setFormId(BatchIntBillHelper.getAddNewNavFormId(enumViewInfo));
        }
        String entity = formPlugin.getView().getEntityId();
        showParameter.getCustomParams().put("entity", entity);
        showParameter.getCustomParams().put("formid", formId);
        // 模态打开导航界面
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // When the modal closes, the plugin's close callback is invoked with this action id, so a
        // handler must check the same string.
        CloseCallBack callback = new CloseCallBack(formPlugin, "CLOSE_BAKE_KEY_FILTER");
        showParameter.setCloseCallBack(callback);
        StyleCss sc = new StyleCss();
        // Only these two entities get a fixed height; every other entity keeps the default modal
        // height.
        if ("ifm_intbill_batch_current".equals(entity)) {
            sc.setHeight("500px");
        } else if ("ifm_intbill_batch_loan".equals(entity)) {//融资计提利息批量维护导航界面高度
            sc.setHeight("670px");
        }
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * Example: "cfm_intbill_batch_loan" becomes "cfm_intbill_batch_b" and "cfm_intbill_batch_pre"
     * becomes "cfm_intbill_batch_pre_b"; any other id is returned unchanged.
     */
    public static String getFormId(AbstractFormPlugin formPlugin) {
        String billFormId = formPlugin.getView().getFormShowParameter().getFormId();
        if (StringUtils.equals(billFormId, "cfm_intbill_batch_loan")) {
            billFormId = "cfm_intbill_batch_b";
        } else if (StringUtils.equals(billFormId, "cfm_intbill_batch_pre")) {
            billFormId = "cfm_intbill_batch_pre_b";
        }
        return billFormId;
    }

    private static String getParentFormId(AbstractFormPlugin formPlugin) {
        Map<String, Object> param = formPlugin.getView().getFormShowParameter().getCustomParams();
        Object navParamObj = param.get("navparam");
        // Without "navparam", the view's own form id is treated as the parent form id.
        if (EmptyUtil.isEmpty(navParamObj)) {
            return formPlugin.getView().getFormShowParameter().getFormId();
        }
        // "navparam" holds a JSON object; if it lacks a non-empty "formid", an empty string is
        // returned and passed on to the enum lookup.
        Map<?, ?> navParam = SerializationUtils.fromJsonString(navParamObj.toString(), Map.class);
        return EmptyUtil.isNoEmpty(navParam.get("formid")) ? navParam.get("formid").toString() : "";
    }

    public static String getMainOrgFeild(AbstractFormPlugin formPlugin) {
        BatchIntViewInfoEnum enumViewInfo = getBatchIntViewInfo(formPlugin);
        String loanType = enumViewInfo.getLoanType();
        String orgFilterField;
        // Loan type "ec" filters records by the credit org field; every other loan type filters by
        // "org".
        if (StringUtils.equals(loanType, "ec")) {
            orgFilterField = "creditorg";
        } else {
            orgFilterField = "org";
        }
        return orgFilterField;
    }

    protected static BatchIntViewInfoEnum getBatchIntViewInfo(AbstractFormPlugin formPlugin) {
        return BatchIntViewInfoEnum.getInfoEnumByFormId(getParentFormId(formPlugin));
    }
}
