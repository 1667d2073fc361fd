/*
 * Runs a dialog for editing a composite indicator's formula. A tree lists indicator groups visible
 * to the user's shared service centers, and a grid lists enabled indicators filtered by the
 * focused group and the last search text. Clicking a grid row or an operator button inserts text
 * at the cursor of the expression field, and each change re-renders a translated copy in which
 * indicator numbers are replaced by names. Handlers share state through the page cache: the search
 * text, a number-to-id map, a number-to-name map and a "noSSC" flag. OK and trial calculation both
 * validate length, syntax, that every variable exists and that there are no cycles before
 * returning or computing.
 */
package kd.ssc.task.formplugin.indicators;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.indicators.IndicatorsTypeEnum;
import kd.ssc.task.business.indicators.CalFormulaUtil;

/**
 * @description: 复合指标设置
 */
public class CompositeFormulaPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, RowClickEventListener {

    private static final String INDICATORS_GROUP_NUMBER = "som_indicators_group";

    private static final String INDICATORS_LIB = "som_indicators_lib";

    private static final String ROOT_NODE_ID = "0";

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String COMPOSITE_INDICATORS_TYPE_ID = "1570359605291622400";

    private static final String Key_FExpression = "fexpression";

    private static final String Key_FDescription = "fdescription";

    private static final String Key_FTranExpr = "ftranexpr";

    /**
     * Page-cache key for a JSON map from indicator number to id. Only row clicks fill it, and OK
     * returns it to the parent as "idParam".
     */
    private static final String CACHED_NUMBER_ID = "cachedNumberId";

    /**
     * Page-cache key for a JSON map from indicator number to name. buildTranCache seeds it, row
     * clicks extend it, tranExpression reads it, and OK returns it as "nameParam".
     */
    private static final String CACHED_NUMBER_NAME = "cachedNumberName";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl("treeviewap");
        // 绑定点击事件
        treeView.addTreeNodeClickListener(this);
        final EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
        //数字、运算符按钮绑定监听
        addClickListeners(new String[]{"btnadd","btnsubtraction","btnmultiplication","btndivison","btnequal","btnlessthen","btnmorethen","btnlessequal","btnnotequal","btnmoreequal","btnand","btnor","btnleft","btnright","clr","backspace"
                , "btnok", "btncancel"});
        // trycal is registered apart from the editor buttons, but click() handles both sets. Any
        // key not matched there falls through to clickCompareButton.
        addClickListeners(new String[]{ "trycal"});
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    /**
     * @description: 新增初始化页面
     * @param e
     * @return: void
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree must be built first: it focuses the root node, and initIndicators reads that
        // focus node to decide the group filter.
        initTreeNode();
        initIndicators(null);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formula = (String) formShowParameter.getCustomParam("formula");
        // A blank "formula" parameter gives a fresh CRFormula, so a new formula opens with empty
        // fields.
        CRFormula formulaObj = deserialize(formula);
        // The name cache must exist before setFormulaObj, because setFormulaObj translates the
        // expression using that cache.
        buildTranCache(formulaObj);
        setFormulaObj(formulaObj);
    }

    /**
     * 构建名称缓存
     * @param crFormula 公式对象
     */
    private void buildTranCache(CRFormula crFormula){
        // 解析表达式
        BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
        //获取变量
        //例如    A+B
        Set<String> vars = bosExpression.getVars();
        // With no variables, the name cache is left unset and the translated expression shows the
        // raw numbers.
        if (vars==null || vars.isEmpty()) {
            return;
        }
        // 过滤指标， 名称, 编码
        QFilter numberFilter = new QFilter("number", "in", vars);
        // Only number and name are loaded. Variables with no matching library number are simply
        // absent from the map.
        DynamicObject[] indicators = BusinessDataServiceHelper.load(INDICATORS_LIB, "number,name",
                new QFilter[]{numberFilter});
        if (indicators != null && indicators.length > 0) {
            Map<String, String> numberNameMap = new HashMap<>(indicators.length);
            for (DynamicObject dynamicObject : indicators) {
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                numberNameMap.put(number, name);
            }
            // Replaces any existing name map. It runs only at creation, before any row click has
            // added entries.
            this.getPageCache().put(CACHED_NUMBER_NAME, SerializationUtils.toJsonString(numberNameMap));
        }
    }

