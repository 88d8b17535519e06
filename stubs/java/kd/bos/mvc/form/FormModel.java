// Stand-in for the host platform (kd.bos): the model of an opened form.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormModel extends AbstractFormDataModel {
    public FormModel(MainEntityType type, DynamicObject dataEntity) {
        super(type, dataEntity);
    }
}
