/*
 * Reverses the approval of a financing contract application, or marks it as returned. process
 * picks the path from the "back" operation variable. The return path only changes the
 * application's statuses. The unaudit path handles each application in turn. It restores the
 * linked loan or lease contract from the bill returned by
 * BillChangeHistoryHelper.genDelChangeHistory (through copyValue), copies that bill's guarantee
 * rows back onto the contract's loan or receipt bills, and deletes attachments
 * (deleteRelateAttachment). After the loop it saves the contracts and bills in batches and
 * recalculates guarantee usage in a fixed order.
 */
package kd.tmc.cfm.business.opservice.contractapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBizStatusEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.ContractStatusEnum;
import kd.tmc.cfm.common.helper.ContractApplyHelper;
import kd.tmc.cfm.common.helper.RepaymentbillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 融资合同申请单反审核
 */
public class ContractApplyUnAuditService extends AbstractTmcBizOppService {

    /**
     * Lists the application fields this service reads: the contract link, both statuses, the
     * creditor type, and the rent-plan and letter-of-guarantee entries. The initial capacity of 4
     * only sizes the list and does not limit it.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(4);
        selector.add("loancontractbill");
        selector.add("bizstatus");
        selector.add("confirmstatus");
        selector.add("creditortype");
        selector.add("entry_rentplan");
        selector.add("entry_letterofgua");
        selector.add("entry_letterofgua.letterofguarantee");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Any non-empty "back" value selects the return path, which only sets statuses. A missing
        // or empty value runs the full unaudit.
        if (!EmptyUtil.isEmpty(getOperationVariable().get("back"))) {
            backProcess(dataEntities);
        } else {
            unAuditProcess(dataEntities);
        }
    }

    /**
     * Works per application inside the loop, but writes nothing until every application is
     * handled. The contracts and loan bills are gathered into two lists so that saving and the
     * guarantee helpers run once per batch.
     */
    private void unAuditProcess(DynamicObject[] dataEntities) {
        List<DynamicObject> loanContractBillList = new ArrayList<>(8);
        List<DynamicObject> loanBillList = new ArrayList<>(8);
        for (DynamicObject applyBill : dataEntities) {
            String creditorType = applyBill.getString("creditortype");
            // Only an inner-unit creditor resets confirmstatus to REGISTRYING. Other creditor
            // types keep their current confirm status.
            if (CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType)) {
                applyBill.set("confirmstatus", ConfirmStatusEnum.REGISTRYING.getValue());
            }
            //还原融资合同单状态，将修改期间的影像信息复制到合同中
            DynamicObject loanContractF7 = applyBill.getDynamicObject("loancontractbill");
            // The application's entity name picks the contract type. "fl_contract_apply" maps to
            // the lease contract, and every other name, including "cim_contract_apply", maps to
            // "cfm_loancontractbill".
            String entityName = applyBill.getDynamicObjectType().getName();
            String contractName = entityName.equals("fl_contract_apply") ?
                    "fl_leasecontractbill" : "cfm_loancontractbill";
            // The history bill is the only source of the values restored below, so every field
            // copied onto the contract or loan bills comes from it.
            DynamicObject historyBill = BillChangeHistoryHelper.genDelChangeHistory(loanContractF7.getLong("id"), contractName);
            DynamicObject loanContractBill = ContractApplyHelper.queryLoanContractBill(contractName, loanContractF7.getPkValue());
            // The contract goes back to UPDATING while the application returns to APPLYING, so the
            // pair re-enters the editing state together.
            loanContractBill.set("contractstatus", ContractStatusEnum.UPDATING.getValue());
            copyValue(historyBill, loanContractBill);
            applyBill.set("bizstatus", ApplyBizStatusEnum.APPLYING.getValue());
            loanContractBillList.add(loanContractBill);
            String loanBillName = entityName.equals("fl_contract_apply") ?
                    "fl_receiptbill" : "cfm_loanbill";
            DynamicObject[] loanBills = ContractApplyHelper.queryLoanBills(loanBillName, loanContractF7.getPkValue());
            // Every loan or receipt bill under the contract gets the history's guarantee rows.
            // Letter-of-guarantee rows are rebuilt only when the contract is
            // "cfm_loancontractbill".
            for (DynamicObject loanBill : loanBills) {
                //还原合同中担保分录到放款单
                ContractApplyHelper.copyGuaranteeEntry(historyBill.getDynamicObjectCollection("entry_gcontract"), loanBill);
                if ("cfm_loancontractbill".equals(contractName)) {
                    //清空保函分录
                    loanBill.getDynamicObjectCollection("entry_letterofgua").clear();
                    //新增保函分录
                    if (historyBill.containsProperty("entry_letterofgua")) {
                        // If the history type has no letter-of-guarantee entry, the loan bill
                        // keeps the empty collection left by the clear above.
                        for (DynamicObject sourceRow : historyBill.getDynamicObjectCollection("entry_letterofgua")) {
                            DynamicObject targetRow = loanBill.getDynamicObjectCollection("entry_letterofgua").addNew();
                            targetRow.set("letterofguarantee", sourceRow.get("letterofguarantee"));
                        }
                    }
                }
                loanBillList.add(loanBill);
            }
            //删除关联附件
            deleteRelateAttachment(entityName, applyBill, loanContractBill);
        }
        // Guarantee usage is calculated on the contracts before they are saved. For loan bills the
        // order is reversed: they are saved first and then calculated.
        DynamicObject[] loanContractBills = loanContractBillList.toArray(new DynamicObject[loanContractBillList.size()]);
        //更新担保占用
        GuaranteeUseHelper.saveGuaranteeUse(loanContractBills);
        SaveServiceHelper.save(loanContractBills);
        SaveServiceHelper.save(loanBillList.toArray(new DynamicObject[0]));
        GuaranteeUseHelper.saveGuaranteeUse(loanBillList.toArray(new DynamicObject[0]));
        // Only loan bills whose billstatus is SUBMIT or AUDIT have their guarantee use confirmed.
        // Bills in other states are saved and recalculated but not confirmed.
        List<Long> idList = loanBillList.stream().filter(o -> BillStatusEnum.SUBMIT.getValue().equals(o.getString("billstatus")) ||
                BillStatusEnum.AUDIT.getValue().equals(o.getString("billstatus"))).map(o -> o.getLong("id")).collect(Collectors.toList());
        GuaranteeUseHelper.confirmGuaranteeUse(idList);
        // The payment bill type comes from the first application only, so the whole batch is
        // treated as one entity type. An empty array would fail at index 0.
        String payBillName = dataEntities[0].getDynamicObjectType().getName().equals("fl_contract_apply") ?
                "fl_rentpaybill" : "cfm_repaymentbill";
        //查询还款单或租金支付单
        DynamicObject[] repaymentBills = ContractApplyHelper.queryRepaymentBills(payBillName,
                loanContractBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        // Guarantee usage is returned only when the contracts have repayment or rent-payment
        // bills.
        if (EmptyUtil.isNoEmpty(repaymentBills)) {
            RepaymentbillHelper.returnGuaranteeUse(repaymentBills);
        }
    }

