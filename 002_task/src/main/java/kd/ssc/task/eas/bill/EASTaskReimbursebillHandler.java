/*
 * Converts a reimbursement bill into nested maps for task generation. When isPass is true, it
 * rejects the bill with a KDException if its amounts do not reconcile. pack walks three
 * collections in turn: expense entries, collection entries and loan-check entries. Along the way
 * it sums approved, received and checked amounts in both original and local currency. Per-row
 * checks fire inside the first loop. The cross-collection checks run only after all loops, in this
 * order: original currency, local currency, then loan balance. Related reference data is sent as
 * id, name and number maps whose id is the easid field.
 */
package kd.ssc.task.eas.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.script.annotations.KSObject;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

/**
 * 报销单提交生成任务处理策略
 * 
 *
 */
@KSObject
public class EASTaskReimbursebillHandler extends EASTaskBillHandler {
    
    /**
     * Collects each entry's "company" id into the caller's set, skipping unset companies and ids
     * of 0 or less.
     */
    @Override
    public void process(DynamicObject dataEntity, Set<Long> costcompany) {
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entries");
        for (int i= 0 ; i < entries.size() ; i ++) {
            DynamicObject company = entries.get(i).getDynamicObject("company") ;
            if (company != null && company.getLong("id")>0) {
                costcompany.add(company.getLong("id")) ;
            }
        }
    }
    