    /**
     *
     * @description: 搜索回调
     * @param searchEnterEvent
     * @return: void
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        //存下当前搜索的内容，用于点击树节点时按照搜索内容进行查询指标
        this.getPageCache().put("cachedSearchText",text);
        initIndicators(text);
    }

    /**
     * @description: 节点单击事件
     * @param evt
     * @return: void
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // Reloads the grid for the focused group, combined with the last search text; that text is
        // null if no search has been made.
        initIndicators(this.getPageCache().get("cachedSearchText"));
    }

    /**
     * @description: 指标行单击事件
     * @param evt
     * @return: void
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        //非新增页面不允许做修改
        String openStatus = (String) getView().getFormShowParameter().getCustomParam("openstatus");
        // Edit mode makes row clicks insert nothing, matching the controls disabled in
        // afterBindData.
        if("EDIT".equals(openStatus)) {
            return;
        }
        int row = evt.getRow();
        //指标编码
        final String indicatorsNumber = (String) this.getModel().getValue("indicatorsnumber", row);
        //指标ID
        final String indicatorsId = String.valueOf(this.getModel().getValue("indicatorsid", row));
        // 指标名称
        final String indicatorsName = (String) this.getModel().getValue("indicatorsname", row);
        // 获取编码与ID的缓存
        String cachedNumberId = this.getPageCache().get(CACHED_NUMBER_ID);
        // A number clicked twice just overwrites its entry. String.valueOf turns a null id into
        // the text "null".
        JSONObject idJSONObject = StringUtils.isEmpty(cachedNumberId) ? new JSONObject() : JSONObject.parseObject(cachedNumberId);
        idJSONObject.put(indicatorsNumber, indicatorsId);
        // 获取编码与名称的缓存
        String cachedNumberName = this.getPageCache().get(CACHED_NUMBER_NAME);
        JSONObject nameJSONObject = StringUtils.isEmpty(cachedNumberName) ? new JSONObject() : JSONObject.parseObject(cachedNumberName);
        nameJSONObject.put(indicatorsNumber, indicatorsName);
        // 放回缓存
        this.getPageCache().put(CACHED_NUMBER_ID, JSONObject.toJSONString(idJSONObject));
        this.getPageCache().put(CACHED_NUMBER_NAME, JSONObject.toJSONString(nameJSONObject));
        // The indicator number, not its name, is written into the expression. The name map above
        // lets the translated field show the name.
        FormulaEditHelper.insertExpression(this.getView(),ENTRY_ENTITY, Key_FExpression,indicatorsNumber);
    }

    /**
     * @description: 绑定数据
     * @param e
     * @return: void
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String openStatus = (String) getView().getFormShowParameter().getCustomParam("openstatus");
        // In edit mode the expression and description editors are disabled and OK is hidden.
        // Cancel and trial calculation stay usable.
        if("EDIT".equals(openStatus)) {
            getView().setEnable(false, "btnadd","btnsubtraction","btnmultiplication","btndivison","btnequal",
                    "btnlessthen","btnmorethen","btnlessequal","btnnotequal","btnmoreequal",Key_FExpression,Key_FDescription,"btnand","btnor","btnleft","btnright","clr","backspace");
            getView().setVisible(false, "btnok");
        }
    }

    /**
     * 事件点击
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();

        IFormView view = this.getView();
        IDataModel model = getModel();
        String key = ctlSource.getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            // checkCRFormula has already shown a message when it returns null, so this handler
            // just stops.
            CRFormula formulaObj = checkCRFormula();
            if (formulaObj == null) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("formula", SerializationUtils.toJsonString(formulaObj));
            // The cache entries are null if no row was clicked (ids) or no name was ever cached,
            // and they are put into the result as they are.
            jsonObject.put("idParam", this.getPageCache().get(CACHED_NUMBER_ID));
            jsonObject.put("nameParam", this.getPageCache().get(CACHED_NUMBER_NAME));
            view.returnDataToParent(jsonObject);
            view.close();
        } else if("btncancel".equalsIgnoreCase(key)){
            view.close();
        } else if ("clr".equalsIgnoreCase(key)) {
            // Clearing also resets the cursor to 0, so the next insertion starts at the beginning.
            model.setValue(Key_FExpression, "");
            FormulaEditHelper.setCursorIndex(view, Key_FExpression, 0);
        } else if (StringUtils.equalsIgnoreCase(key, "backspace")) {
            FormulaEditHelper.backSpaceExpression(view, "backspace", Key_FExpression);

        }else if("trycal".equals(key)){
             // 校验公式
            CRFormula crFormula = checkCRFormula();
            if( crFormula != null ){
                Object result = null;

                try {
                    result = CalFormulaUtil.tryCompositeIndicators(crFormula);
                } catch ( Exception e ) {
                    // 错误提示
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("试算失败：%s", "CompositeFormulaPlugin_3", "ssc-task-formplugin", new Object[0]), e.getMessage()));
                    return;
                }
                // 试算成功提示
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("试算成功，结果为：%s。", "CompositeFormulaPlugin_4", "ssc-task-formplugin", new Object[0]), result));
            }
        }else{
            // Operator buttons land here. Keys that clickCompareButton does not map insert
            // nothing.
            clickCompareButton(key);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every change to the expression refreshes the translated field, so errors appear there
        // instead of being thrown.
        if (e.getProperty().getName().equalsIgnoreCase(Key_FExpression)) {
            String expression = (String) this.getModel().getValue(Key_FExpression);
            String tranExpr = "";
            try {
                tranExpr = tranExpression(expression);
            } catch (FormulaException exp) {
                // For formula errors, the cause's message is shown if there is one, otherwise the
                // exception's own message.
                tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
            } catch (Exception exp) {
                // Any other failure puts a fixed localized message into the translated field.
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "CompositeFormulaPlugin_1", "ssc-task-formplugin", new Object[0]);
            }
            this.getModel().setValue(Key_FTranExpr, tranExpr);
        }
    }

    /**
     * 初始化左侧指标分类树形（过滤单据分配给自己的财务云）
     */
    private void initTreeNode(){
        TreeView treeView = this.getControl("treeviewap");
        // 构造根节点
        TreeNode root = new TreeNode("", ROOT_NODE_ID, ResManager.loadKDString("全部分类", "CompositeFormulaPlugin_7", "ssc-task-formplugin", new Object[0]), true);
        root.setIsOpened(true);
        List<Long> sscIds = userSSCIds();
        // 进行分类过滤，如果分类设置了分配，判断是否在SSC中，如果设置是全局，则显示
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        // Groups assigned to the user's service centers, OR groups whose control strategy is "7",
        // are shown.
        QFilter strategyFilter = baseDataService.getBaseDataFilter(INDICATORS_GROUP_NUMBER, sscIds, true);
        strategyFilter.or(new QFilter("ctrlstrategy", "=", "7"));
        DynamicObject[] groups = BusinessDataServiceHelper.load(INDICATORS_GROUP_NUMBER, "id,number,name", new QFilter[]{strategyFilter});
        // With no groups, no root node is added and the "noSSC" flag makes every later
        // initIndicators call return at once, leaving the grid empty for the page's lifetime.
        if (groups == null || groups.length == 0) {
            this.getPageCache().put("noSSC","true");
            return;
        }
        List<TreeNode> groupNodes = new ArrayList<>(groups.length);
        for (DynamicObject dynamicObject : groups) {
            // Node ids are group ids as strings. initIndicators parses them back with
            // Long.valueOf.
            TreeNode node = new TreeNode(ROOT_NODE_ID,dynamicObject.getString("id"),dynamicObject.getString("name"),false);
            groupNodes.add(node);
        }
        root.setChildren(groupNodes);
        treeView.addNode(root);
        // Focusing the root makes the first indicator load cover all groups.
        treeView.focusNode(root);
    }

