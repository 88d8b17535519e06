// Replacement for the maker's treasury library (kd.tmc.fbp): data access, delegating to the host's service helpers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, fields);
    }

    /**
     * The first object matching the filters, or null.
     */
    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String fields) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, fields);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, fields, filters);
    }

    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, pk);
    }
}