    /**
     * Sets only the two status fields. No contract, loan bill or attachment is touched on this
     * path.
     */
    private void backProcess(DynamicObject[] dynamicObjects) {
        for (DynamicObject dataEntity : dynamicObjects) {
            dataEntity.set("confirmstatus", ConfirmStatusEnum.YETRETURN.getValue());
            dataEntity.set("bizstatus", ApplyBizStatusEnum.RETURNED.getValue());
        }
    }


    /**
     * Overwrites the contract's editable header fields (ContractApplyHelper.MODIFIABLE_HEAD_PROPS)
     * with the history values. Each entry collection is then cleared and rebuilt row by row, so
     * rows added during the change disappear and only the listed columns are carried over.
     */
    private void copyValue(DynamicObject historyBill, DynamicObject loanContractBill) {
        //将变更历史中的信息复制到合同中
        for (String prop : ContractApplyHelper.MODIFIABLE_HEAD_PROPS) {
            loanContractBill.set(prop, historyBill.get(prop));
        }
        loanContractBill.getDynamicObjectCollection("entry_gcontract").clear();
        for (DynamicObject sourceRow : historyBill.getDynamicObjectCollection("entry_gcontract")) {
            DynamicObject targetRow = loanContractBill.getDynamicObjectCollection("entry_gcontract").addNew();
            targetRow.set("gcontract", sourceRow.get("gcontract"));
            targetRow.set("gratio", sourceRow.get("gratio"));
            targetRow.set("gamount", sourceRow.get("gamount"));
            targetRow.set("gcontractamount", sourceRow.get("gcontractamount"));
            targetRow.set("gcontractcurrency", sourceRow.get("gcontractcurrency"));
            targetRow.set("gexchrate", sourceRow.get("gexchrate"));
            targetRow.set("gcomment", sourceRow.get("gcomment"));
        }
        String entityName = loanContractBill.getDynamicObjectType().getName();
        // Letter-of-guarantee rows exist only on loan contracts, so lease contracts skip this
        // block.
        if ("cfm_loancontractbill".equals(entityName)) {
            //清空保函分录
            loanContractBill.getDynamicObjectCollection("entry_letterofgua").clear();
            //新增保函分录
            if (historyBill.containsProperty("entry_letterofgua")) {
                for (DynamicObject sourceRow : historyBill.getDynamicObjectCollection("entry_letterofgua")) {
                    DynamicObject targetRow = loanContractBill.getDynamicObjectCollection("entry_letterofgua").addNew();
                    targetRow.set("letterofguarantee", sourceRow.get("letterofguarantee"));
                }
            }
        }
        // Project rows are rebuilt for both contract types, copying only the project and its
        // description.
        loanContractBill.getDynamicObjectCollection("project_entry").clear();
        for (DynamicObject sourceRow : historyBill.getDynamicObjectCollection("project_entry")) {
            DynamicObject targetRow = loanContractBill.getDynamicObjectCollection("project_entry").addNew();
            targetRow.set("e_project", sourceRow.get("e_project"));
            targetRow.set("e_projdescription", sourceRow.get("e_projdescription"));
        }
        //租赁合同还原头信息
        if ("fl_leasecontractbill".equals(entityName)) {
            // On lease contracts, term, end date, leased-asset header fields and interest settings
            // are also restored from history.
            List<String> headProps = Arrays.asList("term", "enddate");
            for (String prop : headProps) {
                loanContractBill.set(prop, historyBill.get(prop));
            }
            List<String> leaseHoldInfo = Arrays.asList("leaseholdtype", "leaseholdtypeid", "leasehold", "leaseholdid",
                    "assetcount", "unit", "repurchaseamt", "repurchase", "address");
            //融资标的信息
            for (String prop : leaseHoldInfo) {
                loanContractBill.set(prop, historyBill.get(prop));
            }
            List<String> callIntInfo = Arrays.asList("startinterestrate", "interestrate", "referencerate", "ratesign", "ratefloatpoint");
            //利息计算
            for (String prop : callIntInfo) {
                loanContractBill.set(prop, historyBill.get(prop));
            }
            DynamicObjectCollection contractLeaseInfo = loanContractBill.getDynamicObjectCollection("entry_leaseinfo");
            // Remembers each current lease row's l_pushrealcard flag by l_leasehold before the
            // rows are cleared. With duplicate leaseholds, the merge keeps the first row's flag.
            Map<String, Boolean> pushRealCardMap = contractLeaseInfo.stream()
                    .collect(Collectors.toMap(k -> k.getString("l_leasehold"), v -> v.getBoolean("l_pushrealcard"), (r1, r2) -> r1));
            contractLeaseInfo.clear();
            // Rebuilt rows are numbered from 0 in history order.
            int index = 0;
            List<String> leaseInfoList = Arrays.asList("l_leaseholdtype", "l_leaseholdtypeid", "l_leasehold", "l_leaseholdid",
                    "l_assetcount", "l_unit", "l_assetoriginalvalue", "l_assetevalvalue", "l_owner", "l_address", "l_remark");
            //标的信息
            for (DynamicObject sourceRow : historyBill.getDynamicObjectCollection("entry_leaseinfo")) {
                DynamicObject targetRow = loanContractBill.getDynamicObjectCollection("entry_leaseinfo").addNew();
                targetRow.set("seq", index++);
                for (String field : leaseInfoList) {
                    targetRow.set(field, sourceRow.get(field));
                }
                Boolean pushRealCard = pushRealCardMap.get(sourceRow.getString("l_leasehold"));
                // A flag that is true on the current contract is kept as "1". Otherwise the
                // history value is used. Example: current is true and history is "0", giving "1".
                // Current is false or the leasehold is absent from the map, so the history value
                // is copied unchanged.
                targetRow.set("l_pushrealcard", (pushRealCard == null || !pushRealCard) ? sourceRow.getString("l_pushrealcard") : "1");
            }
            // The rent plan is fully replaced by the history's rows, including executestatus and
            // residueamt.
            loanContractBill.getDynamicObjectCollection("entry_rentplan").clear();
            //租金计划
            for (DynamicObject sourceRow : historyBill.getDynamicObjectCollection("entry_rentplan")) {
                DynamicObject targetRow = loanContractBill.getDynamicObjectCollection("entry_rentplan").addNew();
                targetRow.set("paydate", sourceRow.get("paydate"));
                targetRow.set("startrevdate", sourceRow.get("startrevdate"));
                targetRow.set("endrevdate", sourceRow.get("endrevdate"));
                targetRow.set("rentamt", sourceRow.get("rentamt"));
                targetRow.set("principal", sourceRow.get("principal"));
                targetRow.set("intamt", sourceRow.get("intamt"));
                targetRow.set("taxrate", sourceRow.get("taxrate"));
                targetRow.set("taxamt", sourceRow.get("taxamt"));
                targetRow.set("excludetaxamt", sourceRow.get("excludetaxamt"));
                targetRow.set("residueamt", sourceRow.get("residueamt"));
                targetRow.set("payacct", sourceRow.get("payacct"));
                targetRow.set("executestatus", sourceRow.get("executestatus"));
                targetRow.set("notes", sourceRow.get("notes"));
            }
        }
    }

