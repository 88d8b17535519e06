/*
 * Shows how an interest amount was calculated by filling the "entry" grid with one row per period,
 * taken from a JSON interest bill passed as the "intdetail" show parameter. After data binding, it
 * first trims the interest-category dropdown according to the parent form. If "loanbillid" names
 * an existing cfm_loanbill, the JSON is read as extended detail, and each period's rate and
 * interest are split into benchmark and floating parts using the loan's interest type, rate sign
 * and float point. Otherwise, or when the JSON has no extended details, it is read as plain detail
 * and the four split columns are hidden. In both paths, rows are sorted by begin date before the
 * grid is filled.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.PreintTypeEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利息明细
 */
public class IntbillDetailEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loanIntDetailInfo();
    }

    /**
     * 显示利息计算的明细
     */
    private void loanIntDetailInfo(){
        // The dropdown is adjusted before any early return, so it changes even when no detail
        // string is passed.
        initIntTypeComb();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object currency = customParams.get("currency");
        String callIntStr = (String) customParams.get("intdetail");
        // Without intdetail the grid stays empty.
        if (EmptyUtil.isEmpty(callIntStr)) return;
        Object loanId = customParams.get("loanbillid");
        if (EmptyUtil.isNoEmpty(loanId)) {
            // Only the loan's interest type, rate sign and float point are read, for the rate
            // split.
            DynamicObject loanInfo = QueryServiceHelper.queryOne("cfm_loanbill", "id,interesttype,ratesign,ratefloatpoint",
                new QFilter[]{new QFilter("id", "=", loanId)});
            // A loanbillid that matches no loan falls through to the plain path.
            if (EmptyUtil.isNoEmpty(loanInfo)) {
                doCfmBiz(currency, callIntStr, loanInfo);
                return;
            }
        }
        doOtherBiz(currency, callIntStr);
    }

    /**
     * Fills the grid from plain IntBillDetailInfo rows, which carry no benchmark or floating
     * split.
     */
    private void doOtherBiz(Object currency, String callIntStr) {
        // 无借款单信息时，使用利息明细缓存中的计算数据
        IntBillInfo intBillInfo = SerializationUtils.fromJsonString(callIntStr, IntBillInfo.class);
        // An empty parse result leaves the grid untouched.
        if (EmptyUtil.isEmpty(intBillInfo)) {
            return;
        }
        // This path has no values for the split columns, so they are hidden.
        getView().setVisible(false, "floatrate","floatint","benchmarkrate","benchmarkint");
        List<IntBillDetailInfo> details = intBillInfo.getDetails();
        if (EmptyUtil.isEmpty(details)) return;
        // Sorts the parsed list in place; a null begin date would make the comparator throw.
        details.sort(Comparator.comparing(IntBillDetailInfo::getBeginDate));
        List<Map<String, Object>> dataMap = new ArrayList<>(details.size());
        for (IntBillDetailInfo intDetail : details) {
            Map<String, Object> data = new HashMap<>();
            data.put("startdate", intDetail.getBeginDate());
            data.put("enddate", intDetail.getEndDate());
            data.put("intdays", intDetail.getDays());
            data.put("principle", intDetail.getPrinciple());
            data.put("rate", intDetail.getRate());
            // intdate shows the period's begin date, the same value as startdate.
            data.put("intdate", intDetail.getBeginDate());
            data.put("currency", currency);
            data.put("totalint", intDetail.getAmount());
            data.put("basis", intDetail.getBasisDay());
            // A detail without an interest type throws NullPointerException here.
            data.put("intcategory", intDetail.getIntType().getValue());
            dataMap.add(data);
        }
        // Fills the entry rows in the model; updateView then redraws the grid.
        TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel)this.getModel(), dataMap);
        this.getView().updateView("entry");
    }

    private void doCfmBiz(Object currency, String callIntStr, DynamicObject loanInfo) {
        // loanId若不为空，则使用利息明细缓存中的计算数据
        IntBillExtInfo intBillInfo = SerializationUtils.fromJsonString(callIntStr, IntBillExtInfo.class);
        List<IntBillDetailExtInfo> details = intBillInfo.getExtDetails();
        if (EmptyUtil.isEmpty(details)) {
            // With no extended details, the same JSON string is parsed again as a plain
            // IntBillInfo.
            doOtherBiz(currency, callIntStr);
        } else {
            details.sort(Comparator.comparing(IntBillDetailInfo::getBeginDate));
            List<Map<String, Object>> dataMap = new ArrayList<>(details.size());
            String interestType = loanInfo.getString("interesttype");
            boolean isFloatRate = InterestTypeEnum.isFloat(interestType);
            String rateSign = loanInfo.getString("ratesign");
            BigDecimal rateFloatpoint = loanInfo.getBigDecimal("ratefloatpoint");
            for (IntBillDetailExtInfo intDetail : details) {
                Map<String, Object> data = new HashMap<>();
                data.put("startdate", intDetail.getBeginDate());
                data.put("enddate", intDetail.getEndDate());
                data.put("intdays", intDetail.getDays());
                data.put("principle", intDetail.getPrinciple());
                data.put("rate", intDetail.getRate());
                data.put("intdate", intDetail.getBeginDate());
                data.put("currency", currency);
                BigDecimal totalRate = intDetail.getRate();
                BigDecimal totalInt = intDetail.getTotalInt();
                // Prefers totalInt and falls back to the detail amount when it is missing.
                totalInt = EmptyUtil.isEmpty(totalInt) ? intDetail.getAmount() : totalInt;
                // 浮动利率/浮动利息，基准部分为总额减去浮动部分
                BigDecimal resPointRate = InterestCalcHelper.getPointRate(isFloatRate, rateSign, rateFloatpoint, intDetail.getFloatRate());
                BigDecimal resPointInt = InterestCalcHelper.getPointInt(totalRate, totalInt, resPointRate);
                data.put("floatrate", resPointRate);
                data.put("floatint", resPointInt);
                // For example, a total rate of 4.35 with a floating rate of 0.5 shows a benchmark
                // rate of 3.85, and a total interest of 1000 with floating interest of 115 shows a
                // benchmark interest of 885.
                data.put("benchmarkrate", totalRate.subtract(resPointRate));
                data.put("benchmarkint", totalInt.subtract(resPointInt));
                data.put("totalint", totalInt);
                data.put("basis", intDetail.getBasisDay());
                data.put("intcategory", intDetail.getIntType().getValue());
                dataMap.add(data);
            }
            TmcViewInputHelper.batchFillEntity("entry", (AbstractFormDataModel)this.getModel(), dataMap);
            this.getView().updateView("entry");
        }
    }

    /**
     * 提前收息时下拉框只显示当期利息选项
     */
    private void initIntTypeComb() {
        ComboEdit categoryComb = this.getControl("intcategory");
        // Looks up the parent form by its page id without its plugins; if there is no parent view
        // or model, the form's default dropdown items stay.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (EmptyUtil.isEmpty(parentView)) {
            return;
        }
        IDataModel pModel = parentView.getModel();
        if (EmptyUtil.isEmpty(pModel)) {
            return;
        }
        Object currentIntType = this.getView().getFormShowParameter().getCustomParams().get("currentinttype");
        String pModelName = pModel.getDataEntityType().getName();
        // A "currentinttype" parameter or an ifm_intbill_batch_current parent marks a
        // current-interest context.
        boolean isCurrentInt = EmptyUtil.isNoEmpty(currentIntType) || pModelName.equals("ifm_intbill_batch_current");
        // An ifm_intbill_batch_pre parent whose interesttype is the current-interest value also
        // counts.
        boolean isCurrentPre = pModelName.equals("ifm_intbill_batch_pre") && PreintTypeEnum.CURRENTINT.getValue().equals(pModel.getValue("interesttype"));
        // Outside both contexts the dropdown is replaced with normal, overdue and extend; inside
        // them the form's own items are kept.
        if (!isCurrentInt && !isCurrentPre) {
            List<ComboItem> comboItems = new ArrayList<>(2);
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("正常利息", "IntbillDetailEdit_0","tmc-cfm-formplugin")), "normal"));
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("逾期利息", "IntbillDetailEdit_1", "tmc-cfm-formplugin")), "overdue"));
            comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("展期利息", "IntbillDetailEdit_2", "tmc-cfm-formplugin")), "extend"));
            categoryComb.setComboItems(comboItems);
        }
    }

}
