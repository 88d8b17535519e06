/*
 * Checks the loan bill list's push-to-interest-bill operation. For each refused selection it
 * checks the rule broken, reported as a tip, an error or a thrown TmcBizException. On the accepted
 * path, the list opens the navigation dialog, opens the batch bill from the dialog's returned
 * data, and reloads its rows once that bill closes. Loans are saved as audited and drawn, with
 * only the fields a case needs added.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static kd.tmc.cfm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.exception.TmcBizException;

class LoanBillBatchListTest {
    /**
     * Set by open, so open must run before push or refused.
     */
    private ListView list;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private void open(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        list = Host.showForm(parameter);
    }

    /** An audited, drawn bank loan, with the given fields changed. */
    private static Object loan(Object... kv) {
        // Room for the three default field/value pairs, followed by the given pairs.
        Object[] all = new Object[kv.length + 6];
        System.arraycopy(new Object[]{"billstatus", "C", "drawtype", "drawed", "datasource", "cfm"}, 0, all, 0, 6);
        System.arraycopy(kv, 0, all, 6, kv.length);
        // Returns only the primary key, which is what selectRows takes.
        return save("cfm_loanbill", all).getPkValue();
    }

    private boolean push(Object... pks) {
        list.selectRows(pks);
        return list.invokeOperation("pushtointerestbill").isSuccess();
    }

    private void refused(String message, Object... pks) {
        assertFalse(push(pks), message);
        // Errors take precedence over tips, and only the last message is compared.
        List<String> shown = list.getErrors().isEmpty() ? list.getTips() : list.getErrors();
        assertEquals(message, shown.get(shown.size() - 1));
        // Cleared so that the next case reads only its own message.
        list.getTips().clear();
        list.getErrors().clear();
    }

    @Test
    void pushRefusesEachRuleWithTheSourcesMessage() {
        open("cfm_loanbill_b_l");
        DynamicObject noCallInt = save("cfm_productfactory", "iscallint", false);
        // Each case saves a fresh loan that breaks one rule and expects the operation's own
        // message.
        refused("债券发行单的融资品种不计息，不能结息。", loan("productfactory", noCallInt, "datasource", "bond"));
        refused("提款单未确认，不能结息。", loan("confirmstatus", "unconfirm"));
        refused("只有已审核的提款单可以结息。", loan("billstatus", "B"));
        refused("已结清或未放款完成的提款单不能结息。", loan("drawtype", "closeout"));
        refused("已结清或未放款完成的投资单不能结息。", loan("drawtype", "drawing", "datasource", "invest"));
        // Each of the three repayment ways is refused with the same message.
        for (String way : new String[]{"debj", "debx", "dbdx"}) {
            refused("还款方式为等额本金、等额本息或等本等息的提款单不能批量结息。", loan("repaymentway", way));
        }
        // Two loans whose creditor types differ are refused together.
        refused("债权人需同时为结算中心或非结算中心。", loan("creditortype", "settlecenter"), loan("creditortype", "finorg"));
        // None of the refused pushes opened the dialog.
        assertTrue(list.getShownForms().isEmpty());

        DynamicObject callInt = save("cfm_productfactory", "iscallint", true);
        // Both loans pass: both have settlement-center creditors, one is confirmed with an
        // iscallint product, and the other has confirmstatus noneed.
        assertTrue(push(loan("creditortype", "settlecenter", "productfactory", callInt, "confirmstatus", "confirmed"),
                loan("creditortype", "settlecenter", "confirmstatus", "noneed")));
        assertEquals("cfm_navigate_addnew", list.getShownForms().get(0).getFormId());
        assertTrue(list.getTips().isEmpty() && list.getErrors().isEmpty());
    }

    @Test
    void pushOpensTheDialogWhoseResultOpensTheBatchFormThatRefreshesTheList() {
        DynamicObject org = save("bos_org", "name", "A");
        // cfm012 is turned on only for this organization, so a loan with no org set differs from a
        // and b.
        SystemParamServiceHelper.setAppParameter("cfm", (Long) org.getPkValue(), "cfm012", true);
        Object a = loan("org", org);
        Object b = loan("org", org);
        Object notPayable = loan("drawtype", "");
        open("cfm_loanbill_b_l");
        // The list shows all three loans saved before it opened.
        assertEquals(3, list.getData().size());

        assertEquals("已放款或已部分收回或已还清的放款单可以操作结息。",
                assertThrows(TmcBizException.class, () -> push(notPayable)).getMessage());
        // Mixing a with a loan whose org is not set throws, because their cfm012 settings differ.
        TmcBizException mixed = assertThrows(TmcBizException.class, () -> push(a, loan()));
        assertEquals("所选单据借款人组织的按付息计划付息的参数不一致，不能批量付息/收息。", mixed.getMessage());
        assertTrue(list.getShownForms().isEmpty());

        // With at least one payable loan the push succeeds, and the unpayable loan is left out of
        // the dialog's loanbill parameter.
        assertTrue(push(a, b, notPayable));
        FormShowParameter nav = list.getShownForms().get(0);
        assertEquals("cfm_navigate_addnew", nav.getFormId());
        assertEquals(ShowType.Modal, nav.getOpenStyle().getShowType());
        assertEquals(true, nav.getCustomParam("isPayIntByPlan"));
        assertEquals("cfm_intbill_batch_b", nav.getCustomParam("formid"));
        // loanbill is a JSON array of objects, each with an id.
        List<Object> ids = JSON.parseArray((String) nav.getCustomParam("loanbill")).stream()
                .map(o -> ((Map<?, ?>) o).get("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(a, b), ids);

        // These are the keys the dialog returns on confirm; returning them and closing the dialog
        // makes the list open the batch bill.
        Map<String, Object> result = new HashMap<>();
        result.put("calcIntResult", "{}");
        result.put("loanbill", Arrays.asList(a, b));
        result.put("endintdate", "2024-06-30");
        result.put("calcOverInt", "true");
        result.put("payplan", "false");
        FormView dialog = Host.showForm(nav);
        dialog.returnDataToParent(result);
        dialog.close();
        FormShowParameter batch = list.getShownForms().get(1);
        assertEquals("cfm_intbill_batch_b", batch.getFormId());
        assertEquals(ShowType.MainNewTabPage, batch.getOpenStyle().getShowType());
        // The dialog's returned map is passed on unchanged as navparam.
        assertEquals(result, batch.getCustomParam("navparam"));

        // A loan saved after the list loaded is not shown until the list refreshes.
        loan();
        assertEquals(3, list.getData().size());
        ((FormView) Host.showForm(batch)).close();
        // Closing the batch bill refreshes the list: a, b, notPayable, the loan from the mixed
        // case and this last one make 5.
        assertEquals(5, list.getData().size());
    }
}
