/*
 * Fills the approval-record control "approvalrecordap" of a task form with the approval history of
 * the task's bill. When the form's data is created, the task is loaded from the live or history
 * table. For a bill whose external system number is KDCC, the control is just given the bill id.
 * Otherwise the history is fetched as a JSON string from the TaskFacade of the bill type's
 * external system, and each JSON record becomes a group node with one child whose person is mapped
 * to a system user. The bill's newest image-scan record is loaded once and shared through the
 * build, adding at most one upload-image node.
 */
package kd.ssc.task.formplugin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.ssc.task.ErpFactory;
import kd.ssc.task.face.TaskFacade;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TaskApprovalHistoryPlugin extends AbstractFormPlugin {

    /**
     * Values of the JSON "type" field: 0 is the submit record, 1 an approval record, 2 the
     * approver still pending.
     */
    private static String EASSUBMIT_VALUE = "0";
    private static String EASAPPROVAL_VALUE = "1";
    private static String EASCURRENT_VALUE = "2";
    /**
     * Prefix of exception messages that afterCreateNewData shows to the user instead of
     * rethrowing; the text after the first underscore is put into the message.
     */
    private static String UASE_NULL = "userIsNull_";

    /**
     * Avatar path used for the scan node when the user's avatar path comes back blank.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

	private static final Log log = LogFactory.getLog(TaskApprovalHistoryPlugin.class);

	@Override
	public void initialize() {
		// Registers ApprovalRecord with ControlTypes before the base initialisation runs.
		ControlTypes.register(ApprovalRecord.class);
		super.initialize();
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// These three custom parameters must be set by the opener; they are parsed outside the try
		// block, so a missing or malformed one fails without being wrapped.
		long taskid = Long.parseLong(formShowParameter.getCustomParam("taskid").toString());
		long billtypeid = Long.parseLong(formShowParameter.getCustomParam("billtypeid").toString());
		boolean isHist = Boolean.parseBoolean(formShowParameter.getCustomParam("isHist").toString());
		String erpNumber = getErpNumber(billtypeid);
		// isHist selects the history table instead of the live task table; the same flag later
		// drops pending-approver records.
		String entityName = isHist ? "task_taskhistory" : "task_task";
		try {
			if (taskid > 0) {
				DynamicObject task = ORM.create().getById(entityName, taskid);
				if (task != null && task.get("procinstid") != null && task.get("billid") != null) {
					String billid = task.getString("billid");
					String procinstId = task.get("procinstid").toString();
					String externalerpNum = task.getString("billtype.externalerp.number");

					// Compared case-insensitively, so "kdcc" also takes the platform path, where
					// the control loads the record from the bill id alone.
					if ("KDCC".equalsIgnoreCase(externalerpNum)) {
						setNextAuditRecord(billid);
					} else {
						setExtendBillAuditRecord(isHist, erpNumber, billid, procinstId, taskid);
					}
				}
			}
		} catch (Exception ex) {
			log.error("设置审批记录报错", ex);
			// For example, a message "userIsNull_1001" shows the warning with "1001"; any other
			// message, or none, is wrapped in a KDException.
			if (ex.getMessage() == null || !ex.getMessage().startsWith(UASE_NULL)) {
				throw new KDException(BosErrorCode.fulltextException, ex);
			} else {
				String[] mesgs = ex.getMessage().split("_");
				this.getView().showMessage(String.format(ResManager.loadKDString("获取系统用户%s失败，请联系管理员处理",
						"TaskApprovalHistoryPlugin_0", "ssc-task-formplugin", new Object[0]), mesgs.length > 1 ? mesgs[1] : ""));
			}
		}
	}

	/**
	 * The facade is chosen by the external system number of the bill type from getErpNumber, not
	 * by the task's own bill type path used in afterCreateNewData.
	 */
	private void setExtendBillAuditRecord(boolean isHist, String erpNumber, String billid, String procinstId, long taskid) throws Exception {
		TaskFacade taskFacade = ErpFactory.getTaskFacade(erpNumber);
		log.info("kd.ssc.task.formplugin.TaskApprovalHistoryPlugin.setExtendBillAuditRecord billid:" + billid + ";" + "procinstId:" + procinstId);
		// The result is a JSON array text; null or blank leaves the control empty.
		String recorde = taskFacade.getApprovalOpinion(billid, procinstId, taskid);
		log.info("kd.ssc.task.formplugin.TaskApprovalHistoryPlugin.setExtendBillAuditRecord recorde:" + recorde);
		log.info("kd.ssc.task.formplugin.TaskApprovalHistoryPlugin.setExtendBillAuditRecord end");
		setTaskApproveHst(recorde, isHist, billid);
	}

	/**
	 * Used when the bill's process lives in the platform workflow, so no JSON is built here.
	 */
	private void setNextAuditRecord(String billid) {
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("isPC", "true");
		// 非BPM详情页显示
		((ApprovalRecord) this.getControl("approvalrecordap")).setParameters(parameters);
		((ApprovalRecord) this.getControl("approvalrecordap")).setBusinessKey(billid);
	}

	protected String getErpNumber(long billtypeid) {
		ORM orm = ORM.create();
		// Reads the external system number of the task_taskbill row with this id.
		DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number", new QFilter[]{new QFilter("id","=",billtypeid)});
		String erpNumber = (String) billType.get("externalerp.number");
		return erpNumber;
	}

	public void setTaskApproveHst(String data, boolean isHist, String billID) throws Exception {
		if (data == null || data.trim().length() == 0) {
			return;
		}
		// type 0为提交，1为审批记录 2为当前待审批人
		List<Map<String, Object>> approvalRecordItems = new ArrayList<>();
		// Records are visited from the last array element to the first, so the control shows them
		// in reverse of the JSON order.
		JSONArray jsonList = JSONArray.fromObject(data);
		// Loaded once and passed to every scan helper; its nextscanuserid field is cleared after
		// the scan node is added, which keeps that node to at most one.
		DynamicObject imageScanRecorde = getImageScanRecorde(billID);
		for (int i = jsonList.size() - 1; i >= 0; i--) {
			JSONObject approveHst = jsonList.getJSONObject(i);
			String type = approveHst.getString("type");
			// 节点
			Map<String, Object> approvalRecordItem = new HashMap<String, Object>();

			// A type outside 0, 1 and 2 still yields a node, but one without group or
			// groupDecisionType.
			if (EASSUBMIT_VALUE.equals(type)) {
				approvalRecordItem.put("group", "startGroup");
				approvalRecordItem.put("groupDecisionType", "approve");
			} else if (EASAPPROVAL_VALUE.equals(type)) {
				approvalRecordItem.put("group", "approved");
				approvalRecordItem.put("groupDecisionType", "approve");
			} else if (EASCURRENT_VALUE.equals(type)) {
				// History views skip the pending approver, so the list can end up shorter than the
				// JSON array.
				if (isHist) {
					continue;
				}
				approvalRecordItem.put("group", "currentGroup");
				approvalRecordItem.put("groupDecisionType", "wait");
			}
			// Runs before the current record's node is added, so a scan node lands just ahead of
			// the first visited record older than the scan time.
			setScanUserNode(imageScanRecorde, approveHst, approvalRecordItems);
			List<Map<String, Object>> childrenItems = new ArrayList<>();
			childrenItems.add(createChildrenItem(approveHst));
			approvalRecordItem.put("children", childrenItems);
			approvalRecordItems.add(approvalRecordItem);
		}
		// Each kept record adds one item and each scan insert adds one more; the sizes match when,
		// say, nothing was skipped and nothing inserted, and then a still-pending scan node is
		// appended at the end.
		if (approvalRecordItems.size() == jsonList.size()) {
			appScanUserNode(imageScanRecorde, approvalRecordItems);
		}
		if (!approvalRecordItems.isEmpty()) {
			((ApprovalRecord) this.getControl("approvalrecordap")).setData(approvalRecordItems);
		}
	}

    /** <pre>	"children":
	 *		    "openId": "xxxxxxxxxxxxxxxxxxxxxxx", // openId 用于获取头像和姓名
	 *		    "avatar", "http://....." // 如果显式输入头像，姓名则可以不填
	 * 		    "userName": "xxx", // 姓名
	 * 		    "decisionType": "approve", // 根据数值 reject/wait/approve 决定审批流程接口、拒绝、等待状态, 默认为approve
	 * 		    "resultName": "X：处理中", // 右上角状态
	 * 		    "time": new Date(), // 日期
	 * 		    "showLine": true, // 是否显示连接线，首个不需要,其他节点需要显式输入为true
	 * 		    "childrenItems": [] // 其他字段和 ApprovalRecordItem 一致 } 
	 */
	public Map<String, Object> createChildrenItem(JSONObject approveHst) throws Exception {
		// Builds one child entry from a JSON record; personid, personname and personnumber are
		// passed to the integration lookup, and a found user supplies openId and avatar.
		Map<String, Object> childrenItem = new HashMap<>();
		String personName = approveHst.getString("personname");
		String personNumber = approveHst.getString("personnumber");
		Object personId = approveHst.get("personid");
		DynamicObject user = getIERPUser(personId + "", personName, personNumber);
		if (user == null) {
			childrenItem.put("userName", getRecordeUserName(approveHst, user));
		} else {
			childrenItem.put("openId", user.get("useropenid"));
			childrenItem.put("avatar", user.get("picturefield"));
			childrenItem.put("userName", getRecordeUserName(approveHst, user));
		}
		String type = approveHst.getString("type");
		// Stays empty when positionname is absent, giving for example "：同意" with no position icon.
		String resultName = "";
		if(approveHst.containsKey("positionname")) {
			resultName = createPositionNameHtml(approveHst.getString("positionname"));
		}
		if (EASSUBMIT_VALUE.equals(type)) {
			childrenItem.put("decisionType", "approve");
			childrenItem.put("resultName", String.format(ResManager.loadKDString("%s：同意",
					"TaskApprovalHistoryPlugin_1", "ssc-task-formplugin", new Object[0]),resultName));
			String time = getRecordeDateStr(approveHst);
			if (time != null) {
				childrenItem.put("time", time);
			}
		} else if (EASAPPROVAL_VALUE.equals(type)) {
			// Boolean.parseBoolean is true only for "true" in any case; any other value, or a
			// missing one, gives the reject branch.
			boolean ispass = Boolean.parseBoolean(approveHst.getString("ispass"));
			if(ispass) {
				resultName = String.format(ResManager.loadKDString("%s：同意",
						"TaskApprovalHistoryPlugin_1", "ssc-task-formplugin", new Object[0]),resultName);
				childrenItem.put("decisionType", "approve");
			}else {
				resultName = String.format(ResManager.loadKDString("%s：不同意",
						"TaskApprovalHistoryPlugin_2", "ssc-task-formplugin", new Object[0]),resultName);
				childrenItem.put("decisionType", "reject");
			}
			childrenItem.put("resultName", resultName);
			String time = getRecordeDateStr(approveHst);
			if (time != null) {
				childrenItem.put("time", time);
			}
			if(approveHst.containsKey("opinion")) {
				childrenItem.put("message", approveHst.getString("opinion"));
			}
		} else if (EASCURRENT_VALUE.equals(type)) {
			// The pending node gets no time and no message.
			childrenItem.put("decisionType", "wait");
			childrenItem.put("resultName", String.format(ResManager.loadKDString("%s：处理中",
					"TaskApprovalHistoryPlugin_3", "ssc-task-formplugin", new Object[0]),resultName));
		}
		return childrenItem;
	}

	/*
	 * 根据集成数据获取系统用户
	 */
	private DynamicObject getIERPUser(String personid, String personName, String personNumber) {
		new SysIntegrationServiceHelper();
		// Looks up the internal bos_person data from external system id 1 and then loads the
		// bos_user row by the returned "id".
		long externalSysID = 1;
		String dataTypeNumber = "bos_person";
		Map<String, String> map = SysIntegrationServiceHelper.getInternalData(externalSysID, dataTypeNumber, personid, personNumber, personName);
		return ORM.create().getById("bos_user", map.get("id"));
	}
	
	private String getRecordeDateStr(JSONObject approveHst) {
		if(approveHst.containsKey("createtime")) {
			// createtime is read as epoch milliseconds and formatted in the JVM's default time
			// zone; 0 gives "1970-01-01 00:00:00" under UTC.
			long timestamp = approveHst.getLong("createtime");
			Date time = new Date();
			time.setTime(timestamp);
			DateFormat bf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String formatTime = bf.format(time);
			return formatTime;
		}
		return null;
	}
	/**
	 * Same epoch conversion as getRecordeDateStr but returns the Date, which the scan-time
	 * comparison needs.
	 */
	private Date getRecordeDate(JSONObject approveHst) {
		if(approveHst.containsKey("createtime")) {
			long timestamp = approveHst.getLong("createtime");
			Date time = new Date();
			time.setTime(timestamp);
			return time;
		}
		return null;
	}
	
	private String getRecordeUserName(JSONObject approveHst, DynamicObject user) {
		StringBuilder message = new StringBuilder();
		// Prefixes the node name with aactdefname and a space when present; the name comes from
		// the system user if found, else from the JSON personname.
		message.append(approveHst.containsKey("aactdefname")?approveHst.getString("aactdefname")+" ":"");
		if (user == null) {
			message.append(approveHst.getString("personname"));
		} else {
			message.append(user.get("name"));
		}
		return message.toString();
	}
	
	/*
	 * 获取当前单据的扫码记录
	 */
	private DynamicObject getImageScanRecorde(String billID) {
		QFilter[] filters = new QFilter[] { new QFilter("billid", "=", billID) };
		// Sorted by scantime descending, so only the newest scan row of the bill is used.
		DynamicObjectCollection cols = ORM.create().query("task_billimagemap", "id,billid,scanuserid,scantime,nextscanuserid", filters, "scantime desc");
		DynamicObject obj = cols == null || cols.isEmpty() ? null : (DynamicObject) cols.get(0);
		if(obj != null) {
			// Replaces nextscanuserid with the system user found for scanuserid; the scan helpers
			// read the user from this field.
			obj.set("nextscanuserid", getIERPUser(obj.getString("scanuserid"), null, null));
		}
		return obj;
	}
	/*
	 * 如果扫码人存在，则在用户的节点前插入一个新的扫码人节点
	 */
	private void setScanUserNode(DynamicObject imageScanRecorde, JSONObject approveHst, List<Map<String, Object>> approvalRecordItems) {
		// No scan row means no scan node.
		if(imageScanRecorde == null)
			return;
		Date scantime =  imageScanRecorde.getDate("scantime");
		Date recordeDate = getRecordeDate(approveHst);
		DynamicObject nextscanuser = imageScanRecorde.getDynamicObject("nextscanuserid");
		//当前节点的时间早于扫码时间时，插入扫码人节点
		if(scantime != null && recordeDate != null && scantime.compareTo(recordeDate) > 0 && nextscanuser != null) {
			// Needs both dates and a user still pending; scantime.compareTo(recordeDate) > 0 means
			// the scan is later than this record.
			insertScanUserNode(imageScanRecorde, approvalRecordItems);
		}
	}
	/*
	 * 如果扫码人节点尚未插入，则在 list最后添加节点
	 */
	private void appScanUserNode(DynamicObject imageScanRecorde, List<Map<String, Object>> approvalRecordItems) {
		// Runs only after the loop, for a scan node the loop did not insert.
		if(imageScanRecorde == null)
			return;
		Date scantime =  imageScanRecorde.getDate("scantime");
		DynamicObject nextscanuser = imageScanRecorde.getDynamicObject("nextscanuserid");
		//扫码时间和扫码人都存在时才添加
		if(scantime != null  && nextscanuser != null) {
			insertScanUserNode(imageScanRecorde, approvalRecordItems);
		}
	}
	
	/**
	 * The scan node is grouped with approved records and counted as approved.
	 */
	private void insertScanUserNode(DynamicObject imageScanRecorde, List<Map<String, Object>> approvalRecordItems) {
		Map<String, Object> approvalRecordItem = new HashMap<String, Object>();
		approvalRecordItem.put("group", "approved");
		approvalRecordItem.put("groupDecisionType", "approve");
		List<Map<String, Object>> childrenItems = new ArrayList<>();
		childrenItems.add(createScanUserNode(imageScanRecorde));
		approvalRecordItem.put("children", childrenItems);
		approvalRecordItems.add(approvalRecordItem);
		// Clearing the user makes later calls to setScanUserNode and appScanUserNode skip, since
		// both require it non-null.
		imageScanRecorde.set("nextscanuserid", null);//置空表示已运行插入
	}
	/*
	 * 生成节点人数据
	 */
	private Map<String, Object> createScanUserNode(DynamicObject imageScanRecorde) {
		Map<String, Object> childrenItem = new HashMap<>();
		// The user cached by getImageScanRecorde; callers only get here while it is non-null.
		DynamicObject nextscanuser  = imageScanRecorde.getDynamicObject("nextscanuserid");
		StringBuilder userNameBuff = new StringBuilder();
		userNameBuff.append(String.format(ResManager.loadKDString("上传影像%s",
				"TaskApprovalHistoryPlugin_4", "ssc-task-formplugin", new Object[0]),
				" " + nextscanuser.get("name")));
		childrenItem.put("openId", nextscanuser.get("useropenid"));
		// The avatar is looked up only for a nonzero user id; for id 0 the child has no avatar
		// entry.
		if (!(nextscanuser.getLong("id") == 0)) {
			Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(nextscanuser.getLong("id")), true);
			String imgURL = userAvatarPathMap.get(nextscanuser.getLong("id"));
			if(StringUtils.isBlank(imgURL)) {
				childrenItem.put("avatar", COMMON_URL);
			}else {
				childrenItem.put("avatar", imgURL);
			}
		}
		childrenItem.put("userName", userNameBuff.toString());
		childrenItem.put("decisionType", "approve");
		String positionNameHtml = createPositionNameHtml(ResManager.loadKDString("影像扫描员",
				"TaskApprovalHistoryPlugin_5", "ssc-task-formplugin", new Object[0]));
		childrenItem.put("resultName", String.format(ResManager.loadKDString("%s：上传影像成功",
			"TaskApprovalHistoryPlugin_6", "ssc-task-formplugin", new Object[0]), positionNameHtml));
		// Unlike the children built from JSON, time here is a Date, not a formatted string.
		childrenItem.put("time", imageScanRecorde.getDate("scantime"));
		return childrenItem;
	}
	
	private String createPositionNameHtml(String positionname) {
		// The icon URL is the fileserver global setting with a fixed image path appended.
		String url = (String)ConfigServiceHelper.getGlobalConfiguration("fileserver");
		url+="FI/SSC/zhiwu_0_Jg2f0mi25x2e31DoU8.png";
		// 岗位名称来自外部系统，写入 HTML 属性前转义
		String title = positionname == null ? null : positionname.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
		// A null positionname becomes the text "null" in the title attribute through string
		// concatenation.
		return " <img src=\""+url+"\"  title=\""+title+"\" /> ";
	}
}
