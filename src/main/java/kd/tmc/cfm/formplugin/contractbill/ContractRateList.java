/*
 * Replaces the list's data provider so that each fetched page of contract rows is post-processed
 * before display. The list fills in a latest interest rate and a composite cost rate, and it
 * blanks term and end date for no-fixed-term contracts or perpetual bonds. getData first fetches
 * the page, then batch-loads what the shown columns need. That means extension and rate-adjustment
 * bill rates plus reference market rates for the latest-rate column, and cost-service results for
 * the cost column. It then applies the per-row setters in one pass. getLatestReferRateNum fills
 * doneReferRateMap as an output, with rates keyed by close-off date for closed contracts, and it
 * returns today's rates for all other contracts.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.AdjustEleEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.enums.RateSignEnum;
import kd.tmc.cfm.mservice.api.CompCostService;
import kd.tmc.cfm.mservice.compcost.CompCostServiceImpl;
import kd.tmc.fbp.common.bean.CompCostBean;
import kd.tmc.fbp.common.bean.CompCostRateBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 合同通用利率页面插件
 */
public class ContractRateList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ContractRateList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Each call to getData for a page goes through this provider, so all enrichment is limited
        // to the rows of that page.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                long t1 = System.currentTimeMillis();
                // The base provider runs the real list query, and an empty page is returned
                // untouched because there is no first row to read the property set from.
                DynamicObjectCollection collection = super.getData(start, limit);
                if (EmptyUtil.isEmpty(collection)) {
                    return collection;
                }
                // These are the names of the columns configured on the list, which decide whether
                // the rate and cost work is done at all.
                Set<String> listFields = getListFields().stream()
                        .map(ListField::getFieldName).collect(Collectors.toSet());
                // 获取列表第一行数据属性
                DynamicObject dynamicObject = collection.get(0);
                // The first row's type is taken as the type of every row on the page, so later
                // containsKey checks on it apply to all rows.
                DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
                // 获取浮动利率合同参考利率数值
                boolean containLastRate = listFields.contains("latestrate");
                // The latest rate is only computed when the column is shown and the rows actually
                // carry both the target property and the interest type that drives the choice of
                // branch.
                containLastRate = containLastRate && properties.containsKey("latestrate") && properties.containsKey("interesttype");
                Map<Long, BigDecimal> idRateMap = null;
                // getLatestReferRateNum fills this map, keyed by reference-rate number and then
                // close-off date, for contracts that are closed.
                Map<String, Map<Date, BigDecimal>> doneReferRateMap = new HashMap<>();
                Map<String, Map<Date, BigDecimal>> referRateMapTmp = null;
                if (containLastRate) {
                    idRateMap = getRateByExtendAndAdjust(collection);
                    referRateMapTmp = getLatestReferRateNum(collection, properties, doneReferRateMap);
                }
                String entityName = this.getEntityType().getName();

                // 获取合同综合成本
                Map<Long, BigDecimal> rateMap = null;
                boolean containCostrate = listFields.contains("compcostrate");
                if(containCostrate){
                    // When the cost column is shown but the row type has no such property, one is
                    // added so that the later set of compcostrate has a property to write to.
                    if(!properties.containsKey("compcostrate")){
                        addDynamicProp(collection);
                    }
                    List<Object> ids = collection.stream().map(row -> row.get("id")).collect(Collectors.toList());
                    CompCostService compCostService = new CompCostServiceImpl();
                    // Contract ids go to the cost service, which returns cost beans, then rate
                    // beans, and finally a map from bill id to rate; Collectors.toMap throws if
                    // two beans share a bill id.
                    List<CompCostBean> costBeans = compCostService.calcCompCostForContract(ids);
                    List<CompCostRateBean> rateBeans = compCostService.calCompCostRateForContract(costBeans);
                    rateMap = rateBeans.stream().collect(Collectors.toMap(o -> o.getBillId(), o -> o.getRateAmt()));
                }

                // The entity cfm_loancontract_bo skips the latest-rate and no-fixed-term handling
                // and only gets the perpetual-bond blanking.
                boolean isLoanContractBond = StringUtils.equals("cfm_loancontract_bo",entityName);
                for (DynamicObject v : collection) {
                    // 债券合同不设置最新利率
                    if (!isLoanContractBond) {
                        if(containLastRate){
                            setLatestRate(v,properties,idRateMap,referRateMapTmp,doneReferRateMap);
                        }
                        setNoFixedTerm(v, properties);
                    }
                    //永续债券期限、到期日置空
                    if (isLoanContractBond) {
                        perpetualBond(v, properties);
                    }

                    //综合成本率
                    if (containCostrate) {
                        calcCompCostRate(v, rateMap);
                    }
                }
                // The logged time covers the base query and all the enrichment in this method.
                long t2 = System.currentTimeMillis();
                logger.info("最新利率查询用时： {} ms", (t2 - t1));
                return collection;
            }

            private void calcCompCostRate(DynamicObject bill, Map<Long, BigDecimal> rateMap) {
                // A row whose id is absent from rateMap gets a null composite cost rate.
                bill.set("compcostrate", rateMap.get(bill.getLong("id")));
            }

            /**
             * 列表添加动态属性
             * @param rows 列表行数据
             */
            private void addDynamicProp(DynamicObjectCollection rows){
                // The property is added to the collection's shared type, so every row on the page
                // gains it at once.
                DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
                DecimalProp addProp = new DecimalProp();
                addProp.setName("compcostrate");
                addProp.setDisplayName(new LocaleString("compcostrate"));
                properties.add(addProp);
            }

            private void setNoFixedTerm(DynamicObject v, DataEntityPropertyCollection properties){
                // Rows flagged as no fixed term, outside the lease and cfm_loancontract_bo forms,
                // lose their end date and show a single space as their term.
                if(!ContractRateList.this.getBillFormId().equals("fl_leasecontractbill")
                        && !ContractRateList.this.getBillFormId().equals("cfm_loancontract_bo")
                        && properties.containsKey("isnofixedterm") && v.getBoolean("isnofixedterm")){
                    if(properties.containsKey("enddate")){
                        v.set("enddate",null);
                    }
                    if(properties.containsKey("term")){
                        v.set("term"," ");
                    }
                }
            }

            private void setLatestRate(DynamicObject v, DataEntityPropertyCollection properties,
                                       Map<Long, BigDecimal> idRateMap, Map<String, Map<Date, BigDecimal>> referRateMapTmp, Map<String, Map<Date, BigDecimal>> doneReferRateMap ){
                // 查询的日期
                Date date = DateUtils.getCurrentDate();
                // A closed contract is priced as of its close-off date; this date is only used in
                // the closed branch further down.
                if (properties.containsKey("contractstatus") && ContractStatusEnum.isDone(v.getString("contractstatus"))) {
                    date = v.getDate("closeoffdate");
                }
                // 非浮动利率，直接取执行利率
                if (!InterestTypeEnum.isFloat(v.getString("interesttype"))) {
                    // For a non-float rate, a rate from an extension or adjustment bill wins only
                    // when the row has a renewal expiry date and getRateByExtendAndAdjust produced
                    // a rate for it; otherwise the contract's own interestrate is used.
                    if (v.containsProperty("renewalexpiredate") && EmptyUtil.isNoEmpty(v.getDate("renewalexpiredate"))
                            && EmptyUtil.isNoEmpty(idRateMap.get(v.getLong("id")))) {
                        v.set("latestrate", idRateMap.get(v.getLong("id")));
                    } else {
                        v.set("latestrate", v.get("interestrate"));
                    }
                    return;
                }

                // 不包含关联参考利率字段
                if (!properties.containsKey("referencerate")) {
                    return;
                }
                DynamicObject referenceRate = v.getDynamicObject("referencerate");
                if (EmptyUtil.isEmpty(referenceRate)) {
                    // 参考利率为空时，最新利率为空
                    v.set("latestrate", null);
                    return;
                }
                BigDecimal rate = BigDecimal.ZERO;
                try {
                    // 已结束合同，取结束日期的参考利率
                    if (ContractStatusEnum.isDone(v.getString("contractstatus"))) {
                        // A missing reference number gives zero, while a known number with no
                        // entry for this close-off date gives null.
                        Map<Date, BigDecimal> dateBigDecimalMap = doneReferRateMap.get(referenceRate.getString("number"));
                        rate = dateBigDecimalMap != null ? dateBigDecimalMap.get(date) : BigDecimal.ZERO;
                    } else {
                        // 其他合同，取当天的参考利率
                        Map<Date, BigDecimal> refermap = referRateMapTmp.get(referenceRate.getString("number"));
                        // Today's map was queried for the single day from now to now, so its first
                        // value is taken as today's rate, and an absent or empty map falls back to
                        // zero.
                        rate =  refermap!=null? refermap.values().stream().findFirst().orElse(BigDecimal.ZERO) :BigDecimal.ZERO;
                    }
                } catch (Exception e) {
                    // Any failure in the lookup is logged, and the row shows its starting interest
                    // rate instead.
                    logger.error(e);
                    v.set("latestrate", v.get("startinterestrate"));
                    return;
                }
                // 当日参考利率为空时，最新利率为空
                if (EmptyUtil.isEmpty(rate)) {
                    v.set("latestrate", null);
                    return;
                }
                // When the floating-point field or sign field is missing, the float defaults to
                // zero added, so the reference rate is shown as is.
                BigDecimal rateFloatPoint = properties.containsKey("ratefloatpoint") ? v.getBigDecimal("ratefloatpoint") : BigDecimal.ZERO;
                String rateSign = properties.containsKey("ratesign") ? v.getString("ratesign") : RateSignEnum.ADD.getValue();
                BigDecimal rateFloat = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                    // 非空场景， 转化利率浮点
                    rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 20, RoundingMode.HALF_UP);
                    // 浮点利率符号为减时， 浮点利率取负数
                    if (RateSignEnum.isSubtract(rateSign)) {
                        rateFloat = rateFloat.negate();
                    }
                }
                v.set("latestrate", rate.add(rateFloat));
            }


            // A bond whose financial product is missing or null counts as not perpetual; a
            // perpetual one has its term and end date cleared.
            private void perpetualBond(DynamicObject v, DataEntityPropertyCollection properties) {
                if (!properties.containsKey("finproduct")) {
                    return;
                }

                Boolean isPerpetual = Optional.ofNullable(v.getDynamicObject("finproduct"))
                        .map(r -> r.getBoolean("perpetualbond")).orElse(false);
                if (!isPerpetual) {
                    return;
                }

                if (properties.containsKey("term")) {
                    v.set("term", null);
                }

                if (properties.containsKey("enddate")) {
                    v.set("enddate", null);
                }
            }

            /**
             * 按延期单与利率调整单取合同最新执行利率：
             * 同一合同各取日期最晚的一张单据；两者均有利率且延期到期日早于调整生效日期时取调整后利率，
             * 否则取延期利率；只有调整单时取调整后利率。
             */
            private Map<Long, BigDecimal> getRateByExtendAndAdjust(DynamicObjectCollection collection){
                Map<Long, BigDecimal> idRateMap = new HashMap<>();
                // Both bill queries below use the ids of the current page only, and they keep only
                // bills whose date has already been reached today.
                Object[] contractIds =  collection.stream().map(o ->  o.getLong("id")).toArray();
                QFilter extentBillFilter = new QFilter("sourcebillid","in",contractIds)
                        .and("prevrenewalexpiredate","<=",DateUtils.getCurrentDate())
                        .and("isadjustinterestrate","=",true);
                DynamicObjectCollection extendBillDatas = QueryServiceHelper.query("cfm_contractextendbill",
                        "id,sourcebillid,prevrenewalexpiredate,renewalinterestrate",extentBillFilter.toArray());
                // When one contract has several extension bills, the merge keeps the one with the
                // latest prevrenewalexpiredate; on a tie, the bill met first is kept.
                Map<Long, DynamicObject> extendBillMap = extendBillDatas.stream()
                        .collect(Collectors.toMap(o -> o.getLong("sourcebillid"), Function.identity(),
                                (a, b) -> a.getDate("prevrenewalexpiredate").compareTo(b.getDate("prevrenewalexpiredate")) >= 0 ? a : b));

                QFilter rateAdjustFilter = new QFilter("loancontractbill","in",contractIds)
                        .and("adjusteffectdate","<=",DateUtils.getCurrentDate())
                        .and("adjustele","=",AdjustEleEnum.ADJUSTCONTRACT.getValue());
                DynamicObjectCollection rateAdjustDatas = QueryServiceHelper.query("cfm_rateadjustbill",
                        "id,loancontractbill,adjusteffectdate,afterinterestrate",rateAdjustFilter.toArray());
                // In the same way, when a contract has several adjustment bills, the one with the
                // latest effective date is kept per contract.
                Map<Long, DynamicObject> rateAdjustMap = rateAdjustDatas.stream()
                        .collect(Collectors.toMap(o -> o.getLong("loancontractbill"), Function.identity(),
                                (a, b) -> (a.getDate("adjusteffectdate").compareTo(b.getDate("adjusteffectdate")) >= 0 ? a : b)));

                extendBillMap.forEach((k, v) -> {
                    boolean hasRenewalinterestrate = EmptyUtil.isNoEmpty(v) && EmptyUtil.isNoEmpty(v.getBigDecimal("renewalinterestrate"));
                    boolean hasAfterinterestrate = EmptyUtil.isNoEmpty(rateAdjustMap.get(k)) && EmptyUtil.isNoEmpty(rateAdjustMap.get(k).getBigDecimal("afterinterestrate"));
                    // For example, an extension rate of 4.0 expiring before an adjustment to 3.8
                    // takes effect gives 3.8. If the adjustment takes effect on or before the
                    // expiry, the result is 4.0, even when the renewal rate is empty.
                    idRateMap.put(k, hasRenewalinterestrate &&
                            hasAfterinterestrate && v.getDate("prevrenewalexpiredate").before(rateAdjustMap.get(k).getDate("adjusteffectdate")) ?
                            rateAdjustMap.get(k).getBigDecimal("afterinterestrate") : v.getBigDecimal("renewalinterestrate"));
                    // Removing the adjustment bill here leaves rateAdjustMap holding only
                    // contracts without an extension bill, which the next loop handles.
                    rateAdjustMap.remove(k);
                });
                rateAdjustMap.forEach((k, v) -> {
                    // A contract that has only an adjustment bill gets an entry only if its
                    // adjusted rate is non-empty, so setLatestRate falls back to interestrate
                    // otherwise.
                    if (EmptyUtil.isNoEmpty(v.getBigDecimal("afterinterestrate"))) {
                        idRateMap.put(k, v.getBigDecimal("afterinterestrate"));
                    }
                });
                return idRateMap;
            }

        });
    }

    /**
     * Splits the page's float-rate rows into closed and open contracts by reference-rate number.
     * It fetches rates for the open ones in one batch call for today, and for the closed ones one
     * call per close-off date.
     */
    private  Map<String, Map<Date, BigDecimal>> getLatestReferRateNum(DynamicObjectCollection collection,
                        DataEntityPropertyCollection properties,Map<String, Map<Date, BigDecimal>> doneReferRateMap){
        // 参考利率代码
        Set<String> referNumSet = new HashSet<>();
        Map<String, List<Date>> doneContractMap = new HashMap<>();
        collection.forEach(v -> {
            // 不包含浮动利率字段
            if (!properties.containsKey("latestrate") || !properties.containsKey("interesttype")) {
                return;
            }
            // 不包含合同状态字段
            if (!properties.containsKey("contractstatus")) {
                return;
            }
            // 非浮动利率，直接取执行利率，跳过
            if (!InterestTypeEnum.FLOAT.getValue().equals(v.get("interesttype"))) {
                return;
            }
            // 不包含关联参考利率字段
            if (!properties.containsKey("referencerate")) {
                return;
            }
            DynamicObject referenceRate = v.getDynamicObject("referencerate");
            if (EmptyUtil.isEmpty(referenceRate)) {
                return;
            }
            // 已结束合同，记录结束日期
            if (ContractStatusEnum.DONE.getValue().equals(v.get("contractstatus"))) {
                // Several closed contracts can share one reference number, so their close-off
                // dates are collected into one list; the same date repeated is fetched again but
                // stored once.
                List<Date> dateList = doneContractMap.getOrDefault(referenceRate.getString("number"), new ArrayList<>());
                dateList.add(v.getDate("closeoffdate"));
                doneContractMap.put(referenceRate.getString("number"), dateList);
            } else {
                referNumSet.add(referenceRate.getString("number"));
            }
        });
        Date now = DateUtils.getCurrentDate();
        Map<String,Map<Date,BigDecimal>> referRateMap = new HashMap<>();
        // 取当天的参考利率
        if(EmptyUtil.isNoEmpty(referNumSet)){
             // Only numbers from open contracts are queried, and with no open contracts the
             // returned map stays empty.
             referRateMap = MarketDataHelper.batchReferRate(referNumSet, now, now);
        }

        // 已结束合同按结束日期取参考利率
        if (!doneContractMap.isEmpty()) {
            for (Map.Entry<String, List<Date>> doneContract : doneContractMap.entrySet()) {
                String referNum = doneContract.getKey();
                List<Date> dateList = doneContract.getValue();
                for (Date date : dateList) {
                    // Each closed contract's rate is looked up individually on its close-off date
                    // and stored under that date for setLatestRate.
                    BigDecimal rate = MarketDataServiceHelper.referRate(referNum, date, false);
                    Map<Date, BigDecimal> dateBigDecimalMap = doneReferRateMap.getOrDefault(referNum, new HashMap<>());
                    dateBigDecimalMap.put(date, rate);
                    doneReferRateMap.put(referNum, dateBigDecimalMap);
                }
            }
        }
        return referRateMap;
    }

    /**
     * The form id comes from the list control billlistap, and setNoFixedTerm uses it to exclude
     * the lease and cfm_loancontract_bo forms.
     */
    private String getBillFormId() {
        BillList billList = this.getControl("billlistap");
        return billList.getBillFormId();
    }
}
