package kd.tmc.cfm.common.constant;

/**
 * Keys shared by the financing forms, e.g. the custom params passed to the write-off form.
 */
public class CfmBizConstant {

    /** Interest bill ids handed to and returned by the write-off form. */
    public static final String INTBILLIDS = "intbillids";

    /** Ids of the interest bills a write-off replaces, passed on to the writeoff operation. */
    public static final String PREINTBILLIDS = "preintbillids";

    /** Write-off mode of the write-off form: "writeoff" or "unwriteoff". */
    public static final String BIZ_WRITEOFF = "bizwriteoff";
}