    /**
     * @description: 获取用户所属财务云
     * @return: java.util.List<java.lang.Long>
     */
    private List<Long> userSSCIds() {
        // 1. 当前用户所拥有的权限
        Long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
        //2. 注入组织架构服务
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        //用户若有所有权限，则获取所有的组织，即所有财务云
        if(userHasPermOrgs.hasAllOrgPerm()) {
            // With permission on all orgs, every org with duty "12" is returned. Otherwise the
            // permitted orgs are narrowed to that duty.
            return orgService.getAllOrg("12");
        } else {
            List<Long> orgIds = userHasPermOrgs.getHasPermOrgs();
            return orgService.filterOrgDuty(orgIds, "12");
        }
    }

    /**
     * 初始化指标数据
     */
    private void initIndicators(String searchText){

        String noSSC = this.getPageCache().get("noSSC");
        if(StringUtils.isNotEmpty(noSSC)){
            return;
        }
        IDataModel model = this.getModel();
        // The grid is cleared first so that a reload replaces rows instead of appending to them.
        model.deleteEntryData(ENTRY_ENTITY);
        List<Long> sscIds = new ArrayList<>(1);
        String sscId = (String)this.getView().getFormShowParameter().getCustomParam("sscId");
        // The "sscId" parameter must be a numeric string; a null or non-numeric value makes
        // Long.valueOf throw. Unlike the tree, indicators are scoped to this one service center,
        // not to all of the user's.
        sscIds.add(Long.valueOf(sscId));
        // 1、先查询出有哪些指标可供选择（分配、分类）
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        QFilter strategyFilter = baseDataService.getBaseDataFilter(INDICATORS_LIB, sscIds, true);
        // As with groups, indicators with control strategy "7" pass regardless of assignment.
        strategyFilter.or(new QFilter("ctrlstrategy", "=", "7"));
        // 2、界面选中的节点分类、搜索条件
        // 2.1、指标分类
        TreeView treeView = this.getControl("treeviewap");
        // Assumes a focused node exists, which initTreeNode ensures by focusing the root.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String focusNodeId = (String)focusNode.get("id");
        QFilter groupFilter = null;
        //如果当前选中根节点，则查询所有指标；选中其他节点，则需要过滤出本身分组下的指标
        if(!ROOT_NODE_ID.equals(focusNodeId)){
            // For example, focusing a group node with id "42" filters indicators to group 42.
            groupFilter = new QFilter("group","=",Long.valueOf(focusNodeId));
        }
        // 2.2、模糊搜索
        QFilter nameNumberFilter = null;
        if(StringUtils.isNotEmpty(searchText)){
            // The text matches a substring of either the number or the name.
            nameNumberFilter = new QFilter("number","like", "%" + searchText + "%")
                    .or(new QFilter("name","like", "%" + searchText + "%"));
        }
        // 2.3启用的指标、不进行类型过滤
        QFilter enableFilter = new QFilter("enable","=","1");
        // 3、具体指标信息
        DynamicObject[] indicatorsData = BusinessDataServiceHelper.load(INDICATORS_LIB, "id,name,number", new QFilter[]{strategyFilter,groupFilter,nameNumberFilter,enableFilter});
        if(indicatorsData == null || indicatorsData.length == 0){
            return;
        }

        // 根据内容包装entry实体
        for (DynamicObject dynamicObject : indicatorsData) {
            // Each loaded indicator becomes one new row holding its id, number and name.
            int entryRow = model.createNewEntryRow(ENTRY_ENTITY);
            Long id = dynamicObject.getLong("id");
            getModel().setValue("indicatorsid",id, entryRow);
            String number = dynamicObject.getString("number");
            getModel().setValue("indicatorsnumber",number, entryRow);
            String name = dynamicObject.getString("name");
            getModel().setValue("indicatorsname",name, entryRow);
        }
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Returns the grid to its first page, so a reload never leaves the user on a page that no
        // longer exists.
        entryGrid.setPageIndex(1);
    }
    /**
     * 解析存储JSONString
     *
     * @param json
     * @return
     */
    private CRFormula deserialize(String json) {
        CRFormula formulaObj = null;
        // A blank string gives an empty formula instead of a parse failure.
        if (StringUtils.isBlank(json)) {
            formulaObj = new CRFormula();
        } else {
            formulaObj = SerializationUtils.fromJsonString(json, CRFormula.class);
        }
        return formulaObj;
    }

