// Stand-in for the host platform (kd.bos): an opened bill.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, JSONObject meta, AbstractFormDataModel model) {
        super(parameter, meta, model);
    }
}
