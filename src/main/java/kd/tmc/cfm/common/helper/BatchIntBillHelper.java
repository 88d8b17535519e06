package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量利息单辅助类
 */
public class BatchIntBillHelper {

    private static final String DEFAULT_NAV_FORM = "cfm_navigate_addnew";

    /**
     * 新增导航界面；未知视图用融资的导航界面
     */
    public static String getAddNewNavFormId(BatchIntViewInfoEnum viewInfo) {
        return viewInfo == null ? DEFAULT_NAV_FORM : viewInfo.getNavFormId();
    }

    /**
     * 显示分录行的利息明细
     */
    public static void loanIntDetailInfo(DynamicObject entry, AbstractFormPlugin plugin, IDataModel model) {
        showIntDetail(entry, plugin, "ifm_intbill_detail");
    }

    /**
     * 显示分录行的利息明细（SOFR 利率）
     */
    public static void loanSofrIntDetailInfo(DynamicObject entry, AbstractFormPlugin plugin, IDataModel model) {
        showIntDetail(entry, plugin, "ifm_intbillsofr_detail");
    }

    /**
     * Opens the detail form inside the batch form with the row's calculation
     * (intdetail_tag JSON), its loan bill id and the loan currency id. The host sets the batch
     * view as the parent page, which the detail form reads back.
     */
    private static void showIntDetail(DynamicObject entry, AbstractFormPlugin plugin, String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam("intdetail", entry.getString("intdetail_tag"));
        showParameter.setCustomParam("loanbillid", entry.getLong("loanbillid"));
        DynamicObject currency = entry.getDynamicObject("loancurrency");
        if (currency == null) {
            currency = entry.getDynamicObject("currency");
        }
        showParameter.setCustomParam("currency", currency == null ? null : currency.getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 批量结息的单据转换：左边源单（借款单），右边目标单（利息单）
     */
    public static Pair<String, String> getBatchIntBotpPair(String dataSource) {
        if (DataSourceEnum.isIfm(dataSource)) {
            return Pair.of("ifm_loanbill", "ifm_interestbill");
        }
        return Pair.of("cfm_loanbill", "cfm_interestbill");
    }

    /**
     * 利息摘要, e.g. "LB-001 interest to 2024-01-30: 3000.00 CNY". The amount is shown at the
     * currency's precision; without a currency it is shown as it is.
     */
    public static String genIntComment(DynamicObject loanBill, BatchIntViewInfoEnum viewInfo, Date bizDate, BigDecimal amount, DynamicObject currency) {
        String billNo = loanBill == null ? "" : loanBill.getString("billno");
        String date = bizDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(bizDate);
        BigDecimal intAmount = amount == null ? BigDecimal.ZERO : amount;
        String currencyNo = "";
        if (currency != null) {
            intAmount = intAmount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
            currencyNo = currency.getString("number");
        }
        return ResManager.loadKDString("%1$s interest to %2$s: %3$s %4$s", "BatchIntBillHelper_0", "tmc-cfm-common",
                billNo, date, intAmount.toPlainString(), currencyNo).trim();
    }

    /**
     * Splits amount over the syndicate rows by their share (s_loanamount), rounded HALF_UP at the
     * currency's precision. With lastTakesRemainder the last row gets amount minus the other
     * rows, so the rows add up exactly: 100 over shares 1:1:1 gives 33.33, 33.33, 33.34. Rows
     * without any share get nothing written.
     */
    public static void setSlBankEntryAmount(List<DynamicObject> rows, BigDecimal amount, String amountField, DynamicObject currency, boolean lastTakesRemainder) {
        if (rows == null || rows.isEmpty() || amount == null) {
            return;
        }
        BigDecimal totalShare = rows.stream().map(r -> r.getBigDecimal("s_loanamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (totalShare.signum() == 0) {
            return;
        }
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal assigned = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal rowAmount;
            if (lastTakesRemainder && i == rows.size() - 1) {
                rowAmount = amount.subtract(assigned);
            } else {
                rowAmount = amount.multiply(row.getBigDecimal("s_loanamount")).divide(totalShare, precision, RoundingMode.HALF_UP);
            }
            assigned = assigned.add(rowAmount);
            row.set(amountField, rowAmount);
        }
    }
}