    /**
     * 获取公式对象
     *
     * @param formulaObj
     */
    private void getFormulaObj(CRFormula formulaObj) {
        // Copies the editor's expression and description into the given object. The description is
        // stored under the default language's key.
        String expression = (String) this.getModel().getValue(Key_FExpression);
        formulaObj.setExpression(expression);

        String desc = (String) this.getModel().getValue(Key_FDescription);
        formulaObj.getDescription().setItem(Lang.defaultLang().toString(), desc);
    }

    private String tranFormula(CRFormula formulaObj) {
        // Translation runs first, so syntax errors surface as FormulaException before the
        // existence and cycle checks, which throw KDBizException.
        String expressionDesc = tranExpression(formulaObj.getExpression());
        checkVariables(formulaObj.getExpression());
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        // The cycle check runs only when the dialog was given the "number" of the indicator being
        // edited.
        if (StringUtils.isNotEmpty(number)) {
            checkCycleReference(formulaObj.getExpression(), number);
        }
        return expressionDesc;
    }

    private void checkVariables(String expression) {
        BOSExpression bosExpression = new BOSExpression(expression);
        Set<String> vars = bosExpression.getVars();
        // Each variable must equal a library number. Whatever is left after removing the found
        // numbers is reported; for example, "A+B" with only A in the library reports [B].
        QFilter numberSetFilter = new QFilter("number", "in", vars);
        DynamicObject[] result = BusinessDataServiceHelper.load("som_indicators_lib", "id,number", new QFilter[]{numberSetFilter});
        Set<String> resultNumberSet = Arrays.stream(result).map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
        vars.removeAll(resultNumberSet);
        if (!vars.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在指标%s。", "CompositeFormulaPlugin_2", "ssc-task-formplugin", new Object[0]), vars));
        }
    }

