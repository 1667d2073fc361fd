/*
 * Handles bills exchanged with the EAS system. It deserializes a bill's JSON into a DynamicObject
 * of the given entity type and lets subclasses pick out cost companies and opinion fields;
 * getCompanyTax then uses getCompany's result to look up firm names and tax numbers in bos_org.
 * The EAS methods log in through EASConfig and pass the returned session id to the
 * WSIntegrateBillFacade web service. One reads a petty-cash amount; the other synchronises the
 * applier's loans into task_loan. Subclasses supply process and getOpinion.
 */
package kd.ssc.task.eas.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.ssc.task.bill.AbsTaskBillHandler;
import kd.ssc.task.eas.EASConfig;
import kd.ssc.task.eas.EasWebServiceClient;
import kd.ssc.task.eas.axis.EASLoginProxyServiceStub;

/**
 * 单据数据处理基类（对接EAS系统）
 */
@KSObject
public abstract class EASTaskBillHandler extends AbsTaskBillHandler{
	
	/**
	 * Shared logger; the EAS methods record login and call durations in milliseconds through it.
	 */
	private static final Log logger = LogFactory.getLog(EASTaskBillHandler.class);
	/**
	 * HttpProtocal
	 */
	private static final String HTTP = "http://";
	
	/**
	 * 得到公司名称和公司纳税识别号
	 * @param metadatatType
	 * @param bizdata
	 * @return
	 */
	@Override
	public Map<String, String> getCompanyTax(String metadatatType, String bizdata){
		// Cost company ids come from the subclass's process hook. An empty set (blank input, or
		// nothing deserialized) skips the query and yields an empty map.
		Set<Long> costcompany =getCompany(metadatatType,bizdata);
		Map<String,String> costCompanyMap = new HashMap<>();
		ORM orm = ORM.create();
		if(!costcompany.isEmpty()){
			QFilter nameFilter = new QFilter("id","in",costcompany);
			// The map is keyed by ffirmname, so two companies with the same firm name keep only
			// the tax number of the row read last.
			DataSet dataSet = orm.queryDataSet("ssc.TaskApprevalPlugin.costcompany", "bos_org", "id,name,ffirmname,ftaxregnum",new QFilter[] {nameFilter});
			Iterator<Row> it=dataSet.iterator();
	        Row row = null;
	        while(it.hasNext()){ row=(Row) it.next();
	        	costCompanyMap.put(row.getString("ffirmname"), row.getString("ftaxregnum"));
	        }
	        // The DataSet is closed after iteration to release the query's resources.
	        dataSet.close();
		}
		return costCompanyMap;
	}
	
