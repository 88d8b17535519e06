/*
 * Keeps an underwriter entry grid consistent with the bill's header amount, where each row's ratio
 * is a percentage and its amount equals the header amount times the ratio divided by 100. New rows
 * get an underwriter type, and rows with the bookrunner flag are limited so that ticking one
 * clears another. Changes to a row's ratio, amount or flag go through underwriteChgEvt. A change
 * to the header amount recalculates every row. Derived values are written with
 * setValWithoutPropChgEvt or inside beginInit/endInit, so the writes do not fire propertyChanged
 * again and loop.
 */
package kd.tmc.cfm.formplugin.contractbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;

/**
 * @Description 多主承销录入
 */
public class ContractUnderwriterEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        // After data is bound, the type, underwriter, ratio and amount columns of the grid are
        // marked as required input.
        TmcViewInputHelper.registerMustInput(this.getView(), new String[]{"e_underwritertype", "e_underwriter", "e_underwriteratio",
                "e_underwriteamount"});
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if ("underwriter_entry".equals(entryProp.getName())){
            // Only the first added row's index is checked: row 0 becomes lead and bookrunner, and
            // any later row becomes joint.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            if(rowIndex == 0){
                this.getModel().setValue("e_underwritertype","lead",rowIndex);
                this.getModel().setValue("e_isbookrunner",true,rowIndex);
            }else {
                this.getModel().setValue("e_underwritertype","joint",rowIndex);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "e_underwriteratio":
            case "e_underwriteamount":
            case "e_isbookrunner":
                underwriteChgEvt(e);
                break;
            case "amount":
                amountChgEvt();
                break;
            case "guarantee":
                guaranteePropChange(e);
                break;
            default:
                break;
        }

    }

    /**
     * 增信措施变化事件
     */
    private void guaranteePropChange(PropertyChangedArgs e) {
        // The guarantee value is handled as a string of selected options; when the helper sees the
        // select-all option newly chosen, every option is written back without firing this event
        // again.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // 选择了全选选项时候，勾选所有选项
        if (GuaranteeWayEnum.isAllNumValueSelect((String) newValue, (String) oldValue)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guarantee", GuaranteeWayEnum.genAllGuaranteeWayNumValues());
        }
    }

    private void amountChgEvt() {
        int row = this.getModel().getEntryRowCount("underwriter_entry");
        // beginInit suspends change events, so rewriting each row's amount does not run
        // underwriteChgEvt per row; updateView then refreshes the grid once at the end.
        this.getModel().beginInit();
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("amount");
        // A cleared total counts as zero, so every row amount becomes 0, as in underwriteChgEvt.
        totalAmt = totalAmt == null ? BigDecimal.ZERO : totalAmt;
        for (int rowIndex = 0; rowIndex < row; ++rowIndex) {
            BigDecimal ratio = (BigDecimal) this.getModel().getValue("e_underwriteratio", rowIndex);
            // Ratios are kept and amounts derived from them. For example, a total of 1000 and a
            // ratio of 30 give 300; dividing by 100 always ends, so no scale is needed.
            this.getModel().setValue("e_underwriteamount", ratio.multiply(totalAmt).divide(BigDecimal.valueOf(100L)), rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView("underwriter_entry");
    }

    private void underwriteChgEvt(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("amount");


        keySwitch:
        switch (key) {
            // 承销比例变化事件
            case "e_underwriteratio":
                // With a null or zero total, the row's amount is forced to 0 whatever ratio was
                // typed.
                if (totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_underwriteamount", BigDecimal.ZERO, rowIndex);
                    return;
                }
                // For example, a total of 2000 and a ratio of 25 give an amount of 500.
                BigDecimal underwriteAmt = totalAmt.multiply((BigDecimal) newValue).divide(BigDecimal.valueOf(100L));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_underwriteamount", underwriteAmt, rowIndex);
                break;
            // 承销金额变化事件
            case "e_underwriteamount":
                if (totalAmt != null && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal underWriteAmount = (BigDecimal) newValue;
                    BigDecimal underwriteRatio;
                    BigDecimal rowIndexRatio;

                    EntryGrid entryGrid = this.getControl("underwriter_entry");
                    BigDecimal sum_underWriteAmount = entryGrid.getSum("e_underwriteamount");
                    // The grid sum includes the edited value, so subtracting it leaves the total
                    // of the other rows.
                    sum_underWriteAmount = sum_underWriteAmount.subtract(underWriteAmount);

                    // When this amount exactly fills the remaining balance, the ratio is set to
                    // 100 minus the other ratios so the column sums to 100. For example, with a
                    // total of 3000 split 1000 three ways and the others at 33.33, this row gets
                    // 33.34 instead of 33.33.
                    if (underWriteAmount.compareTo(totalAmt.subtract(sum_underWriteAmount)) == 0) {
                        // 用户手动修改承销金额 使其等于额度的余额 // 本条数据比例赋值余额比例
                        rowIndexRatio = (BigDecimal) this.getModel().getValue("e_underwriteratio", rowIndex);
                        BigDecimal sum_underWriteRatio = entryGrid.getSum("e_underwriteratio").subtract(rowIndexRatio);
                        underwriteRatio = new BigDecimal("100").subtract(sum_underWriteRatio);
                    } else {
                        // 根据总额算出来的比率
                        underwriteRatio = underWriteAmount.divide(totalAmt, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
                    }

                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_underwriteratio", underwriteRatio, rowIndex);
                    break;
                } else {
                    // With no usable total, the ratio is set to 0.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_underwriteratio", BigDecimal.ZERO, rowIndex);
                    return;
                }
            case "e_isbookrunner":
                boolean isBookrunner = (Boolean) newValue;

                // Only ticking the flag acts: the first other row found flagged is cleared and the
                // switch is left. Unticking, or finding no other flagged row, falls through to the
                // default return.
                if (isBookrunner) {
                    int rc = this.getModel().getEntryRowCount("underwriter_entry");
                    boolean _isbookrunner;

                    for (int i = 0; i < rc; ++i) {
                        _isbookrunner = (Boolean) this.getModel().getValue("e_isbookrunner", i);
                        if (_isbookrunner && i != rowIndex) {
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "e_isbookrunner", false, i);
                            break keySwitch;
                        }
                    }
                }
            default:
                return;
        }

    }
}
