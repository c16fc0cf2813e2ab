/*
 * Checks what the contract-application unaudit service leaves in the store: each test seeds rows
 * through the example, runs the service the way its host would, then reloads and compares the
 * application's statuses, the contract and its snapshot, the loan or receipt bills, guarantee-use
 * records and attachments. The store is shared by all tests, so every query filters by this test's
 * application or contract id. Expected values are written as the strings that column, guaranteeUse
 * and statuses build, and ids and result order follow the order of saves.
 */
package kd.tmc.cfm.business.opservice.contractapply;

import static java.util.Arrays.asList;
import static kd.tmc.cfm.example.ContractApplyUnAuditExample.bill;
import static kd.tmc.cfm.example.ContractApplyUnAuditExample.run;
import static kd.tmc.cfm.example.ContractApplyUnAuditExample.save;
import static kd.tmc.cfm.example.ContractApplyUnAuditExample.seed;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import org.junit.Test;

/**
 * Runs the service as the example's host does, on the example's rows: the changed contract holds
 * G-2, LG-2 and P-2, its snapshot amount 1000, G-1 (gratio 50, gamount 500), LG-1 and P-1, and 200
 * is repaid.
 */
public class ContractApplyUnAuditServiceTest {

    private static final String INNER_UNIT = CreditorTypeEnum.INNERUNIT.getValue();

    @Test
    public void loanApplicationRestoresContractBillsGuaranteeUseAndAttachments() {
        DynamicObject apply = seed("cfm_contract_apply", INNER_UNIT);
        Object contractId = contractId(apply);
        // Two more loan bills on the same contract, one with status C and one with A, show that
        // the bill status decides how each bill's guarantee use ends.
        DynamicObject audited = save(bill("cfm_loanbill", "loancontractbill", contractId, "billstatus", "C"));
        DynamicObject saved = save(bill("cfm_loanbill", "loancontractbill", contractId, "billstatus", "A"));
        run(apply, null);
        // bizstatus applying and, for an inner-unit creditor, confirmstatus registrying.
        assertEquals("applying registrying", statuses(apply));
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill");
        assertEquals(asList("updating", new BigDecimal("1000")), asList(contract.get("contractstatus"), contract.get("amount")));
        assertEquals(asList("G-1", "LG-1", "P-1"), asList(column(contract, "entry_gcontract", "gcontract"),
                column(contract, "entry_letterofgua", "letterofguarantee"), column(contract, "project_entry", "e_project")));
        assertEquals(0, load("cfm_loancontractbill_his", "sourcebillid", contractId).length);
        // Bills come back in the order they were saved, so [0] is the submitted bill that seed
        // made.
        DynamicObject loanBill = ContractApplyHelper.queryLoanBills("cfm_loanbill", contractId)[0];
        assertEquals(asList("G-1", "LG-1"), asList(column(loanBill, "entry_gcontract", "gcontract"),
                column(loanBill, "entry_letterofgua", "letterofguarantee")));
        // the submitted bill's use is lowered by 200 × 50 / 100; a saved bill's stays unconfirmed
        assertEquals(asList("500 false", "400 true", "500 true", "500 false"), asList(guaranteeUse(contractId),
                guaranteeUse(loanBill.getPkValue()), guaranteeUse(audited.getPkValue()), guaranteeUse(saved.getPkValue())));
        // The contract's and the investment counterpart's attachments share the uid contract-scan
        // with the application's, so both are deleted and only the application's own stays.
        assertEquals(asList("cfm_contract_apply"), attachments(apply));
    }

    @Test
    public void otherCreditorKeepsConfirmStatusAndCounterpartAttachments() {
        // Any creditor type other than innerunit: the test expects confirmstatus left null and the
        // counterpart's attachment kept, while the contract's copy is still removed.
        DynamicObject apply = seed("cfm_contract_apply", "outerunit");
        run(apply, null);
        assertEquals("applying null", statuses(apply));
        assertEquals(asList("cfm_contract_apply", "cim_invest_contract"), attachments(apply));
    }