    /**
     * 删除单据对应合同上关联的附件数据
     */
    private void deleteRelateAttachment(String entityName, DynamicObject applyBill, DynamicObject loanContractBill) {
        String contractName;
        // Maps the application entity to its contract entity. Unlike unAuditProcess, this switch
        // also recognises "cim_contract_apply", and every other name falls to
        // "cfm_loancontractbill".
        switch (entityName) {
            case "fl_contract_apply":
                contractName = "fl_leasecontractbill";
                break;
            case "cim_contract_apply":
                contractName = "cim_invest_contract";
                break;
            default:
                contractName = "cfm_loancontractbill";
        }
        //删除附件数据
        TmcAttachmentHelper.deleteAttachment(entityName, applyBill.getPkValue(), contractName, loanContractBill.getPkValue());
        //债权人为内部单位时，同时删除对方合同对应的附件数据
        if ("cim_contract_apply".equals(entityName) && CreditorTypeEnum.isInnerUnit(applyBill.getString("creditortype")))
            TmcAttachmentHelper.deleteAttachment(entityName, applyBill.getPkValue(), "cfm_loancontractbill", loanContractBill.getPkValue());
        else if ("cfm_contract_apply".equals(entityName) && CreditorTypeEnum.isInnerUnit(applyBill.getString("creditortype")))
            TmcAttachmentHelper.deleteAttachment(entityName, applyBill.getPkValue(), "cim_invest_contract", loanContractBill.getPkValue());
    }

}
