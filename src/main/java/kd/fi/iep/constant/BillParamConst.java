/*
 * String constants for the iep application: the bill parameter entity, the FI cloud and
 * application numbers and IDs, and configuration keys that decide whether entry fields are
 * included for voucher generation, common operations and the F7 lookup limit.
 */
package kd.fi.iep.constant;

public class BillParamConst {

    public static final String BILL_PARAM_ENTRY = "fa_billparam";

    public static final String FI_CLOUD_NUMBER = "FI";

    public static final String FI_CLOUD_ID = "83bfebc8000002ac";

    public static final String BD_APP_NUMBER = "iep";

    public static final String BD_APP_ID = "P9H6JC5EVP1";

    public static final String IEP_APP_ID = "3815fd11000209ac";

    public static final String GENERATEVOUCHER_INCLUDE_ENTRYFIELD = "fi.iep.intell.isgeneratevoucherincludeentryfield";

    public static final String COMMONOPER_INCLUDE_ENTRYFIELD = "fi.iep.intell.iscommonoperincludeentryfield";

    /**
     * 基础资料F7检索时，当前企业下数据超过KEY所对应的数量时，强制提醒用户输入检索条件
     */
    public static final String F7_SELECT_LIMIT_SIZE = "fi.iep.intell.basedata.f7selectlimitsize";
}
