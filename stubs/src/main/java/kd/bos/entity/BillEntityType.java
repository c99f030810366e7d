// Stand-in for the host's bill entity type: a main entity type with a bill-number field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, LocaleString displayName, String mainOrg, String route, String billNo) {
        super(name, displayName, mainOrg, route);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