    @Test
    public void newestSnapshotIsRestoredAndDeleted() {
        DynamicObject apply = seed("cfm_contract_apply", INNER_UNIT);
        Object contractId = contractId(apply);
        // Saved after seed, this snapshot gets the higher id and so is the newest; the test
        // expects it restored (900) and deleted, and the older one (1000) left in place.
        save(bill("cfm_loancontractbill_his", "sourcebillid", contractId, "amount", new BigDecimal("900")));
        run(apply, null);
        assertEquals(new BigDecimal("900"), BusinessDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill").get("amount"));
        assertEquals(new BigDecimal("1000"), load("cfm_loancontractbill_his", "sourcebillid", contractId)[0].get("amount"));
    }

    @Test
    public void leaseApplicationRestoresLeaseFieldsAndReceiptBills() {
        // A lease application works on fl_leasecontractbill, fl_receiptbill and fl_rentpaybill,
        // and also restores term, leasehold, interestrate and the rent plan from the snapshot.
        DynamicObject apply = seed("fl_contract_apply", INNER_UNIT);
        Object contractId = contractId(apply);
        run(apply, null);
        assertEquals("applying registrying", statuses(apply));
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "fl_leasecontractbill");
        assertEquals(asList(new BigDecimal("1000"), 12, "crane A", new BigDecimal("4.5"), "G-1", "500"), asList(contract.get("amount"),
                contract.get("term"), contract.get("leasehold"), contract.get("interestrate"),
                column(contract, "entry_gcontract", "gcontract"), column(contract, "entry_rentplan", "rentamt")));
        // crane is true now and stays "1"; truck (false now) and boat (new) take the snapshot's value
        assertEquals("0 crane 1, 1 truck 0, 2 boat 1", column(contract, "entry_leaseinfo", "seq", "l_leasehold", "l_pushrealcard"));
        DynamicObject receiptBill = ContractApplyHelper.queryLoanBills("fl_receiptbill", contractId)[0];
        // The receipt bill takes the guarantee rows but no letter-of-guarantee rows, and its use,
        // built from gamount 500, drops by 200 × 50 / 100 to 400.
        assertEquals(asList("G-1", "", "400 true"), asList(column(receiptBill, "entry_gcontract", "gcontract"),
                column(receiptBill, "entry_letterofgua", "letterofguarantee"), guaranteeUse(receiptBill.getPkValue())));
        // Unlike the loan case, the counterpart's attachment stays for a lease application even
        // with an inner-unit creditor.
        assertEquals(asList("fl_contract_apply", "cim_invest_contract"), attachments(apply));
    }

    @Test
    public void investmentApplicationWithEmptyBackDeletesAttachmentsOfBothContracts() {
        DynamicObject apply = seed("cim_contract_apply", INNER_UNIT);
        Object contractId = contractId(apply);
        // An empty back counts as no return, so the full unaudit runs; an investment application
        // uses the loan entities, and the attachments of both cfm_loancontractbill and
        // cim_invest_contract are expected gone.
        run(apply, "");
        assertEquals("applying registrying", statuses(apply));
        DynamicObject loanBill = ContractApplyHelper.queryLoanBills("cfm_loanbill", contractId)[0];
        assertEquals("LG-1", column(loanBill, "entry_letterofgua", "letterofguarantee"));
        assertEquals(asList("cim_contract_apply"), attachments(apply));
    }

    @Test
    public void backOnlyMarksApplicationReturned() {
        DynamicObject apply = seed("cfm_contract_apply", INNER_UNIT);
        Object contractId = contractId(apply);
        // With back set to 1 only the statuses change: the contract keeps G-2 and no
        // contractstatus, its snapshot stays, no guarantee use is built and all attachments
        // remain.
        run(apply, "1");
        assertEquals("returned yetreturn", statuses(apply));
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "cfm_loancontractbill");
        assertEquals(asList(null, "G-2", 1, ""), asList(contract.get("contractstatus"), column(contract, "entry_gcontract", "gcontract"),
                load("cfm_loancontractbill_his", "sourcebillid", contractId).length, guaranteeUse(contractId)));
        assertEquals(asList("cfm_contract_apply", "cfm_loancontractbill", "cim_invest_contract"), attachments(apply));
    }

    private static Object contractId(DynamicObject apply) {
        return apply.getDynamicObject("loancontractbill").getPkValue();
    }

    /** The saved application's bizstatus and confirmstatus. */
    private static String statuses(DynamicObject apply) {
        // Reloads from the store, because run saves its own loaded copies and the object passed in
        // keeps its seeded values.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(apply.getPkValue(), apply.getDynamicObjectType().getName());
        return saved.get("bizstatus") + " " + saved.get("confirmstatus");
    }

    private static DynamicObject[] load(String entityName, String property, Object value) {
        return BusinessDataServiceHelper.load(entityName, "*", new QFilter[]{new QFilter(property, "=", value)});
    }

    /** The entry's rows as "field field", joined by ", ". */
    private static String column(DynamicObject bill, String entry, String... fields) {
        // A missing value prints as null and an empty entry gives an empty string, as for the
        // lease receipt bill's letters of guarantee.
        return bill.getDynamicObjectCollection(entry).stream().map(row -> Arrays.stream(fields).map(f -> String.valueOf(row.get(f)))
                .collect(Collectors.joining(" "))).collect(Collectors.joining(", "));
    }

    /** The bill's guarantee-use records as "amount confirmed". */
    private static String guaranteeUse(Object billId) {
        // No records give an empty string, which backOnlyMarksApplicationReturned expects for the
        // contract.
        return Arrays.stream(load("fbp_guaranteeuse", "srcbillid", billId))
                .map(o -> o.get("amount") + " " + o.get("confirmed")).collect(Collectors.joining(", "));
    }

    /** The entities that still hold an attachment of the application or of its contract. */
    private static List<Object> attachments(DynamicObject apply) {
        List<Object> ids = asList(apply.getPkValue(), contractId(apply));
        // Entity names come back in the order the attachments were saved: application, contract,
        // investment counterpart.
        return Arrays.stream(BusinessDataServiceHelper.load("bos_attachment", "*", new QFilter[]{new QFilter("interid", "in", ids)}))
                .map(o -> o.get("entitynum")).collect(Collectors.toList());
    }
}
