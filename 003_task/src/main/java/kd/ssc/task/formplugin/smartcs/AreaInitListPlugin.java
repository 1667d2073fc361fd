/*
 * Seeds a shared service centre's knowledge base from a built-in JSON template once the list's
 * donothing_init operation completes. After each operation, afterDoOperation takes the entity and
 * its table alias from the operation and reads the centre id from the page cache. For the init key
 * it then runs validate, followed by executeInit. executeInit parses getDataJson, pre-allocates
 * one id per area, and builds area and subject objects through a shared parameter map. It saves
 * the areas before the subjects, so each subject can point at a saved area. The fields entityId,
 * tableName and sscid are instance state that each operation resets and every later step reads.
 */
package kd.ssc.task.formplugin.smartcs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 知识库专区定义表单插件
 */
public class AreaInitListPlugin extends AbstractListPlugin{
    /**
     * Default entity key; afterDoOperation overwrites it with the running operation's entity
     * before any query or save uses it.
     */
    private String entityId = "som_knowledge_area";
    /**
     * Table alias read only by DB.genLongIds; afterDoOperation replaces it with the entity type's
     * alias.
     */
    private String tableName = "t_tk_scs_area";
    /**
     * Starts as the root org id at construction, then is replaced by the page-cached createOrg
     * value; validate, both builders and the use-range refresh are all scoped by it.
     */
    private long sscid = OrgUnitServiceHelper.getRootOrgId();

    /**
     * The plugin's only action on the flat filter container event is clearing the event's
     * new-filter flag.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args){
        args.setNewFilter(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The entity key comes from the operation source, so the queries, the id generation and
        // the saves all target the form the operation ran on.
        FormOperate source = (FormOperate)e.getSource();
        entityId = source.getEntityId();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        tableName = entityType.getAlias();
        // This check runs for every operation, not just init: if no createOrg is cached the user
        // sees the error and nothing else happens. A non-numeric value makes Long.parseLong throw.
        String sscidStr = getPageCache().get("createOrg");
        if(StringUtils.isEmpty(sscidStr)){
            this.getView().showErrorNotification(ResManager.loadKDString("获取共享中心异常，请联系管理员","AreaInitListPlugin_2","ssc-task-formplugin",new Object[0]));
            return;
        }else {
            sscid = Long.parseLong(sscidStr);
        }
        String opKey = e.getOperateKey();
        // Init proceeds only if both checks in validate pass; on failure validate has already
        // shown the reason.
        if("donothing_init".equals(opKey)){
            if(validate()){
                String dataJson = getDataJson();
                executeInit(dataJson);
            }
        }
    }

    /**
     * 前置校验
     * @return 校验结果
     */
    private boolean validate(){
        //校验：当前共享中心是否存在知识库数据，若存在，则弹出提示信息：当前共享中心下已存在数据，不允许初始化。并终止执行；
        QFilter sscFil = new QFilter("createorg", "=", sscid);
        // Matches rows whose use-range entry lists this centre, so areas created elsewhere but
        // assigned here also block init; the two filters are ORed into one exists query.
        QFilter useSscFil = new QFilter("usessc.FBasedataId", "=", sscid);
        boolean isHasData = QueryServiceHelper.exists(entityId, new QFilter[]{sscFil.or(useSscFil)});
        if(isHasData){
            this.getView().showTipNotification(ResManager.loadKDString("当前共享中心下已存在数据，不允许初始化。","AreaInitListPlugin_0","ssc-task-formplugin",new Object[0]));
            return false;
        }

        //已存在数据来源为“初始化”的知识库时，不允许再次初始化
        QFilter dataSourceFil = new QFilter("datasource", "=", '1');
        // No org filter here: an initialization-sourced area in any centre blocks the run, and
        // queryOne supplies one such row's creating-org name for the message.
        DynamicObject dynObj = QueryServiceHelper.queryOne(entityId, "createorg.name", new QFilter[]{dataSourceFil});
        if(dynObj != null){
            String info = String.format(ResManager.loadKDString("共享中心“%s”已存在初始化数据，请删除后重试","AreaInitListPlugin_3","ssc-task-formplugin",new Object[0])
                    , dynObj.getString("createorg.name"));
            this. getView().showTipNotification(info);
            return false;
        }
        return true;
    }

