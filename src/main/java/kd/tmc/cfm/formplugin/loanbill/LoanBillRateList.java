/*
 * Post-processes each page of a loan-bill list before display. It swaps in a list data provider
 * whose getData fetches the page and then, only for the unified-borrowing form, registers four
 * extra columns. It also fills each bill's latest effective annual rate and blanks term and expiry
 * for open-ended loans and perpetual bonds. packageData then computes those four unified-borrowing
 * columns per row, prorating the linked loan bill's repaid principal, paid interest and
 * outstanding interest by the row's used amount.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class LoanBillRateList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(LoanBillRateList.class);

    /**
     * Dotted entry path shared by the rate query's filters and the merge that picks the latest
     * adjustment per bill.
     */
    public static final String ENTRY_RA_EFFECTDATE = "rateadjust_entry.ra_effectdate";

    public void packageData(PackageDataEvent e) {
        packageUnifyData(e.getRowData());
    }

    /**
     * 替换列表数据提供者：追加统借统还列、设置最新利率、处理无固定期限及永续债的期限展示
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Captured so the anonymous provider can test the form id when registering the
        // unified-borrowing columns.
        final BillList billList = (BillList) args.getSource();
        args.setListDataProvider(new ListDataProvider() {
            @SuppressWarnings("unchecked")
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dataList = super.getData(start, limit);
                // An empty page is returned untouched, which also keeps the dataList.get(0) lookup
                // below from failing.
                if (dataList.isEmpty()) {
                    return dataList;
                }
                long t1 = System.currentTimeMillis();
                String entityName = getEntityType().getName();
                // 统借统还
                addUnifyListProps(billList, dataList);
                // 判断是否有最新利率进行追加
                DataEntityPropertyCollection properties = dataList.get(0).getDynamicObjectType().getProperties();
                Map<Long, DynamicObject> latestRateMap = null;
                // Column checks use the first row's type once per page instead of per row.
                boolean containLastRateProp = properties.containsKey("latestrate");
                if (containLastRateProp) {
                    // latestRateMap stays null when the column is absent, and setLatestRate is
                    // only called under the same flag.
                    latestRateMap = getLatestRateMap(dataList);
                }
                boolean containNoFixTermProp = properties.containsKey("isnofixedterm");
                // Perpetual-bond blanking applies only to the bond entity and only when the
                // financial-product field is loaded.
                boolean isPerpBond = StringUtils.equals("cfm_loanbill_bond", entityName) && properties.containsKey("finproduct");

                for (DynamicObject v : dataList) {
                    // 处理无固定期限的期限列展示
                    if (containNoFixTermProp && v.getBoolean("isnofixedterm")) {
                        if (properties.containsKey("expiredate")) {
                            v.set("expiredate", null);
                        }
                        if (properties.containsKey("term")) {
                            v.set("term", " ");
                        }
                    }
                    // 设置最新利率
                    if (containLastRateProp) {
                        setLatestRate(latestRateMap, v);
                    }
                    if (isPerpBond) {
                        // Can run after the open-ended branch on the same row; both only clear
                        // fields, so the order does not matter.
                        hideExpireDateWhenPerpBond(entityName, v, properties);
                    }
                }
                long t2 = System.currentTimeMillis();
                logger.info("列表赋值处理用时： {} ms", t2 - t1);
                return dataList;
            }
        });
    }

    /**
     * Rows with no adjustment effective by the cutoff date are shown with a zero rate rather than
     * left empty.
     */
    private void setLatestRate(Map<Long, DynamicObject> latestRateMap, DynamicObject v) {
        DynamicObject rateObj = latestRateMap.get(v.getLong("id"));
        if (EmptyUtil.isNoEmpty(rateObj)) {
            v.set("latestrate", rateObj.getBigDecimal("rateadjust_entry.ra_yearrate"));
        } else {
            v.set("latestrate", BigDecimal.ZERO);
        }
    }

    /**
     * 如果是永续债则不展示期限和到期日
     */
    private static void hideExpireDateWhenPerpBond(String entityName, DynamicObject v,
        DataEntityPropertyCollection properties) {
        // A row without a financial product counts as not perpetual and keeps its term and expiry.
        Boolean isPerpetual = Optional.ofNullable(v.getDynamicObject("finproduct"))
            .map(r -> r.getBoolean("perpetualbond")).orElse(Boolean.FALSE);
        if (!isPerpetual) {
            return;
        }
        if (properties.containsKey("term")) {
            v.set("term", null);
        }
        if (properties.containsKey("expiredate")) {
            v.set("expiredate", null);
        }
    }

    /**
     * 将其注册进自定义属性中列表中
     */
    private static void addListProps(DynamicObjectCollection dataList, String prop) {
        // The property is named by the full dotted entry path, so rows can hold computed values
        // under that key; its display name is the same string.
        DynamicSimpleProperty addProp = new DynamicSimpleProperty();
        addProp.setName(prop);
        addProp.setDisplayName(new LocaleString(prop));
        dataList.getDynamicObjectType().getProperties().add(addProp);
    }

    private static void addUnifyListProps(BillList billList, DynamicObjectCollection dataList) {
        // Only the unified-borrowing form gets the extra columns; other forms keep the provider's
        // original type.
        if (StringUtils.equals("cfm_loanbill_unifyreturn", billList.getBillFormId())) {
            // 统借统还 已还本金、剩余关联贷款、已还利息、剩余待还利息
            addListProps(dataList, "unifyloanuse_entry.u_payamt");
            addListProps(dataList, "unifyloanuse_entry.u_useloanamt");
            addListProps(dataList, "unifyloanuse_entry.u_payint");
            addListProps(dataList, "unifyloanuse_entry.u_notpayint");
        }
    }

    /**
     * 获取数据包事件 统借统还剩余本金、利息
     * 
     */
    private void packageUnifyData(DynamicObject rowData) {
        // Rows of any other form are left exactly as the provider packaged them.
        String formId = ((ListView) this.getView()).getBillFormId();
        if (!StringUtils.equals("cfm_loanbill_unifyreturn", formId)) {
            return;
        }
        // 获取使用金额
        DataEntityPropertyCollection properties = rowData.getDynamicObjectType().getProperties();
        // Without the used-amount column nothing can be prorated, so the four columns stay unset.
        if (!properties.containsKey("unifyloanuse_entry.u_useamt")) {
            return;
        }
        BigDecimal useAmt = rowData.getBigDecimal("unifyloanuse_entry.u_useamt");
        // 借款单
        DynamicObject loanBill = rowData.getDynamicObject("unifyloanuse_entry.u_loanbillid");
        // A row without a linked loan bill is skipped, leaving its computed columns empty.
        if (EmptyUtil.isEmpty(loanBill)) {
            return;
        }
        // 借款总金额
        BigDecimal drawAmt = loanBill.getBigDecimal("drawamount");
        // 币别精度
        int scale = Optional.ofNullable(rowData.getDynamicObject("currency")).map(r -> r.getInt("amtprecision"))
            .orElse(10);
        // 已还本金 = （使用金额/借款总额）*还款金额
        BigDecimal repayPart = loanBill.getBigDecimal("repayamount").multiply(useAmt).divide(drawAmt, scale,
            RoundingMode.HALF_UP);
        rowData.set("unifyloanuse_entry.u_payamt", repayPart);
        // 剩余关联借款 = 使用金额-已还本金
        rowData.set("unifyloanuse_entry.u_useloanamt", useAmt.subtract(repayPart));
        // 已还利息 = （使用金额/借款总额）*已付利息
        BigDecimal intPart = loanBill.getBigDecimal("payinterestamount").multiply(useAmt).divide(drawAmt, scale,
            RoundingMode.HALF_UP);
        // Same proration as principal, applied to the loan bill's paid interest.
        rowData.set("unifyloanuse_entry.u_payint", intPart);
        // 剩余待还利息 = （使用金额/借款总额）*未付利息
        BigDecimal futureIntPart = loanBill.getBigDecimal("calculaterateamount").multiply(useAmt).divide(drawAmt,
            scale, RoundingMode.HALF_UP);
        // Outstanding interest is prorated from the loan bill's calculated interest amount with
        // the same scale and rounding.
        rowData.set("unifyloanuse_entry.u_notpayint", futureIntPart);
    }

    /**
     * 通过借款单id分组 获取最新浮动利率
     * 
     */
    private Map<Long, DynamicObject> getLatestRateMap(DynamicObjectCollection dataList) {
        // Ids of the current page only, so one query covers all of its rows.
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        Date currentDate = DateUtils.getCurrentDate();
        String selectFields = "id,rateadjust_entry.ra_effectdate,rateadjust_entry.ra_yearrate";
        QFilter qFilter = new QFilter("id", "in", idList);
        // An uncleared bill counts adjustments effective on or before today; a cleared bill counts
        // those effective on or before its clear date, compared in SQL against the fcleardate
        // column.
        QFilter dateFilter1 = QFilter.isNull("cleardate").and(ENTRY_RA_EFFECTDATE, "<=", currentDate);
        QFilter dateFilter2 = QFilter.isNotNull("cleardate").and(QFilter.sqlExpress(ENTRY_RA_EFFECTDATE, "<=", "fcleardate"));
        qFilter.and(dateFilter1.or(dateFilter2));

        // The result has one row per matching rate-adjustment entry, so a bill can appear several
        // times.
        DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill", selectFields, qFilter.toArray());
        // On duplicate ids the entry with the later effective date wins, and equal dates keep the
        // one met first, leaving each bill with its most recent applicable rate.
        return loanBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(),
            (a, b) -> a.getDate(ENTRY_RA_EFFECTDATE).compareTo(b.getDate(ENTRY_RA_EFFECTDATE)) >= 0 ? a : b));

    }
}
