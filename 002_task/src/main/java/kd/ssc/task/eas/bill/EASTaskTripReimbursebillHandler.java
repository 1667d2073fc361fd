/*
 * Turns a travel expense reimbursement bill into plain maps for an external system, and gathers
 * data used elsewhere in the task flow. process adds each entry's cost company id to a set
 * supplied by the caller, and getOpinion stores the first entry's expense type id under
 * "fieldKey". pack copies the header fields and the expense, collection and loan-check entry rows
 * into nested maps and lists, summing approved, received and written-off amounts as it goes. When
 * isPass is true, pack then checks those totals against each other and against the loan balance of
 * each row, and throws KDException instead of returning if they disagree.
 */
package kd.ssc.task.eas.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.fs.util.StringUtils;
import kd.bos.script.annotations.KSObject;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

/**
 * Title: EASTaskTripReimbursebillHandler
 * Description: 出差费用报销单业务处理程序
 */
@KSObject
public class EASTaskTripReimbursebillHandler extends EASTaskBillHandler {

	/**
	 * Adds ids into the shared set rather than returning them, so ids from several bills can build
	 * up in one set. A null cost company or an id of zero or less is skipped, and the Set drops
	 * duplicates.
	 */
	@Override
	public void process(DynamicObject dataEntity, Set<Long> costcompany) {
		DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entries");
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject d = (DynamicObject) entries.get(i);
			DynamicObject company = d.getDynamicObject("costcompany");
			if(company != null && company.getLong("id") > 0L ) {
				costcompany.add(company.getLong("id"));
			}
		}
	}

	/**
	 * Only the first entry is read. With a null or empty collection, opinionMap is left unchanged.
	 */
	@Override
	public void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap) {
		// 费用类型
		DynamicObjectCollection dataCc = dataEntity.getDynamicObjectCollection("entries");
		if (dataCc != null && dataCc.size() > 0) {
			DynamicObject dataDb = dataCc.get(0);
			Long expenseTypeId = dataDb.getLong("expensetype_Id");
			opinionMap.put("fieldKey",expenseTypeId);
		}
	}

	/**
	 * Builds the outgoing data in three passes, one for each entry collection, and keeps six
	 * running totals that are compared only when isPass is true. Most entry values are sent as
	 * strings made by toString, so those fields must be non-null.
	 */
	public Map<String,Object> pack(DynamicObject billData,boolean isPass) {
		Map<String,Object> bizData = new HashMap<String,Object>();
		//表头
		bizData.put("cause", (String)billData.get("cause"));
		bizData.put("amountencashed", (BigDecimal)billData.get("amountencashed"));
		//单据行
		DynamicObjectCollection entries = (DynamicObjectCollection)billData.get("entries");
		List<Map<String,Object>> entryList = new ArrayList<Map<String,Object>>();
		// These totals cover only entries that are not monthly-settled. An entry with
		// monthlybalance set is still sent, but it is left out of the balance check below.
		BigDecimal amountApproved = new BigDecimal("0");
		BigDecimal amountApprovedOri = new BigDecimal("0");
		for (Object dobj : entries) {
			DynamicObject d = (DynamicObject) dobj;
			Map<String,Object> entryData = new HashMap<String,Object>();
			entryData.put("amountapprovedori", d.get("oriapproved").toString());
			entryData.put("amountapproved", d.get("locapproved").toString());
			if(!d.getBoolean("monthlybalance")) {
				//不是月结
				amountApproved = amountApproved.add(d.getBigDecimal("locapproved"));
				amountApprovedOri = amountApprovedOri.add(d.getBigDecimal("oriapproved"));
			}
			entryData.put("exchangeRate", d.get("rate").toString());
			entryData.put("taxrate", d.get("taxrate").toString());
			entryData.put("tax", d.get("tax").toString());
			entryData.put("hotelexpensewithouttax", d.get("hotelexpensewithouttax").toString());
			entryData.put("voucherdesc", d.get("voucherdesc").toString());
			// Reference fields become small maps. The id is the referenced record's easid rather
			// than its local id, and name and number are added only when they are present.
			if(d.get("expensetype.id")!= null){
				Map<String,String> expensetype = new HashMap();
				String  expensetypeId = (String) d.get("expensetype.easid");
				expensetype.put("id",expensetypeId);

				Object nameobj = d.get("expensetype.name");
				if(nameobj != null){
					String  expensetypeName = nameobj.toString();
					expensetype.put("name",expensetypeName);
				}

				Object numberobj = d.get("expensetype.number");
				if(numberobj != null){
					String  expensetypeNumber = numberobj.toString();
					expensetype.put("number",expensetypeNumber);
				}
				entryData.put("expensetype", expensetype);//费用类型
			}
			if(d.get("procectteamdataid.id")!= null){
				Map<String,String> procectteamdataid = new HashMap();
				String  projectpk = (String) d.get("procectteamdataid.easid");
				procectteamdataid.put("id",projectpk);

				Object nameobj = d.get("procectteamdataid.name");
				if(nameobj != null){
					String  expensetypeName = nameobj.toString();
					procectteamdataid.put("name",expensetypeName);
				}

				Object numberobj = d.get("procectteamdataid.number");
				if(numberobj != null){
					String  expensetypeNumber = numberobj.toString();
					procectteamdataid.put("number",expensetypeNumber);
				}
				entryData.put("ProcectTeamData", procectteamdataid);
			}
			entryList.add(entryData);
		}
		bizData.put("entries", entryList);
		
		//收款(费用报销)
		DynamicObjectCollection collectionentries = (DynamicObjectCollection)billData.get("collectionentries");
		List<Map<String,Object>> recentryList = new ArrayList<Map<String,Object>>();
		BigDecimal recAmtTotal = new BigDecimal("0");
		BigDecimal recAmtOriTotal = new BigDecimal("0");
		for (Object dobj : collectionentries) {
			DynamicObject d = (DynamicObject) dobj;
			Map<String,Object> entryData = new HashMap<String,Object>();
			entryData.put("payeraccount", d.get("payeraccount").toString());//付款人银行账号
			entryData.put("payerbank", d.get("payerbank").toString());//付款人银行
			// The opening area is sent as a map that holds only a name, and it is left out
			// entirely when empty.
			String openarea = d.get("openarea").toString();
			if(!StringUtils.isEmpty(openarea)) {
				Map<String,String>openareaMap = new HashMap<String,String>();
				openareaMap.put("name", openarea);
				entryData.put("openarea", openareaMap);
			}
			entryData.put("amount", d.get("pamount").toString());//本位币金额
			// Received amounts are totalled separately in local and original currency, to match
			// the two separate checks made after the loops.
			recAmtTotal = recAmtTotal.add(d.getBigDecimal("pamount"));
			recAmtOriTotal = recAmtOriTotal.add(d.getBigDecimal("pamountori"));
			entryData.put("amountori", d.get("pamountori").toString());//原币金额
			if(d.get("paymode1.id")!= null){
				Map<String,String> paymode = new HashMap();//支付方式
				String  expensetypeId = (String) d.get("paymode1.easid");
				paymode.put("id",expensetypeId);
							
				Object nameobj = d.get("paymode1.name");
				if(nameobj != null){
					String  expensetypeName = nameobj.toString();
					paymode.put("name",expensetypeName);
				}
							
				Object numberobj = d.get("paymode1.number");
				if(numberobj != null){
					String  expensetypeNumber = numberobj.toString();
					paymode.put("number",expensetypeNumber);
				}
				entryData.put("paymode", paymode);
			}
			Object currencyId = d.get("pcurrency.id");
			if(currencyId != null) {
				// The currency is sent as the external record that the integration helper returns
				// for bd_currency, not as the local id.
				Map<String,String> easCurrency = SysIntegrationServiceHelper.getExternalData(1L,"bd_currency",currencyId.toString(),null,null);
				entryData.put("currency", easCurrency);
			}
			entryData.put("payrate", d.get("payrate").toString());
			recentryList.add(entryData);
		}
		bizData.put("collectionentries", recentryList);
		
		//与借款核销
		DynamicObjectCollection loancheckentries = (DynamicObjectCollection)billData.get("loancheckentries");
		List<Map<String,Object>> loancheckentryList = new ArrayList<Map<String,Object>>();
		BigDecimal checkAmtTotal = new BigDecimal("0");
		BigDecimal checkAmtOriTotal = new BigDecimal("0");
		StringBuilder unequalbtbwbjkAndbwjchzhBuf = new StringBuilder();
		for (Object dobj : loancheckentries) {
			DynamicObject d = (DynamicObject) dobj;
			Map<String,Object> entryData = new HashMap<String,Object>();
			// An empty row identifier is left out, so the map carries no "id" key for that row.
			String bceid = d.get("bceid").toString();//行标识
			if(!StringUtils.isEmpty(bceid)) {
				entryData.put("id", bceid);//行标识
			}
			entryData.put("sourceBillEntryID", d.get("sourceBillEntryID").toString());//源单分录标识
			entryData.put("sourceBillID", d.get("sourceBillID").toString());//源单标识
			entryData.put("seq", d.get("seq").toString());//行号
			Map<String,String> parent = new HashMap<String,String>();
			// Each write-off row points back to the bill through a parent map that holds the
			// bill's id.
			parent.put("id", billData.get("id").toString());//主行标识
			entryData.put("parent", parent);
			entryData.put("checkAmount", d.get("checkAmount").toString());//本位币核销金额
			checkAmtTotal = checkAmtTotal.add(d.getBigDecimal("checkAmount"));
			checkAmtOriTotal = checkAmtOriTotal.add(d.getBigDecimal("checkamountori"));
			entryData.put("checkAmountOri", d.get("checkAmountOri").toString());//原币核销金额
			loancheckentryList.add(entryData);
			
			BigDecimal sourcebillamountbalance = d.getBigDecimal("sourcebillamountbalance");//借款余额
			BigDecimal checkamount = d.getBigDecimal("checkamount");//核销金额
			// Rows whose loan balance is below the written-off amount are recorded by their
			// 1-based position. For example, if the second and fourth rows fall short, the buffer
			// holds "2,4". A comma is added only before the second and later numbers.
			if(sourcebillamountbalance.compareTo(checkamount) < 0) {
				int index = loancheckentries.indexOf(d);
				if(unequalbtbwbjkAndbwjchzhBuf.length() != 0) {
					unequalbtbwbjkAndbwjchzhBuf.append(',').append(index+1);
				}else {
					unequalbtbwbjkAndbwjchzhBuf.append(index+1);
				}
			}
		}
		bizData.put("loancheckentries", loancheckentryList);
		
		// The checks run only after every row has been packed. For example, with 1000 approved in
		// original currency, 600 received plus 400 written off passes, while 600 plus 300 gives
		// 900 and throws. The original-currency check runs first, then the local-currency check,
		// then the per-row balance check, so only the first failure is reported.
		if(isPass) {
			if(recAmtOriTotal.add(checkAmtOriTotal).compareTo(amountApprovedOri) != 0) {
				throw new KDException(ResManager.loadKDString("核销金额原币不等于收款和冲销金额原币之和！","EASTaskTripReimbursebillHandler_0","ssc-task-ext"));
			}
			if(recAmtTotal.add(checkAmtTotal).compareTo(amountApproved) != 0) {
				throw new KDException(ResManager.loadKDString("核销金额本位币不等于收款和冲销金额本位币之和！","EASTaskTripReimbursebillHandler_1","ssc-task-ext"));
			}
			if(unequalbtbwbjkAndbwjchzhBuf.length() != 0) {
				StringBuilder info = new StringBuilder();
				// The message places the comma-separated row list between two localized text
				// fragments.
				info.append(ResManager.loadKDString("第", "EASTaskTripReimbursebillHandler_2", "ssc-task-ext")).append(unequalbtbwbjkAndbwjchzhBuf).append(ResManager.loadKDString("行本位币借款余额小于本位币冲账金额", "EASTaskTripReimbursebillHandler_3", "ssc-task-ext"));
				throw new KDException(info.toString());
			}
		}
		
		// When isPass is false, the map is returned without any of the checks.
		return bizData;		
	}

	public void validate(DynamicObject billData,boolean isPass) {		
		
	}

}
