package kd.tmc.cfm.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.business.opservice.contractapply.ContractApplyUnAuditService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;

/**
 * Plays the host: puts one application and what hangs on it into the stand-in store, runs the
 * unaudit (or, with a second argument, the return) on it and prints what was saved.
 * Arguments: [cfm_contract_apply | fl_contract_apply | cim_contract_apply] [back]
 */
public class ContractApplyUnAuditExample {

    public static void main(String[] args) {
        String applyType = args.length > 0 ? args[0] : "cfm_contract_apply";
        run(seed(applyType, CreditorTypeEnum.INNERUNIT.getValue()), args.length > 1 ? args[1] : null);
        String[] entities = entities(applyType);
        for (String entityName : Arrays.asList(applyType, entities[0], entities[0] + "_his", entities[1],
                "fbp_guaranteeuse", "bos_attachment")) {
            System.out.println(entityName + ":");
            for (DynamicObject object : BusinessDataServiceHelper.load(entityName, "*", new QFilter[0])) {
                System.out.println("  " + object);
            }
        }
    }

    /**
     * Stores an application with the creditor type, its contract as it stands after the change,
     * the contract's snapshot from before it, a submitted loan bill, a repayment bill, and one
     * attachment that the application passed to the contract and its counterpart.
     */
    public static DynamicObject seed(String applyType, String creditorType) {
        String[] entities = entities(applyType);
        DynamicObject contract = bill(entities[0], "amount", new BigDecimal("1200"), "remark", "after change",
                "term", 24, "enddate", LocalDate.of(2028, 12, 31), "leasehold", "crane B", "interestrate", new BigDecimal("5.2"));
        row(contract, "entry_gcontract", "gcontract", "G-2", "gratio", new BigDecimal("60"), "gamount", new BigDecimal("720"));
        row(contract, "entry_letterofgua", "letterofguarantee", "LG-2");
        row(contract, "project_entry", "e_project", "P-2");
        row(contract, "entry_leaseinfo", "l_leasehold", "crane", "l_pushrealcard", "1");
        row(contract, "entry_leaseinfo", "l_leasehold", "truck", "l_pushrealcard", "0");
        row(contract, "entry_rentplan", "rentamt", new BigDecimal("600"));
        save(contract);
        DynamicObject history = bill(entities[0] + "_his", "sourcebillid", contract.getPkValue(),
                "amount", new BigDecimal("1000"), "remark", "before change",
                "term", 12, "enddate", LocalDate.of(2027, 12, 31), "leasehold", "crane A", "interestrate", new BigDecimal("4.5"));
        row(history, "entry_gcontract", "gcontract", "G-1", "gratio", new BigDecimal("50"), "gamount", new BigDecimal("500"));
        row(history, "entry_letterofgua", "letterofguarantee", "LG-1");
        row(history, "project_entry", "e_project", "P-1");
        row(history, "entry_leaseinfo", "l_leasehold", "crane", "l_pushrealcard", "0");
        row(history, "entry_leaseinfo", "l_leasehold", "truck", "l_pushrealcard", "0");
        row(history, "entry_leaseinfo", "l_leasehold", "boat", "l_pushrealcard", "1");
        row(history, "entry_rentplan", "rentamt", new BigDecimal("500"));
        save(history);
        DynamicObject loanBill = save(bill(entities[1], "loancontractbill", contract, "billstatus", BillStatusEnum.SUBMIT.getValue()));
        save(bill(entities[2], "loancontractbill", contract, "loanbill", loanBill, "repayamount", new BigDecimal("200")));
        DynamicObject apply = save(bill(applyType, "loancontractbill", contract, "creditortype", creditorType));
        for (Object[] target : new Object[][]{{applyType, apply.getPkValue()}, {entities[0], contract.getPkValue()},
                {"cim_invest_contract", contract.getPkValue()}}) {
            save(bill("bos_attachment", "entitynum", target[0], "interid", target[1], "uid", "contract-scan"));
        }
        return apply;
    }

    /**
     * As the host does: loads the application with the service's selector, sets "back" when it is
     * given, runs the service and saves the application.
     */
    public static void run(DynamicObject apply, String back) {
        ContractApplyUnAuditService service = new ContractApplyUnAuditService();
        DynamicObject[] applies = BusinessDataServiceHelper.load(apply.getDynamicObjectType().getName(),
                String.join(",", service.getSelector()), new QFilter[]{new QFilter("id", "=", apply.getPkValue())});
        if (back != null) {
            service.getOperationVariable().put("back", back);
        }
        service.process(applies);
        SaveServiceHelper.save(applies);
    }

    /** A new, unsaved object of the entity with the given property, value pairs. */
    public static DynamicObject bill(String entityName, Object... props) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entityName), props);
    }

    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static void row(DynamicObject bill, String entry, Object... props) {
        fill(bill.getDynamicObjectCollection(entry).addNew(), props);
    }

    private static DynamicObject fill(DynamicObject object, Object... props) {
        for (int i = 0; i < props.length; i += 2) {
            object.set((String) props[i], props[i + 1]);
        }
        return object;
    }

    /** The contract, loan bill and payment bill entities of an application type, as the service routes them. */
    private static String[] entities(String applyType) {
        return "fl_contract_apply".equals(applyType) ? new String[]{"fl_leasecontractbill", "fl_receiptbill", "fl_rentpaybill"}
                : new String[]{"cfm_loancontractbill", "cfm_loanbill", "cfm_repaymentbill"};
    }
}