	/**
	 * 得到费用归属组织(公司)
	 * @param metadatatType
	 * @param bizdata
	 * @return 费用归属公司
	 */
	@Override
	public Set<Long> getCompany(String metadatatType, String bizdata){
		// Stays empty when the type or JSON is blank, or when the JSON yields no entity.
		Set<Long> costcompany= new HashSet<>();
		if(!canSerialization(metadatatType,bizdata)){
			return costcompany;
		}
		ORM orm = ORM.create();
		// The binder is built from the ORM metadata of metadatatType, so JSON keys are mapped onto
		// that entity type's properties.
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType)orm.getDataEntityType(metadatatType));
		binder.setIgnoreCase(true); //设置忽略大小写
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		//加载的json根据自己的格式 ，我这里只查询出一条，所以这里只转换一次，若有多条，DynamicObject每次都刷新一下，
		DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
		if(dataEntity==null){//防止没有到任何一个节点导致出现空指针
			return costcompany;
		}
		// The subclass adds company ids into this same set, which is then returned.
		process(dataEntity,costcompany);
		return costcompany;
	}

	/**
	 * Hook that fills costcompany from the deserialized bill; implementations add ids to the
	 * passed set instead of returning a new one.
	 */
	public abstract void process(DynamicObject dataEntity,Set<Long> costcompany);
	
	/**
	 * 检测是否可以执行序列化操作
	 * @return
	 */
	private boolean canSerialization(String metadatatType,String bizdata){
		// Blank means null or only whitespace. If either argument is blank, for example "  " for
		// bizdata, the result is false.
		if(metadatatType ==null || metadatatType.trim().length()==0
				|| (bizdata==null || bizdata.trim().length()==0 )){
			return false;
		}
		return true;
	}
	
	/**
	 * Deserializes bizdata the same way as getCompany and lets getOpinion fill the returned map,
	 * which stays empty when deserialization yields null.
	 */
	public HashMap<String, Object> getOpinionField(String metadatatType, String bizdata){
		HashMap<String, Object> opinionMap= new HashMap<>();
		ORM orm = ORM.create();
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder((DynamicObjectType)orm.getDataEntityType(metadatatType));
		binder.setIgnoreCase(true); //设置忽略大小写
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		//加载的json根据自己的格式 ，我这里只查询出一条，所以这里只转换一次，若有多条，DynamicObject每次都刷新一下，
		DynamicObject dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
		if(dataEntity!=null){
			getOpinion(dataEntity,opinionMap);
		}
		return opinionMap;
	}

	
	/**
	 * Hook that writes opinion values into the given map.
	 */
	public abstract void getOpinion(DynamicObject dataEntity,HashMap<String, Object> opinion);

	/**
	 * 获取EAS系统中的备用金金额
	 * 
	 * @param billID
	 *            单据ID
	 * @return 备用金
	 */
	@KSMethod
	public BigDecimal getPreparedAmt(String billID) {
		//登录EAS
		EASConfig eas = EASConfig.getConfig();
		// Timing starts before login, so the first logged duration covers the login alone.
		long strattime=System.currentTimeMillis(); //获取开始时间  
		EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
		// A null context means login failed; it is reported as a KDException with resource key
		// EASTaskBillHandler_0.
		if (svcCtx == null) {
			// 登录EAS系统失败！
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "EASTaskBillHandler_0",
					"ssc-task-ext", new Object[0]));
		}
		long endtime_1 = System.currentTimeMillis(); //获取结束时间  
		logger.info("登录EAS耗时（getPreparedAmt）："+(endtime_1-strattime)+"ms");//输出耗时
		String sessionId = svcCtx.getSessionId();
		// A null session id and an empty one both lead to the login-failure exception in the else
		// branch.
		if (sessionId !=null && StringUtils.isNotEmpty(sessionId)) {
			try {
				String methodName = "getAcctAmount";
				Object[] params = new Object[]{billID};
				//调用服务
				EasWebServiceClient call = EasWebServiceClient.getInstance();
				String namespaceURI = HTTP+eas.getIP()+":"+eas.getPort()+"/ormrpc/services/WSIntegrateBillFacade?wsdl";

				// The bill id is the only argument to getAcctAmount, and the session id goes with
				// the call.
				String result = (String) call.callMethodForEasService(params, 
						namespaceURI, methodName,sessionId);
				long endtime_2 = System.currentTimeMillis(); //获取结束时间  
				logger.info("获取EAS备用金（getPreparedAmt）耗时："+(endtime_2-endtime_1)+"ms");//输出耗时
				// An empty reply becomes 0.00. Otherwise the reply is JSON whose amount key holds
				// the value, so {"amount":"150.50"} gives 150.50.
				if (StringUtils.isEmpty(result)) {
					result ="0.00";
				} else {
					Map<String,String> relMap = (Map<String, String>) SerializationUtils.fromJsonString(result, Map.class);
					result =relMap.get("amount");
				}
				// If amount is missing or not numeric, the BigDecimal constructor throws and the
				// catch returns zero.
				return new BigDecimal(result);
			} catch (Exception e1) {
				logger.error("获取备用金发生异常",e1);
				// Failures in the call or in parsing are logged and returned as zero rather than
				// thrown, unlike login failures.
				return BigDecimal.ZERO;
			}
		} else {
			logger.info("登录EAS获取sessionId失败");
			// 登录EAS系统失败！
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "EASTaskBillHandler_0",
					"ssc-task-ext", new Object[0]));
		}
	}
	
	/**
	 * 从EAS系统导入申请人的借款单
	 * 
	 * @param applierID
	 *            申请人ID
	 * @param billType
	 *            单据类型
	 * @param sourceBillType
	 *            来源单据类型
	 */
	@KSMethod
	public void importLoanbill(long applierID,String billType,String sourceBillType) {
		//登录EAS
		EASConfig eas = EASConfig.getConfig();
		EASLoginProxyServiceStub.WSContext svcCtx = EASConfig.loginEAS(eas);
		long strattime=System.currentTimeMillis(); //获取开始时间  
		if (svcCtx == null) {
			// 登录EAS系统失败！
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "EASTaskBillHandler_0",
					"ssc-task-ext", new Object[0]));
		}
		
		long endtime_1 = System.currentTimeMillis(); //获取结束时间  
		logger.info("登录EAS耗时（importLoanbill）："+(endtime_1-strattime)+"ms");//输出耗时
		
		String sessionId = svcCtx.getSessionId();
		if (sessionId !=null && StringUtils.isNotEmpty(sessionId)) {
			// Maps the internal user id to the external user; that map's id entry becomes the
			// applier parameter sent to EAS.
			Map<String, String> innerOrgMap = SysIntegrationServiceHelper.getExternalData(1L, "bos_user", Long.toString(applierID), null, null);
			// A missing mapping stops the import before any EAS call is made.
			if(innerOrgMap==null){
				// 单据申请人没有与外部系统用户映射关系，请在基础服务中配置！
				throw new KDException(ResManager.loadKDString("单据申请人没有与外部系统用户映射关系，请在基础服务中配置！", "EASTaskBillHandler_1",
						"ssc-task-ext", new Object[0]));
			}
			try {
				String methodName = "getLoanData";
				// The three values travel as a single JSON string argument.
				Map<String,String> param = new HashMap<>();
				param.put("applier", innerOrgMap.get("id"));
				param.put("billType", billType);
				param.put("sourceBillType", sourceBillType);
			
				Object[] params = new Object[]{SerializationUtils.toJsonString(param)};
				//调用服务
				EasWebServiceClient call = EasWebServiceClient.getInstance();
				String namespaceURI = HTTP+eas.getIP()+":"+eas.getPort()+"/ormrpc/services/WSIntegrateBillFacade?wsdl";

				String result = (String) call.callMethodForEasService(params, 
						namespaceURI, methodName,sessionId);
				long endtime_2 = System.currentTimeMillis(); //获取结束时间  
				logger.info("查询EAS借款信息耗时（importLoanbill）："+(endtime_2-endtime_1)+"ms");//输出耗时
				
				// Tabs become spaces before JSON parsing, while the raw result is used for the
				// emptiness and error-text checks.
				String resultNOTab = result.replaceAll("\\t", " ");
				logger.info("list对象-->json-->result"+result);
				if (!StringUtils.isEmpty(result)) {
					// EAS reports an unknown user with this literal text instead of JSON. Since
					// the throw sits inside the try, the caller receives it wrapped by the catch
					// below.
					if ("applierUserid not found Error".equals(result)) {
						throw new KDException(String.format(ResManager.loadKDString("EAS系统中未查找到用户ID'%s'对应的数据！", "EASTaskBillHandler_2",
								"ssc-task-ext", new Object[0]),innerOrgMap.get("id")));
					}
					
					List<Map<String, Object>> relList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(resultNOTab, List.class);
					logger.info("json-->list对象-->reList"+relList);
					ORM orm = ORM.create();
					List<String> entryids = new ArrayList<>(10);
					List<DynamicObject> loanArrayList = new ArrayList<>();
					List<DynamicObject> loanArrayListNew = new ArrayList<>();
					// Each EAS row is matched to a stored task_loan by entryid. A match is updated
					// in place; an unmatched row creates a new loan with sourcetype "1". Every
					// loan gets its applier set to applierID.
					for(Map<String, Object> map:relList){
						String entryid = (String) map.get("entryid");
						entryids.add(entryid);
						
						QFilter filter=new QFilter("entryid", "=", entryid) ;
						DynamicObject[] loans = BusinessDataServiceHelper.load(
								"task_loan", 
								"id,applier.id,sourcetype,rateconvertmode,rateprecision,rate,number,entryid,currency.id,cause,easid,amountbalance,expensetype,billtype", 
								new QFilter[]{filter});
						DynamicObject loan = null;
						if (loans != null && loans.length > 0) {
							// If several loans share an entryid, only the first one is updated.
							loan = loans[0];
							loanArrayList.add(loan);
						} else {
							loan = orm.newDynamicObject("task_loan");
							loan.set("sourcetype", "1");
							loanArrayListNew.add(loan);
						}
						fillLoanProperty(loan,map);
						DynamicObject applier = orm.newDynamicObject("bos_user");
						applier.set("id",applierID);
						loan.set("applier",applier);
					}
					
					//更新系统中已关闭或冲销完的借款单，不删除数据，而是将数据状态改为已结束 sourcetype:2
					
					if (relList.size() >0) {
						
						// Existing and new loans are saved in separate batches, each using the
						// entity type of its first element; an empty list is skipped.
						if (loanArrayList.size() >0) {
							BusinessDataWriter.save(loanArrayList.get(0).getDataEntityType(), loanArrayList.toArray());
					    }
						if (loanArrayListNew.size() >0) {
							BusinessDataWriter.save(loanArrayListNew.get(0).getDataEntityType(), loanArrayListNew.toArray());
					    }
					    
						//信息更新完成，接着将已被关闭或冲销净的借款单更新状态为已结束 
						//查询当前申请人已推送过来的借款单
						String billtype = ResManager.loadKDString("借款单", "EASTaskBillHandler_4",
								"ssc-task-ext", new Object[0]);
						// billtype defaults to the 借款单 text and changes only for evectionLoan. The
						// query below matches only stored loans whose billtype equals this text.
						if("dailyLoan".equals(sourceBillType)){
							billtype = ResManager.loadKDString("借款单", "EASTaskBillHandler_4",
									"ssc-task-ext", new Object[0]);
						}else if("evectionLoan".equals(sourceBillType)){
							billtype = ResManager.loadKDString("出差借款单", "EASTaskBillHandler_5",
									"ssc-task-ext", new Object[0]);
						}
						// Selects this applier's loans of that type whose entryid is absent from
						// the current EAS result; with stored entries A, B, C and returned A, B,
						// only C is selected.
						DynamicObject[] loans = BusinessDataServiceHelper.load(
								"task_loan", 
								"id,sourcetype", 
								new QFilter[]{new QFilter("entryid", "not in", entryids),new QFilter("applier.id", "=", applierID),new QFilter("billtype", "=", billtype)});
						if (loans != null && loans.length > 0) {
							//更改数据状态已结束
							for (DynamicObject loan : loans) {
								loan.set("sourcetype", 2);
							}
							BusinessDataWriter.save(loans[0].getDataEntityType(), loans);
						}
					}
				}
				
			} catch (Exception e1) {
				logger.error("调用EAS查询借款单接口服务出错",e1);
				// Any failure in the call, parsing or saving, including the unknown-user
				// exception, is wrapped in a KDException with error code
				// fi.ssc.ImportLoanBillException and the original message.
				throw new KDException(e1,new ErrorCode("fi.ssc.ImportLoanBillException",String.format(
						ResManager.loadKDString("调用EAS查询借款单接口服务出错：%s", "EASTaskBillHandler_6",
								"ssc-task-ext", new Object[0]), e1.getMessage()))) ;
			}
		} else {
			// 登录EAS系统失败！
			throw new KDException(ResManager.loadKDString("登录EAS系统失败！", "EASTaskBillHandler_0",
					"ssc-task-ext", new Object[0]));
		}
		return;
	}
	
	/**
	 * 填充借款单头属性
	 * 
	 * @param ep
	 * @param orginValue
	 */
	public static void fillLoanProperty(DynamicObject ep,
			Map<String,Object> orginValue) {
		// EAS keys are copied onto task_loan fields under different names: convertmode to
		// rateconvertmode, precision to rateprecision, exchangerate to rate.
		ep.set("rateconvertmode", orginValue.get("convertmode"));
		ep.set("rateprecision", orginValue.get("precision"));
		ep.set("rate", orginValue.get("exchangerate"));
		ep.set("number", orginValue.get("number"));
		ep.set("entryid", orginValue.get("entryid"));
		
		ORM.create();
		String easCurrencyID = (String) orginValue.get("currency");
		//获取EAS外部系统数据对应的内部数据。
		Map<String, String> innerOrgMap = SysIntegrationServiceHelper.getInternalData(1L, "bd_currency", easCurrencyID, null, null);
		DynamicObject currency = null;
		// The EAS currency id is mapped to an internal bd_currency id. With no mapping, currency
		// is set to null.
		if (innerOrgMap != null && innerOrgMap.size() > 0) {
		     currency = BusinessDataServiceHelper.loadSingle(innerOrgMap.get("id"), "bd_currency", "id,number,name,amtprecision");
		}
		ep.set("currency", currency);
		ep.set("cause", orginValue.get("cause"));
		// The EAS record id is kept as easid, separate from entryid, which importLoanbill uses for
		// matching.
		ep.set("easid", orginValue.get("id"));
		ep.set("amountbalance", orginValue.get("amountbalance"));
		ep.set("expensetype", orginValue.get("expensetype"));
		ep.set("billtype", orginValue.get("billtype"));
	}

	
}
