package kd.tmc.cfm.formplugin.loanbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 借款单界面辅助类
 */
public class LoanBillFormHelper {

    /**
     * Limits the currency F7 to the currencies the loan's product allows (the product's
     * multi-select "currency", rows holding fbasedataid). No product, or a product without
     * currencies, leaves the F7 unfiltered.
     */
    public static void currencyF7Evt(BeforeF7SelectEvent evt, IDataModel model, IFormView view, DynamicObject productFactory) {
        if (productFactory == null || !productFactory.containsProperty("currency")) {
            return;
        }
        DynamicObjectCollection currencys = productFactory.getDynamicObjectCollection("currency");
        List<Object> currencyIds = new ArrayList<>(currencys.size());
        for (DynamicObject row : currencys) {
            DynamicObject currency = row.getDynamicObject("fbasedataid");
            if (currency != null) {
                currencyIds.add(currency.getPkValue());
            }
        }
        if (currencyIds.isEmpty()) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", currencyIds));
    }
}