    private void checkCycleReference(String expression, String number) {
        checkCycleReference(expression, number, new HashSet<>());
    }

    private void checkCycleReference(String expression, String number, Set<String> visited) {
        BOSExpression bosExpression = new BOSExpression(expression);
        Set<String> vars = bosExpression.getVars();
        // A direct self-reference fails at once, for example editing X with the expression "X+1".
        if (vars.contains(number)) {
            throw new KDBizException(ResManager.loadKDString("指标之间存在循环引用。", "CompositeFormulaPlugin_5", "ssc-task-formplugin", new Object[0]));
        } else {
            QFilter numberSetFilter = new QFilter("number", "in", vars);
            // Only composite indicators are followed further, through the formula stored in their
            // calformulajson.
            DynamicObject[] result = BusinessDataServiceHelper.load("som_indicators_lib", "id,number,indicatorstype,calformulajson", new QFilter[]{numberSetFilter});
            if (result != null && result.length > 0) {
                for (DynamicObject dynamicObject : result) {
                    String type = dynamicObject.getString("indicatorstype");
                    // The visited set stops any composite indicator from being expanded twice. For
                    // example, editing X as "A+1", where A is "B*2" and B references X, fails on
                    // the second level.
                    if (IndicatorsTypeEnum.COMPOSITE.getType().equals(type) && visited.add(dynamicObject.getString("number"))) {
                        CRFormula crFormula = (CRFormula) SerializationUtils.fromJsonString(dynamicObject.getString("calformulajson"), CRFormula.class);
                        // Recursion depth follows the chain of composite references; each composite
                        // indicator is walked only once, so a cycle among other indicators that never
                        // reaches this number ends the walk.
                        checkCycleReference(crFormula.getExpression(), number, visited);
                    }
                }

            }
        }
    }