    /**
     * Only the first entry's expense type id becomes "fieldKey". A null or empty collection leaves
     * the map as it was.
     */
    @Override
    public void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap) {
        DynamicObjectCollection dataCc =  (DynamicObjectCollection)dataEntity.getDynamicObjectCollection("entries");
        if(dataCc != null && dataCc.size() > 0){
            DynamicObject dataDb = dataCc.get(0);
            Long expenseTypeId =  dataDb.getLong("expensetype_Id");
            opinionMap.put("fieldKey", expenseTypeId);
        }
    }

    /**
     * Every field read with toString must be non-null on every row, or packing ends with a
     * NullPointerException before any check message.
     */
    public Map<String,Object> pack(DynamicObject billData , boolean isPass) {
        Map<String, Object> bizData = new HashMap<String,Object>();
        bizData.put("cause", (String)billData.get("cause"));
        DynamicObjectCollection entries =  (DynamicObjectCollection)billData.get("entries");
        List<Map<String, Object>> entryList = new ArrayList<Map<String,Object>>();
        // These running totals over all expense entries feed the "amountApproved" value and the
        // two reconciliation checks that follow the loan-check loop.
        BigDecimal amountApproved=new BigDecimal("0");
        BigDecimal amountApprovedOri=new BigDecimal("0");
        for(DynamicObject d : entries){
            Map<String, Object> entryData = new HashMap<String,Object>();
            entryData.put("amountapproved", d.get("amountapproved").toString());
            entryData.put("amountapprovedori", d.get("amountapprovedori").toString());
            entryData.put("amountoriwithouttax", d.get("amountoriwithouttax").toString());
            entryData.put("amountwithouttax", d.get("amountwithouttax").toString());
            entryData.put("amountapprovedoriwithoutt", d.get("amountapprovedoriwithoutt").toString());
            entryData.put("amountapprovedwithouttax", d.get("amountapprovedwithouttax").toString());
            entryData.put("taxRate", d.get("taxrate").toString());
            entryData.put("tax", d.get("tax").toString());
            entryData.put("purpose", d.get("purpose").toString());
            //本位币核准金额累加
            amountApproved=amountApproved.add(d.getBigDecimal("amountapproved"));
            amountApprovedOri=amountApprovedOri.add(d.getBigDecimal("amountapprovedori"));
            entryData.put("exchangeRate", d.get("exchangerate").toString());
            entryData.put("voucherdesc", d.get("voucherdesc").toString());

            
            // 分录核销金额校验
            if(isPass&&(d.getBigDecimal("amountwithouttax").add(d.getBigDecimal("tax")==null?BigDecimal.ZERO:d.getBigDecimal("tax"))).compareTo(d.getBigDecimal("amountapproved"))  != 0){
                throw new KDException(String.format(ResManager.loadKDString("第%s行分录核销金额不等于不含税金额和税额之和！", "EASTaskReimbursebillHandler_0", "ssc-task-ext", new Object[0]), d.get("seq")));
            }
            
            // 分录费用明细核定金额校验
            String amount = d.get("amount").toString();
            String amountapproved = d.get("amountapproved").toString();
            // Applied and approved local amounts are parsed from their strings as doubles.
            // Approved above applied fails: 100 applied with 100.01 approved throws, while equal
            // values pass.
            if (isPass && Double.parseDouble(amount) < Double.parseDouble(amountapproved)) {
                throw new KDException(String.format(ResManager.loadKDString("费用明细第%s行核定金额不能大于本位币申请金额！", "EASTaskReimbursebillHandler_2", "ssc-task-ext", new Object[0]),
                        d.get("seq")));
            }
            // 分录费用类型
            if (d.get("expensetype.id") != null) {
                // Expense type, project, operation type and budget item are each added only when
                // their id is set. "id" carries easid as it is, even when null, while name and
                // number are omitted when null.
                Map<String, String> expensetype = new HashMap<String, String>();
                String expensetypeId = (String) d.get("expensetype.easid");
                expensetype.put("id", expensetypeId);
                Object nameobj =  d.get("expensetype.name");
                if (nameobj != null) {
                    String expensetypeName = nameobj.toString();
                    expensetype.put("name", expensetypeName);
                }
                Object numberobj =  d.get("expensetype.number");
                if (numberobj != null) {
                    String expensetypeNumber = numberobj.toString();
                    expensetype.put("number", expensetypeNumber);
                }
                entryData.put("expensetype", expensetype);
            }
           // 核算项目
            if (d.get("procectteamdataid.id") != null) {
                Map<String, String> procectteamdataid = new HashMap<String, String>();
                String projectpk = (String) d.get("procectteamdataid.easid");
                procectteamdataid.put("id", projectpk);
                Object nameobj =  d.get("procectteamdataid.name");
                if (nameobj != null) {
                    String expensetypeName = nameobj.toString();
                    procectteamdataid.put("name", expensetypeName);
                }
                Object numberobj =  d.get("procectteamdataid.number");
                if (numberobj != null) {
                    String expensetypeNumber = numberobj.toString();
                    procectteamdataid.put("number", expensetypeNumber);
                }
                entryData.put("ProcectTeamData", procectteamdataid);
            }
            
            // 业务类型
            if (d.get("operationtype1.id") != null) {
                Map<String, String> operationtype = new HashMap<String, String>();
                String expensetypeId = (String) d.get("operationtype1.easid");
                operationtype.put("id", expensetypeId);
                Object nameobj =  d.get("operationtype1.name");
                if (nameobj != null) {
                    String expensetypeName = nameobj.toString();
                    operationtype.put("name", expensetypeName);
                }
                Object numberobj =  d.get("operationtype1.number");
                if (numberobj != null) {
                    String expensetypeNumber = numberobj.toString();
                    operationtype.put("number", expensetypeNumber);
                }
                entryData.put("operationtype", operationtype);
            }
          
            // 预算项目
            if (d.get("bgitem1.id") != null) {
                Map<String, String> bgitem = new HashMap<String, String>();
                String expensetypeId = (String) d.get("bgitem1.easid");
                bgitem.put("id", expensetypeId);
                Object nameobj =  d.get("bgitem1.name");
                if (nameobj != null) {
                    String expensetypeName = nameobj.toString();
                    bgitem.put("name", expensetypeName);
                }
                Object numberobj =  d.get("bgitem1.number");
                if (numberobj != null) {
                    String expensetypeNumber = numberobj.toString();
                    bgitem.put("number", expensetypeNumber);
                }
                entryData.put("bgitem", bgitem);
            }
            
            entryList.add(entryData);
        }
        //核定金额（本位币）
        bizData.put("amountApproved", amountApproved);
        // Only the local-currency approved total is put on the payload. The original-currency
        // total is used solely in the check further down.
        bizData.put("entries", entryList);
        
        // Each collection row adds its pamount and pamountori to the received totals.
        // "amountencashed" is later set from pamountSum, which sums the same pamount values as
        // recAmtTotal.
        DynamicObjectCollection collectionentries =  (DynamicObjectCollection)billData.get("collectionentries");
        List<Map<String, Object>> recentryList = new ArrayList<Map<String,Object>>();
        BigDecimal recAmtTotal=new BigDecimal("0");
        BigDecimal recAmtOriTotal=new BigDecimal("0");
        BigDecimal pamountSum = new BigDecimal("0");
        for(DynamicObject d : collectionentries){
            Map<String, Object> entryData = new HashMap<String,Object>();
            // The payer account, amounts and payrate are sent as strings, so each must be non-null
            // on every collection row.
            entryData.put("payeraccount", d.get("payeraccount").toString());
            entryData.put("amount", d.get("pamount").toString());
            recAmtTotal=recAmtTotal.add(d.getBigDecimal("pamount"));
            recAmtOriTotal=recAmtOriTotal.add(d.getBigDecimal("pamountori"));
            BigDecimal curPamount = d.getBigDecimal("pamount");
            pamountSum=pamountSum.add(curPamount);
            entryData.put("amountori", d.get("pamountori").toString());
            // 付款方式
            if (d.get("paymode1.id") != null) {
                Map<String, String> paymode = new HashMap<String, String>();
                String expensetypeId = (String) d.get("paymode1.easid");
                paymode.put("id", expensetypeId);
                Object nameobj =  d.get("paymode1.name");
                if (nameobj != null) {
                    String expensetypeName = nameobj.toString();
                    paymode.put("name", expensetypeName);
                }
                Object numberobj =  d.get("paymode1.number");
                if (numberobj != null) {
                    String expensetypeNumber = numberobj.toString();
                    paymode.put("number", expensetypeNumber);
                }
                entryData.put("paymode", paymode);
            }
            
            /**
             * 币种
             */
            Object currencyId = d.get("currency.id");
            if (currencyId != null) {
                // The currency is mapped to its external record by the local currency id as text.
                // Rows with no currency get no "currencyType".
                Map<String, String> easCurrency = SysIntegrationServiceHelper.getExternalData(1L, "bd_currency",
                        currencyId.toString(), null, null);
                entryData.put("currencyType", easCurrency);
            }
            entryData.put("payrate", d.get("payrate").toString());

            recentryList.add(entryData);
        }
        bizData.put("amountencashed", pamountSum);
        bizData.put("collectionentries", recentryList);
        
        // Each loan-check row carries its source bill and entry ids, its seq, and a "parent" map
        // holding this bill's id. Its check amounts feed the totals compared below.
        DynamicObjectCollection loancheckentries = (DynamicObjectCollection)billData.get("loancheckentries");
        List<Map<String, Object>> loancheckentryList = new ArrayList<Map<String, Object>>();
        BigDecimal checkAmtTotal=new BigDecimal("0");
        BigDecimal checkAmtOriTotal=new BigDecimal("0");
        StringBuilder  unequalbtbwbjkAndbwjchzhBuf = new  StringBuilder ();
        // 核销分录的核销金额及原币信息
        for(DynamicObject d : loancheckentries){
            Map<String, Object> entryData = new HashMap<String,Object>();
            String bceid = d.get("bceid").toString();
            // Rows whose bceid is empty are sent without an "id" key.
            if (!StringUtils.isEmpty(bceid)) {
                entryData.put("id", bceid);
            }
            entryData.put("sourceBillEntryID", d.get("sourceBillEntryID").toString());
            entryData.put("sourceBillID", d.get("sourceBillID").toString());
            entryData.put("seq", d.get("seq").toString());
            
            Map<String, String> parent = new HashMap<String, String>();
            // The parent map is rebuilt for every row with the same bill id, so each row map
            // stands on its own.
            parent.put("id", billData.get("id").toString());
            entryData.put("parent", parent);
            entryData.put("checkAmount", d.get("checkAmount").toString());
            checkAmtTotal=checkAmtTotal.add(d.getBigDecimal("checkAmount"));
            checkAmtOriTotal=checkAmtOriTotal.add(d.getBigDecimal("checkamountori"));
            entryData.put("checkAmountOri", d.get("checkAmountOri").toString());
            loancheckentryList.add(entryData);
            
            
            // A row whose loan balance is below its check amount is recorded by its 1-based
            // position. indexOf returns the zero-based index, and failing rows are joined with
            // commas, so rows at indexes 0 and 2 give "1,3".
            BigDecimal sourcebillamountbalance = d.getBigDecimal("sourcebillamountbalance");
            BigDecimal checkamount = d.getBigDecimal("checkamount");
            if(sourcebillamountbalance.compareTo(checkamount) < 0){
                int index = loancheckentries.indexOf(d);
                if(unequalbtbwbjkAndbwjchzhBuf.length() != 0){
                    unequalbtbwbjkAndbwjchzhBuf.append(',');
                }
                unequalbtbwbjkAndbwjchzhBuf.append(index+1);
            }
           
        }
        // Putting the list before the checks does not matter to callers, because a failed check
        // throws and the map is never returned.
        bizData.put("loancheckentries", loancheckentryList);
        
        // Original-currency rule: the received original total plus the checked original total must
        // equal the approved original total. With 500 approved and 300 received, a check total of
        // 200 passes and 150 throws.
        if(isPass&&(recAmtOriTotal.add(checkAmtOriTotal)).compareTo(amountApprovedOri)  != 0){
            throw new KDException(ResManager.loadKDString("核销金额原币不等于收款和冲销金额原币之和！",
                    "EASTaskReimbursebillHandler_4", "ssc-task-ext", new Object[0]));
        }
        // The same rule holds in local currency, using pamount, checkAmount and the approved local
        // total.
        if(isPass&&(recAmtTotal.add(checkAmtTotal)).compareTo(amountApproved)  != 0){
            throw new KDException(ResManager.loadKDString("核销金额本位币不等于收款和冲销金额本位币之和！",
                    "EASTaskReimbursebillHandler_5", "ssc-task-ext", new Object[0]));
        }
        // Balance failures found in the loop are reported together, only after both total checks
        // pass, as one message listing every failing row number.
        if(isPass&&unequalbtbwbjkAndbwjchzhBuf.length() != 0){
            StringBuilder info = new StringBuilder();
            String message = ResManager.loadKDString("第%s行本位币借款余额小于本位币冲账金额", "EASTaskReimbursebillHandler_6", "ssc-task-ext", new Object[0]);
            info.append(String.format(message, unequalbtbwbjkAndbwjchzhBuf));
            throw new KDException(info.toString());
        }
        // The payload holds "cause", "entries", "amountApproved", "amountencashed",
        // "collectionentries" and "loancheckentries".
        return bizData;
    }
    

    public void validate(DynamicObject billData, boolean isPass) {
        
    }



}