    /**
     * Builds everything in memory first, then runs two separate save operations; params is shared
     * by both builders and carries the current area id plus one user and one timestamp for every
     * record.
     */
    protected void executeInit(String dataJson) {
        Map<String,Object> params = new HashMap<>(4);
        params.put("userid", RequestContext.get().getUserId());
        params.put("createtime", new Date());

        JSONArray dataArr = JSON.parseArray(dataJson);
        int size = dataArr.size();
        // Ids are generated before saving so that subjects can reference their area while both are
        // still unsaved; with the built-in template size is 9, so nine ids come back.
        long[] areaIds = DB.genLongIds(tableName, size);
        List<DynamicObject> areaDynObjs = new ArrayList<>(9);
        List<DynamicObject> knowlSubjects = new ArrayList<>(9);
        for (int i = 0; i < size; i++) {
            // areaid must be set before both builder calls in this iteration because
            // createKnowlSubject reads it, e.g. all 46 fybx subjects receive areaIds[0].
            params.put("areaid", areaIds[i]);
            JSONObject area = (JSONObject)dataArr.get(i);
            DynamicObject areaDynObj = createAreaDynObj(area, params);
            areaDynObjs.add(areaDynObj);

            // Every area in the template carries a subject array, and this loop relies on it being
            // present.
            JSONArray subjects = area.getJSONArray("subject");
            subjects.forEach( p->{
                DynamicObject knowlSubject = createKnowlSubject((JSONObject)p,params);
                knowlSubjects.add(knowlSubject);
            } );
        }

        // Areas are saved first because the subjects reference them by id.
        OperationResult areaOpResult = OperationServiceHelper.executeOperate("save", entityId, areaDynObjs.toArray(new DynamicObject[areaDynObjs.size()]), null);
        if(areaOpResult.isSuccess()){
            // Subjects are saved only after the area save succeeds; with the template this is 96
            // records in one save.
            OperationResult subjectOpResult = OperationServiceHelper.executeOperate("save", "som_knowledge_info", knowlSubjects.toArray(new DynamicObject[areaDynObjs.size()]), null);
            if(subjectOpResult.isSuccess()){
                // The centre's base-data use range is refreshed so the new areas apply to it, and
                // then the list reloads.
                BaseDataServiceHelper.refreshBaseDataUseRange(entityId, new ArrayList<>(Collections.singletonList(sscid)));
                ((IListView)this.getView()).refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("知识库初始化成功","AreaInitListPlugin_1","ssc-task-formplugin",new Object[0]));
            }else{
                // When the subject save fails, the saved areas remain, so the use range and list
                // are still refreshed before the failure result is shown.
                BaseDataServiceHelper.refreshBaseDataUseRange(entityId, new ArrayList<>(Collections.singletonList(sscid)));
                ((IListView)this.getView()).refresh();
                this.getView().showOperationResult(subjectOpResult);
            }
        }else{
            // When the area save fails, a delete runs on the same objects to remove any that were
            // written, and then the save result is shown.
            OperationServiceHelper.executeOperate("delete", entityId, areaDynObjs.toArray(new DynamicObject[areaDynObjs.size()]), null);
            this.getView().showOperationResult(areaOpResult);
        }
    }

    /**
     * Each area is owned by the current centre and marked datasource '1', the value validate's
     * second check looks for, which blocks a repeat initialization.
     */
    private DynamicObject createAreaDynObj(JSONObject area, Map<String,Object> params){
        DynamicObject areaDynObj = BusinessDataServiceHelper.newDynamicObject(entityId);
        areaDynObj.set("id", params.get("areaid"));
        areaDynObj.set("name", area.getString("areaname"));
        areaDynObj.set("number", area.getString("areanumber"));
        areaDynObj.set("creator_id", params.get("userid"));
        // The org record is loaded on every call, so nine areas mean nine loads of the same org.
        areaDynObj.set("createorg", BusinessDataServiceHelper.loadSingle(sscid,"bos_org"));
        areaDynObj.set("createtime", params.get("createtime"));
        areaDynObj.set("status",'C');
        areaDynObj.set("enable",'1');
        areaDynObj.set("ctrlstrategy",'2');
        areaDynObj.set("datasource", '1');
        //适用共享中心
        DynamicObjectCollection usesscList = areaDynObj.getDynamicObjectCollection("usessc");
        // One use-range row for the current centre; validate's usessc filter matches this row.
        DynamicObject usessc = usesscList.addNew();
        usessc.set("fbasedataid_id", sscid);
        //默认分配的角色：1MDO9B9H4ED+
        DynamicObjectCollection roleList = areaDynObj.getDynamicObjectCollection("roles");
        // Adds a single role row with the fixed base-data id noted above.
        DynamicObject role = roleList.addNew();
        role.set("fbasedataid_id", "1MDO9B9H4ED+");
        return areaDynObj;
    }

    /**
     * The subject is linked to its area only through the pre-generated id in params, which is why
     * executeInit sets areaid before calling this method.
     */
    private DynamicObject createKnowlSubject(JSONObject subject, Map<String,Object> params){
        DynamicObject knowlSubject = BusinessDataServiceHelper.newDynamicObject("som_knowledge_info");
        knowlSubject.set("area", params.get("areaid"));
        knowlSubject.set("name", subject.getString("name"));
        knowlSubject.set("number", subject.getString("number"));
        // subjectnum mirrors number; both come from the template's number, e.g. fybx_001.
        knowlSubject.set("subjectnum", subject.getString("number"));
        // question and answer are locale values; only their zh_CN text is filled, with the same
        // placeholder for both.
        OrmLocaleValue question = (OrmLocaleValue)knowlSubject.get("question");
        question.setLocaleValue_zh_CN("类目初始化");
        OrmLocaleValue answer = (OrmLocaleValue)knowlSubject.get("answer");
        answer.setLocaleValue_zh_CN("类目初始化");
        knowlSubject.set("subject", '1');
        // Creator and time come from params, so every area and subject of one run shares the same
        // creator and createtime.
        knowlSubject.set("creator",params.get("userid"));
        knowlSubject.set("createtime",params.get("createtime"));
        knowlSubject.set("status",'C');
        knowlSubject.set("enable",'1');
        return knowlSubject;
    }

    /**
     * Returns the fixed template: nine areas, each with areaname, areanumber and a subject array
     * of name/number pairs, 96 subjects in all (46, 3, 15, 7, 2, 4, 4, 5 and 10 per area).
     */
    private String getDataJson(){
        String dataJson =
                "[{\"areaname\":\"费用报销\",\"areanumber\":\"fybx\",\"subject\":[{\"name\":\"出差申请及借款\",\"number\":\"fybx_001\"},{\"name\":\"差旅费\",\"number\":\"fybx_002\"},{\"name\":\"部门活动费\",\"number\":\"fybx_003\"},{\"name\":\"福利费\",\"number\":\"fybx_004\"},{\"name\":\"福利品\",\"number\":\"fybx_005\"},{\"name\":\"加班餐费及交通费\",\"number\":\"fybx_006\"},{\"name\":\"市场活动费\",\"number\":\"fybx_007\"},{\"name\":\"员工借款\",\"number\":\"fybx_008\"},{\"name\":\"招待费\",\"number\":\"fybx_009\"},{\"name\":\"招聘费\",\"number\":\"fybx_010\"},{\"name\":\"移动电话费\",\"number\":\"fybx_011\"},{\"name\":\"市内交通费\",\"number\":\"fybx_012\"},{\"name\":\"房租物管费\",\"number\":\"fybx_013\"},{\"name\":\"内部员工交流\",\"number\":\"fybx_014\"},{\"name\":\"团队评优及奖励\",\"number\":\"fybx_015\"},{\"name\":\"客户培训费\",\"number\":\"fybx_016\"},{\"name\":\"邮费及运费\",\"number\":\"fybx_017\"},{\"name\":\"会务费\",\"number\":\"fybx_018\"},{\"name\":\"渠道费\",\"number\":\"fybx_019\"},{\"name\":\"员工培训费\",\"number\":\"fybx_020\"},{\"name\":\"专业服务费\",\"number\":\"fybx_021\"},{\"name\":\"广告费\",\"number\":\"fybx_022\"},{\"name\":\"项目合作费\",\"number\":\"fybx_023\"},{\"name\":\"投标保证金\",\"number\":\"fybx_024\"},{\"name\":\"工资奖金及社保\",\"number\":\"fybx_025\"},{\"name\":\"外包人员工资\",\"number\":\"fybx_026\"},{\"name\":\"车辆费\",\"number\":\"fybx_027\"},{\"name\":\"行政办公费\",\"number\":\"fybx_028\"},{\"name\":\"外包服务费\",\"number\":\"fybx_029\"},{\"name\":\"水电费\",\"number\":\"fybx_030\"},{\"name\":\"网络费用\",\"number\":\"fybx_031\"},{\"name\":\"维修保养费\",\"number\":\"fybx_032\"},{\"name\":\"电话通讯费\",\"number\":\"fybx_033\"},{\"name\":\"罚款_捐赠及非常损失\",\"number\":\"fybx_034\"},{\"name\":\"诉讼律师费\",\"number\":\"fybx_035\"},{\"name\":\"产品及管理类咨询\",\"number\":\"fybx_036\"},{\"name\":\"猎头招聘费\",\"number\":\"fybx_037\"},{\"name\":\"外聘讲师费\",\"number\":\"fybx_038\"},{\"name\":\"退货退款\",\"number\":\"fybx_039\"},{\"name\":\"押金、保证金退款\",\"number\":\"fybx_040\"},{\"name\":\"投资款\",\"number\":\"fybx_041\"},{\"name\":\"代收代付款\",\"number\":\"fybx_042\"},{\"name\":\"第三方采购（香港）\",\"number\":\"fybx_043\"},{\"name\":\"税金\",\"number\":\"fybx_044\"},{\"name\":\"云租赁成本\",\"number\":\"fybx_045\"},{\"name\":\"董事会费\",\"number\":\"fybx_046\"}]},{\"areaname\":\"税务咨询\",\"areanumber\":\"swzx\",\"subject\":[{\"name\":\"发票开具\",\"number\":\"swzx_001\"},{\"name\":\"开票信息\",\"number\":\"swzx_002\"},{\"name\":\"最新税务政策\",\"number\":\"swzx_003\"}]},{\"areaname\":\"制度发文\",\"areanumber\":\"zdfw\",\"subject\":[{\"name\":\"核算体系\",\"number\":\"zdfw_001\"},{\"name\":\"业务核算规范指南\",\"number\":\"zdfw_002\"},{\"name\":\"共享服务中心岗位标准化操作手册\",\"number\":\"zdfw_003\"},{\"name\":\"资金结算\",\"number\":\"zdfw_004\"},{\"name\":\"资金内控管理\",\"number\":\"zdfw_005\"},{\"name\":\"RBU财务工作手册\",\"number\":\"zdfw_006\"},{\"name\":\"费用报销\",\"number\":\"zdfw_007\"},{\"name\":\"全面预算管理制度\",\"number\":\"zdfw_008\"},{\"name\":\"专项预算管理办法\",\"number\":\"zdfw_009\"},{\"name\":\"收入确认制度\",\"number\":\"zdfw_010\"},{\"name\":\"固定资产管理制度及细则\",\"number\":\"zdfw_011\"},{\"name\":\"员工自带笔记本电脑管理办法\",\"number\":\"zdfw_012\"},{\"name\":\"发票管理制度\",\"number\":\"zdfw_013\"},{\"name\":\"应收账款管理规范\",\"number\":\"zdfw_014\"},{\"name\":\"应收账款管理细则\",\"number\":\"zdfw_015\"}]},{\"areaname\":\"资金管理\",\"areanumber\":\"zjgl\",\"subject\":[{\"name\":\"资金支付\",\"number\":\"zjgl_001\"},{\"name\":\"账户管理\",\"number\":\"zjgl_002\"},{\"name\":\"现金管理\",\"number\":\"zjgl_003\"},{\"name\":\"资金结算\",\"number\":\"zjgl_004\"},{\"name\":\"资金预算管理\",\"number\":\"zjgl_005\"},{\"name\":\"理财与融资管理\",\"number\":\"zjgl_006\"},{\"name\":\"票据、印鉴管理\",\"number\":\"zjgl_007\"}]},{\"areaname\":\"收入收款\",\"areanumber\":\"srgl\",\"subject\":[{\"name\":\"直销收入收款\",\"number\":\"srgl_001\"},{\"name\":\"分销收入收款\",\"number\":\"srgl_002\"}]},{\"areaname\":\"资产管理\",\"areanumber\":\"zcgl\",\"subject\":[{\"name\":\"采购应付\",\"number\":\"zcgl_001\"},{\"name\":\"存货\",\"number\":\"zcgl_002\"},{\"name\":\"固定资产\",\"number\":\"zcgl_003\"},{\"name\":\"物流核算\",\"number\":\"zcgl_004\"}]},{\"areaname\":\"总账管理\",\"areanumber\":\"zzgl\",\"subject\":[{\"name\":\"薪酬核算\",\"number\":\"zzgl_001\"},{\"name\":\"费用分类\",\"number\":\"zzgl_002\"},{\"name\":\"员工离职交接流程（财务）\",\"number\":\"zzgl_003\"},{\"name\":\"备用金、押金、保证金管理\",\"number\":\"zzgl_004\"}]},{\"areaname\":\"应收管理\",\"areanumber\":\"ysgl\",\"subject\":[{\"name\":\"应收合同款\",\"number\":\"ysgl_001\"},{\"name\":\"债权应收\",\"number\":\"ysgl_002\"},{\"name\":\"发票应收\",\"number\":\"ysgl_003\"},{\"name\":\"函证与异常应收管理\",\"number\":\"ysgl_004\"},{\"name\":\"考核管理\",\"number\":\"ysgl_005\"}]},{\"areaname\":\"预算申报\",\"areanumber\":\"yssb\",\"subject\":[{\"name\":\"项目分类说明\",\"number\":\"yssb_001\"},{\"name\":\"权限开通申请\",\"number\":\"yssb_002\"},{\"name\":\"项目立项操作指引\",\"number\":\"yssb_003\"},{\"name\":\"项目立项完成后调整预算操作\",\"number\":\"yssb_004\"},{\"name\":\"项目关闭操作\",\"number\":\"yssb_005\"},{\"name\":\"项目立项报错自查操作\",\"number\":\"yssb_006\"},{\"name\":\"项目团队调整操作\",\"number\":\"yssb_007\"},{\"name\":\"预算使用情况查询\",\"number\":\"yssb_008\"},{\"name\":\"内部额度调剂\",\"number\":\"yssb_009\"},{\"name\":\"新建月度损益预测\",\"number\":\"yssb_010\"}]}]";
        return dataJson;
    }
}