    protected String tranExpression(String expression) {
        // A blank expression translates to "", which also covers null.
        if (StringUtils.isBlank(expression)) {
            return "";
        } else {
            String expressionDesc = expression;
            String[] vars = new String[0];
            vars = FormulaEngine.extractVariables(expression);
            // No variables, or a blank first variable, returns the expression unchanged.
            if (vars.length != 0 && !StringUtils.isBlank(vars[0])) {
                String json = this.getPageCache().get(CACHED_NUMBER_NAME);
                // Without a cached name map, every variable keeps its raw number as its caption.
                JSONObject jsonObject = new JSONObject();
                if (StringUtils.isNotEmpty(json)) {
                    jsonObject = JSONObject.parseObject(json);
                }
                List<String> orderVars = new ArrayList<>(10);

                for ( String var : vars ) {
                    orderVars.add(var);
                }
                //按照字符串长度降序、字典逆序排序，优先替换大字符串
                Collections.sort(orderVars, (o1, o2) -> {
                    if (o1.length() > o2.length()) {
                        return -1;
                    }
                    if (o1.length() < o2.length()) {
                        return 1;
                    }
                    return o2.compareTo(o1);
                });
                Map<String, String> tmpVariables = new HashMap<>(16);
                int i = 1;
                for ( String var : orderVars ) {
                    // Replacement happens in two passes through placeholders such as "###1###".
                    // Names inserted in the second pass therefore cannot be matched by later
                    // variable replacements. For example, "A1+A" becomes "###1###+###2###" before
                    // the names are put in.
                    String tempVariable = String.format("###%s###",String.valueOf(i));
                    String varCaption = var;
                    String tranValue = jsonObject.getString(var);
                    // A variable missing from the name map is shown by its number.
                    if(tranValue != null) {
                        varCaption = tranValue;
                    }
                    tmpVariables.put(tempVariable, varCaption);
                    expressionDesc = expressionDesc.replace(var, tempVariable);
                    i++;
                }
                Iterator<Map.Entry<String, String>> iterator = tmpVariables.entrySet().iterator();

                while ( iterator.hasNext() ) {
                    Map.Entry<String, String> tmpVariable = iterator.next();
                    expressionDesc = expressionDesc.replace( tmpVariable.getKey(), tmpVariable.getValue());
                }
                return expressionDesc;
            } else {
                return expressionDesc;
            }


        }
    }

    private void clickCompareButton(String compareKey){
        String compareValue = "";
        // Maps a button key to the operator text to insert. Keys not listed leave the value empty,
        // so nothing is inserted.
        switch (compareKey){
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnequal":
                compareValue = "=";
                break;
            case "btnnotequal":
                compareValue = "<>";
                break;
            case "btnlessthen":
                compareValue = "<";
                break;
            case "btnmorethen":
                compareValue = ">";
                break;
            case "btnlessequal":
                compareValue = "<=";
                break;
            case "btnmoreequal":
                compareValue = ">=";
                break;
            case "btnand":
                compareValue = "and";
                break;
            case "btnor":
                compareValue = "or";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
            default:
                break;
        }
        if(StringUtils.isNotEmpty(compareValue)){
            // The button key is passed as the source control for the insertion into the expression
            // field.
            FormulaEditHelper.insertExpression(this.getView(), compareKey, Key_FExpression,compareValue);
        }
    }

    protected void setFormulaObj(CRFormula formulaObj) {
        //设置表达式、表达式内容的显示
        getModel().setValue(Key_FExpression, formulaObj.getExpression());
        // The description is shown through its toString form, not a single language's text.
        getModel().setValue(Key_FDescription,formulaObj.getDescription().toString());
        //中文展示
        String tranExpr = tranExpression(formulaObj.getExpression());
        getModel().setValue(Key_FTranExpr, tranExpr);
    }

    /**
     * 校验公式，不通过时提示并返回 null
     */
    private CRFormula checkCRFormula() {
        // The formula is rebuilt from the original parameter, so any properties other than
        // expression and description keep the values passed in by the parent.
        String conditionJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        CRFormula formulaObj = deserialize(conditionJson);
        this.getFormulaObj(formulaObj);
        String expression = formulaObj.getExpression();
        // Expressions over 255 characters are rejected before any parsing.
        if (expression.length() > 255) {
            getView().showTipNotification(ResManager.loadKDString("表达式长度超出限制", "CompositeFormulaPlugin_6", "ssc-task-formplugin", new Object[0]));
            return null;
        }

        try {
            String tranExpr = this.tranFormula(formulaObj);
            // The translated text is stored on the formula, so the parent receives it with the
            // expression.
            formulaObj.setExprTran(tranExpr);
            return formulaObj;
        } catch (FormulaException formulaException) {
            // For syntax errors, the cause's message is shown when there is one.
            getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "CompositeFormulaPlugin_0", "ssc-task-formplugin", new Object[0]), formulaException.getCause() != null ? formulaException.getCause().getMessage() : formulaException.getMessage()));
            return null;
        } catch (Exception exception) {
            // Business errors from the variable and cycle checks also end here, under the same
            // syntax-error prefix.
            getView().showErrorNotification( String.format( ResManager.loadKDString("表达式有语法错误：%s", "CompositeFormulaPlugin_0", "ssc-task-formplugin", new Object[0] ), exception.getMessage()));
            return null;
        }

    }


}
