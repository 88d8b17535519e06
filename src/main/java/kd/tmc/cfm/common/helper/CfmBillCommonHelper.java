package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Helpers shared by the financing bills and their lists.
 */
public class CfmBillCommonHelper {

    /** App parameter saying whether the app is related to the settle center. */
    private static final String PARAM_RELATEAPP = "relateapp";

    private static final String CONFIRMSTATUS_CONFIRMED = "confirmed";

    private static final String CONFIRMSTATUS_NONEED = "noneed";

    /**
     * An opener may name the app the page works for (custom param "appid", e.g. the bond app
     * opening a shared list) and, for a list, turn off org isolation ("isolationorg" false) to
     * show given bills of any org.
     */
    public static void PreOpenPageDeal(PreOpenFormEventArgs e, boolean isList) {
        FormShowParameter showParameter = e.getFormShowParameter();
        Object appId = showParameter.getCustomParam("appid");
        if (EmptyUtil.isNoEmpty(appId)) {
            showParameter.setAppId(appId.toString());
        }
        Object isolationOrg = showParameter.getCustomParam("isolationorg");
        if (isList && showParameter instanceof ListShowParameter && "false".equals(String.valueOf(isolationOrg))) {
            ((ListShowParameter) showParameter).setIsolationOrg(false);
        }
    }

    /**
     * Whether the app (by its number, e.g. TmcAppEnum.CFM.getValue()) is set as related: its
     * org-independent parameter "relateapp" is true. Unset means not related.
     */
    public static boolean isRelateAppSet(String appNumber) {
        String appId = appNumber;
        for (TmcAppEnum app : TmcAppEnum.values()) {
            if (app.getValue().equals(appNumber)) {
                appId = app.getId();
                break;
            }
        }
        Object value = SystemParamServiceHelper.getAppParameter(appId, 0L, PARAM_RELATEAPP);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * A loan bill may be pushed when it is confirmed or needs no confirmation (status empty or
     * "noneed"); an unconfirmed bill may not.
     */
    public static boolean pushOpConfirmStatusValid(DynamicObject loanBill) {
        String confirmStatus = loanBill.getString("confirmstatus");
        return EmptyUtil.isEmpty(confirmStatus) || CONFIRMSTATUS_CONFIRMED.equals(confirmStatus)
                || CONFIRMSTATUS_NONEED.equals(confirmStatus);
    }

    /**
     * The bill form of the page: a list gives the form it lists, a bill its own form id.
     */
    public static String getFormIdByShowParameter(IFormView view) {
        FormShowParameter showParameter = view.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            return ((ListShowParameter) showParameter).getBillFormId();
        }
        return showParameter.getFormId();
    }
}
