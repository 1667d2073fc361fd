/*
 * Converts a daily loan bill into data for an external task: it records the bill's header company,
 * supplies an opinion field value and packs the bill into a nested map. process adds the header
 * company's id to the caller's set, and getOpinion writes one value into the caller's map. pack
 * walks the bill's two entry collections and returns a map with a cause string and two lists of
 * per-row maps. Any row whose approved original amount exceeds its loan amount aborts the whole
 * pack with an exception.
 */
package kd.ssc.task.eas.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

public class EASTaskDailyloanbillHandler extends EASTaskBillHandler{

	@Override
	public void process(DynamicObject dataEntity, Set<Long> costcompany) {
		//配置的费用归属组织  
		DynamicObject company = (DynamicObject)dataEntity.getDynamicObject("company");//表头财务组织
		// A null company or one whose id is zero or negative leaves the set untouched; being a
		// set, it ignores an id already present.
		if(company!=null && company.getLong("id")>0){
			costcompany.add(company.getLong("id"));
		}
		
	}

	@Override
	public void getOpinion(DynamicObject dataEntity, HashMap<String, Object> opinionMap) {
		DynamicObjectCollection dataCc =(DynamicObjectCollection)dataEntity.getDynamicObjectCollection("entries");
		// Only the first entry's expense type id is used; a null or empty entry collection leaves
		// the opinion map unchanged.
		if(dataCc !=null&&dataCc.size()>0) {
			DynamicObject dataDb =(DynamicObject) dataCc.get(0);
			Long expenseTypeId = dataDb.getLong("expensetype_Id");
			opinionMap.put("fieldKey", expenseTypeId);
		}
	}

	@Override
	public void validate(DynamicObject billData, boolean isPass) {
        // 校验点
	}

	@Override
	public Map<String, Object> pack(DynamicObject billData, boolean isPass) {
		//				bizData: {
		//		             cause:'事由',
		//		             entries:[
		//		            	 {
		//		            		 expensetype:费用类型【id、编码、名称】,
		//             		 		amountApprovedOri:'核准原币金额',
		//        		 			amountApproved:'核准本位币金额',
		//        		 			voucherdesc:'备注' 
		//        		 			exchangeRate:'汇率',
		//		            	 }
		//		            	],
		//		            collectionentries:[
		//				            	 {
		//				            		 paymode:收款方式【id、编码、名称】,
		//				            		 amountOri:'原币金额'
		//		             		 		 amount:'本位币金额'
		//		             		 		 payerAccount:'收款账号'
		//		        		 			 payrate:汇率
		//		        		 			 currency:币别
		//				            	 }
		//				            	]
		//    				}
		Map<String,Object> bizData = new HashMap<String,Object>();
		bizData.put("cause",(String)billData.get("cause"));
		DynamicObjectCollection entries = (DynamicObjectCollection)billData.get("entries");
		List<Map<String,Object>> entryList = new ArrayList<>();
		Map<String,Object> entryData = null;
		// Each loan entry becomes one map; toString is called on rate, amountori, oriapproved,
		// locapproved and voucherdesc, so each must be non-null here.
		for(DynamicObject d:entries) {
			entryData=new HashMap<>();
			String amountori = d.get("amountori").toString();//原币金额，
			String oriapproved = d.get("oriapproved").toString();//原币审批金额	
			// Amounts are compared as parsed doubles: oriapproved "120.00" against amountori
			// "100.00" throws, while equal values pass; the exception aborts pack before any map
			// is returned.
			if(Double.parseDouble(oriapproved)>Double.parseDouble(amountori)) {
				throw new KDException(ResManager.loadKDString("原币核定金额不能大于原币借款金额！", "EASTaskDailyloanbillHandler_0",
						"ssc-task-ext", new Object[0]));
			}
			entryData.put("exchangeRate", d.get("rate").toString());	//汇率
			entryData.put("amountApprovedOri", oriapproved);//核准原币金额
			entryData.put("amountApproved", d.get("locapproved").toString());//核准本位币金额
			entryData.put("voucherdesc", d.get("voucherdesc").toString());	//备注
			// The expense type map is added only when the row has an expense type id; name and
			// number keys are left out when those values are null.
			if(d.get("expensetype.id")!=null) {
				Map<String,String> expensetype = new HashMap<>();
				// The remote id sent is the expense type's easid, not its internal id; an
				// expense type with no easid is sent with a null id.
				String expensetypeId = (String) d.get("expensetype.easid");
				expensetype.put("id", expensetypeId);
				Object nameobj =d.get("expensetype.name");
				if(nameobj!=null) {
					String expensetypeName = nameobj.toString();
					expensetype.put("name", expensetypeName);
				}
				Object numberobj =d.get("expensetype.number");
				if(numberobj!=null) {
					String expensetypeNumber = numberobj.toString();
					expensetype.put("number", expensetypeNumber);
				}
				entryData.put("expensetype", expensetype);
			}
			entryList.add(entryData);
		}
		bizData.put("entries", entryList);
		
		DynamicObjectCollection collectionentries = (DynamicObjectCollection)billData.get("collectionentries");
		List<Map<String,Object>> recentryList = new ArrayList<>();
		// Each collection row becomes one map built the same way, with payeraccount, pamountori,
		// pamount and payrate required to be non-null.
		for(DynamicObject d:collectionentries) {
			entryData=new HashMap<>();
			entryData.put("payerAccount", d.get("payeraccount").toString());
			entryData.put("amountOri", d.get("pamountori").toString());
			entryData.put("amount", d.get("pamount").toString());
			if(d.get("paymode1.id")!=null) {
				Map<String,String> paymode = new HashMap<>();
				// As with the expense type, the pay mode is sent under its easid.
				String expensetypeId = (String) d.get("paymode1.easid");
				paymode.put("id", expensetypeId);
				Object nameobj =d.get("paymode1.name");
				if(nameobj!=null) {
					String expensetypeName = nameobj.toString();
					paymode.put("name", expensetypeName);
				}
				Object numberobj =d.get("paymode1.number");
				if(numberobj!=null) {
					String expensetypeNumber = numberobj.toString();
					paymode.put("number", expensetypeNumber);
				}
				entryData.put("paymode", paymode);
			}
			Object pcurrencyId = d.get("pcurrency.id");
			if(pcurrencyId!=null) {
				// The currency id is looked up through the integration service and the returned
				// map is stored as is; rows without a currency get no currency key.
				Map<String, String> easCurrency = SysIntegrationServiceHelper.getExternalData(1L, "bd_currency", pcurrencyId.toString(), null, null);
				entryData.put("currency", easCurrency);
			}
			entryData.put("payrate", d.get("payrate").toString());
			recentryList.add(entryData);
		}
		bizData.put("collectionentries",recentryList);
		return bizData;
	}

	

}
