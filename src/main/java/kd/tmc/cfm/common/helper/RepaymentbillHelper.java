/*
 * For each repayment bill, loads the guarantee-use records of its loanbill, lowers each by the
 * repaid share and saves them before the next bill, so several repayments of one loan bill add up.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RepaymentbillHelper {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Each repayment frees repayamount × gratio / 100 of each guarantee used by its loan bill.
     */
    public static void returnGuaranteeUse(DynamicObject[] repaymentBills) {
        for (DynamicObject repaymentBill : repaymentBills) {
            DynamicObject[] uses = BusinessDataServiceHelper.load("fbp_guaranteeuse", "amount,gratio",
                    new QFilter[]{new QFilter("srcbillid", "=", repaymentBill.getDynamicObject("loanbill").getPkValue())});
            for (DynamicObject use : uses) {
                // E.g. 200 × 50 / 100 = 100 turns 500 into 400; dividing by 100 always terminates,
                // so divide without a scale cannot throw.
                BigDecimal returned = repaymentBill.getBigDecimal("repayamount")
                        .multiply(use.getBigDecimal("gratio")).divide(HUNDRED);
                use.set("amount", use.getBigDecimal("amount").subtract(returned));
            }
            SaveServiceHelper.save(uses);
        }
    }
}
