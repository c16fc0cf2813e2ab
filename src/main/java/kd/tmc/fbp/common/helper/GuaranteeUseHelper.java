/*
 * Keeps guarantee-use records in step with bills, linked by srcbillid: saveGuaranteeUse rebuilds a
 * bill's records from its entry_gcontract rows as unconfirmed, and confirmGuaranteeUse later marks
 * the records of given bills confirmed. RepaymentbillHelper finds the same records through
 * srcbillid.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Guarantee use: one "fbp_guaranteeuse" record for each guarantee row of a bill.
 */
public class GuaranteeUseHelper {

    private static final String GUARANTEE_USE = "fbp_guaranteeuse";

    /**
     * Replaces each bill's guarantee-use records with unconfirmed ones built from its
     * entry_gcontract rows.
     */
    public static void saveGuaranteeUse(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Deleting first makes a rerun replace rather than duplicate the records; a bill with
            // no guarantee rows ends with none.
            DeleteServiceHelper.delete(GUARANTEE_USE, new QFilter[]{new QFilter("srcbillid", "=", bill.getPkValue())});
            DynamicObject[] uses = bill.getDynamicObjectCollection("entry_gcontract").stream().map(row -> {
                DynamicObject use = BusinessDataServiceHelper.newDynamicObject(GUARANTEE_USE);
                use.set("srcbillid", bill.getPkValue());
                use.set("gcontract", row.get("gcontract"));
                use.set("gratio", row.get("gratio"));
                // The used amount starts as the row's gamount, e.g. 500 for G-1 with gratio 50.
                use.set("amount", row.get("gamount"));
                use.set("confirmed", false);
                return use;
            }).toArray(DynamicObject[]::new);
            SaveServiceHelper.save(uses);
        }
    }

    /**
     * Marks every record whose srcbillid is among billIds; other fields keep their values.
     */
    public static void confirmGuaranteeUse(List<Long> billIds) {
        DynamicObject[] uses = BusinessDataServiceHelper.load(GUARANTEE_USE, "confirmed",
                new QFilter[]{new QFilter("srcbillid", "in", billIds)});
        for (DynamicObject use : uses) {
            use.set("confirmed", true);
        }
        SaveServiceHelper.save(uses);
    }
}
