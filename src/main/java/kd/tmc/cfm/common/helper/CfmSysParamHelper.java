package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 融资系统参数
 */
public class CfmSysParamHelper {

    /**
     * Splits the organizations by a boolean app parameter: left holds the orgs where it is true,
     * right the orgs where it is false or not set. Both keep the order of orgIds.
     */
    public static Pair<List<Long>, List<Long>> getAppBoolParameterBatch(String appId, String key, List<Long> orgIds) {
        List<Long> trueOrgs = new ArrayList<>(orgIds.size());
        List<Long> falseOrgs = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (getAppBoolParameter(appId, orgId, key)) {
                trueOrgs.add(orgId);
            } else {
                falseOrgs.add(orgId);
            }
        }
        return Pair.of(trueOrgs, falseOrgs);
    }

    public static boolean getAppBoolParameter(String appId, Long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Stored as text, "true" counts as set; null and anything else as not set.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
