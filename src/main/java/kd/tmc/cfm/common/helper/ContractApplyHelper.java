package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractApplyHelper {

    /**
     * Header fields that a change application may edit on both loan and lease contracts.
     */
    public static final List<String> MODIFIABLE_HEAD_PROPS = Arrays.asList("amount", "remark");

    private static final List<String> GUARANTEE_COLUMNS = Arrays.asList("gcontract", "gratio", "gamount",
            "gcontractamount", "gcontractcurrency", "gexchrate", "gcomment");

    public static DynamicObject queryLoanContractBill(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /**
     * The loan or receipt bills drawn on the contract.
     */
    public static DynamicObject[] queryLoanBills(String entityName, Object contractPk) {
        return BusinessDataServiceHelper.load(entityName, "*",
                new QFilter[]{new QFilter("loancontractbill", "=", contractPk)});
    }

    /**
     * Replaces the loan bill's guarantee rows with copies of the given rows.
     */
    public static void copyGuaranteeEntry(DynamicObjectCollection rows, DynamicObject loanBill) {
        DynamicObjectCollection guaranteeEntry = loanBill.getDynamicObjectCollection("entry_gcontract");
        guaranteeEntry.clear();
        for (DynamicObject row : rows) {
            DynamicObject targetRow = guaranteeEntry.addNew();
            GUARANTEE_COLUMNS.forEach(column -> targetRow.set(column, row.get(column)));
        }
    }

    /**
     * The repayment or rent-payment bills of the contracts.
     */
    public static DynamicObject[] queryRepaymentBills(String entityName, List<Long> contractIds) {
        return BusinessDataServiceHelper.load(entityName, "*",
                new QFilter[]{new QFilter("loancontractbill", "in", contractIds)});
    }
}
