/*
 * Drives a formula-editing dialog. It loads a formula from a JSON custom parameter and fills a
 * field tree from a second JSON parameter, and its buttons insert operators and aggregate calls
 * into the expression field. Each change to the expression is translated again into readable text
 * by swapping variable ids for tree-node captions, and the result goes into the translation field.
 * On OK the edited formula is checked, given its translation and returned as JSON to the parent
 * view; trial calculation checks it the same way and passes it with a business number to
 * CalFormulaUtil. The tree JSON and formula JSON are read again from the show parameter each time
 * they are needed, not held in fields.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.platform.engine.FormulaException;
import kd.bos.lang.Lang;
import kd.ssc.task.business.indicators.CalFormulaUtil;

/**
 * Registers as a tree-node click listener, but node selection is read from the tree's focus state
 * when a function button is clicked.
 */
public class BaseFormulaPlugin extends AbstractFormPlugin implements TreeNodeClickListener {


    /**
     * Control keys of the dialog; the operator and function button keys are written as literals in
     * initialize, afterBindData, click and the two insert helpers.
     */
    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";
    public static final String Key_btnClr = "clr";
    public static final String Key_btnBackSpace = "backspace";
    public static final String Key_TreeView = "tv_fields";
    public static final String Key_FExpression = "fexpression";
    public static final String Key_FDescription = "fdescription";
    public static final String Key_FTranExpr = "ftranexpr";
    /**
     * Custom parameter keys: treenodes holds a serialized TreeNode root and formula holds a
     * serialized CRFormula.
     */
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String CustParamKey_Formula = "formula";

    @Override
    public void initialize() {
        super.initialize();
        // Only registered keys reach click, so a new button key must be added here and also
        // handled in click or one of its helpers.
        addClickListeners(Key_btnOK, Key_btnCancel);
        addClickListeners(Key_btnClr, Key_btnBackSpace);
        addClickListeners("btnadd", "btnsubtraction", "btnmultiplication", "btndivison",
                "btnequal", "btnnotequal",
                "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal",
                "btnand", "btnor", "btnleft", "btnright",
                "btnfuncavg", "btnfuncsum", "btnfunccount", "btnfuncmax", "btnfuncmin", "trycal");

        TreeView tv = this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formulaJson = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_Formula);
        // A blank or absent formula parameter yields a new empty CRFormula, so the dialog also
        // opens for a new formula.
        CRFormula formulaObj = deserialize(formulaJson);

        setFormulaObj(formulaObj);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化树结构
        String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        // With no tree JSON the tree stays empty and the user is asked to choose a business object
        // first.
        if (StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。", "BaseFormulaPlugin_3", "ssc-task-formplugin"));
        }

        // 若为修改，则公式不可用
        String openStatus = (String)this.getView().getFormShowParameter().getCustomParam("openstatus");
        // In EDIT mode every editing control is disabled and OK is hidden; cancel and the tree are
        // not in the list, so the dialog can still be viewed and closed.
        if ("EDIT".equals(openStatus)) {
            this.getView().setEnable(false,
                    new String[]{"btnadd", "btnsubtraction", "btnmultiplication", "btndivison",
                            "btnequal", "btnnotequal",
                            "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", Key_btnClr, Key_btnBackSpace,
                            Key_FExpression, Key_FDescription,
                            "btnand", "btnor", "btnleft", "btnright",
                            "btnfuncavg", "btnfuncsum", "btnfunccount", "btnfuncmax", "btnfuncmin", "trycal"
                    });
            this.getView().setVisible(false, Key_btnOK);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        if (Key_btnOK.equalsIgnoreCase(key)) {
            // checkFormula returns null after it has already shown a notification, so the dialog
            // stays open for correction.
            CRFormula formulaObj = checkFormula();
            if (formulaObj != null) {
                this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
                this.getView().close();
            }
        } else if (Key_btnCancel.equalsIgnoreCase(key)) {
            this.getView().close();
        } else if (Key_btnClr.equalsIgnoreCase(key)) {
            this.getModel().setValue(Key_FExpression, "");
            FormulaEditHelper.setCursorIndex(this.getView(), Key_FExpression, 0);
        } else if (Key_btnBackSpace.equalsIgnoreCase(key)) {
            // The backspace key is passed as the second argument, as the source-key position used
            // by insertExpression below.
            FormulaEditHelper.backSpaceExpression(this.getView(), Key_btnBackSpace, Key_FExpression);
        } else if (key.contains("btnfunc")) {
            clickFunctionButton(key);
        } else if ("trycal".equals(key)) { // 试算
            // 检查公式
            CRFormula formulaObj = checkFormula();
            if (formulaObj == null)
                return;
            // 获取业务标识
            String bizNumber = (String)this.getView().getFormShowParameter().getCustomParam("bizNumber");
            // 试算
            Object result = null;
            try {
                result = CalFormulaUtil.tryCalBaseIndicators(bizNumber, formulaObj);
            } catch (Exception e) {
                // Any exception from the calculation is shown with its message and the success
                // notice is skipped.
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("试算失败：%s", "BaseFormulaPlugin_0", "ssc-task-formplugin"), e.getMessage()));
                return;
            }
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("试算成功，结果为：%s。", "BaseFormulaPlugin_1", "ssc-task-formplugin"), result));
        } else {
            // All remaining keys fall through here; keys without a mapping leave compareValue
            // empty and insert nothing.
            clickCompareButton(key);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equalsIgnoreCase(Key_FExpression)) {

            String expression = (String)this.getModel().getValue(Key_FExpression);
            String tranExpr = "";
            try{
                // Syntax errors do not stop editing: the error text is written into the
                // translation field instead of a translation.
                tranExpr = tranExpression(expression);
            } catch (FormulaException exp) {
                // The cause's message is preferred because it carries the parser's detail when
                // present.
                tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
            } catch (Exception exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "BaseFormulaPlugin_2", "ssc-task-formplugin");
            }
            this.getModel().setValue(Key_FTranExpr, tranExpr);
        }
    }

    protected CRFormula deserialize(String json) {
        CRFormula formulaObj = null;
        // 如果为空
        if (StringUtils.isBlank(json)) {
            // 1 直接附值
            formulaObj = new CRFormula();
        }else {
            // 2 否则反序列化
            formulaObj = SerializationUtils.fromJsonString(json, CRFormula.class);
        }
        return formulaObj;
    }

    /**
     * Fills the expression, description and translation fields from the formula; the translation
     * call is not wrapped in a try here.
     */
    protected void setFormulaObj(CRFormula formulaObj) {
        this.getModel().setValue(Key_FExpression, formulaObj.getExpression());
        this.getModel().setValue(Key_FDescription, formulaObj.getDescription().toString());

        String tranExpr = tranExpression(formulaObj.getExpression());
        this.getModel().setValue(Key_FTranExpr,tranExpr);
    }

    /**
     * Translates only the expression; other CRFormula properties do not affect the text.
     */
    protected String tranFormula(CRFormula formulaObj) {
        String expressionDesc = tranExpression(formulaObj.getExpression());
        return expressionDesc;
    }

    /**
     * Returns the expression with each variable id replaced by its tree-node caption, or left as
     * the id when no node matches; a blank expression gives an empty string.
     */
    protected String tranExpression(String expression) {
        if (StringUtils.isBlank(expression))
            return "";

        String expressionDesc = expression;
        String[] vars = new String[]{};
        vars = FormulaEngine.extractVariables(expression);
        // An expression with no variables is returned unchanged.
        if (vars.length == 0 || StringUtils.isBlank(vars[0]))
            return expressionDesc;

        String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json))
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);

        List<String> orderVars = new ArrayList<>(10);
        for (String var : vars) {
            orderVars.add(var);
        }
        // Longest ids come first, so a longer id is replaced before a shorter id that it contains;
        // e.g. for "ab+a" the sorted order is "ab","a", and "ab" is not broken apart by replacing
        // "a" first. Equal lengths are ordered in reverse string order.
        orderVars.sort((o1, o2) -> {
            if (o1.length() > o2.length())
                return -1;
            else if (o1.length() < o2.length())
                return 1;
            else
                return o2.compareTo(o1);
        });

        Map<String, String> tmpVariables = new HashMap<>(16);
        // 替换变量为临时码
        int i = 1;
        for (String var : orderVars) {
            // Ids are first swapped for numbered placeholders so that captions put in later cannot
            // be matched by the replacement of another id; e.g. "ab+a" becomes "###1###+###2###".
            String tempVariable = String.format("###%s###", String.valueOf(i));
            String varCaption = var;

            // 1 取变量说明
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null)
                varCaption = node.getText();

            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        // 替换临时码为变量说明
        for (Map.Entry<String,String> tmpVariable : tmpVariables.entrySet()) {
            // HashMap order is unspecified, but each placeholder is delimited by hashes, so
            // ###1### never matches inside ###11###, and the order of this pass does not change
            // the result.
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }

        return expressionDesc;
    }

    /**
     * Parses the whole tree JSON and adds it as one root node to the tree control.
     */
    private void fillTreeNodes(String strJson) {
        TreeNode node = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(node);
    }

    /**
     * Returns the id of the focused tree node, or null after a tip when nothing is focused or the
     * node is not a leaf.
     */
    private String currentSelectNode() {
        // 获取当前选中节点id
        TreeView treeView = this.getControl(Key_TreeView);
        Map<String, Object> focusNode = (Map<String, Object>) treeView.getTreeState().getFocusNode();
        if(focusNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择对象属性。", "BaseFormulaPlugin_4", "ssc-task-formplugin"));
            return null;
        }
        // 若选择节点有子节点，则不能使用变量
        String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        // The tree is parsed again from the show parameter to look up the focused id.
        TreeNode node = SerializationUtils.fromJsonString(json, TreeNode.class);

        String nodeId = (String) focusNode.get("id");

        // A node with a children list counts as a group, not a field, and cannot be used as a
        // variable.
        if (node.getTreeNode(nodeId).getChildren() != null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体属性。", "BaseFormulaPlugin_5", "ssc-task-formplugin"));
            return null;
        }

        return nodeId;
    }

    /**
     * Writes the edited expression and description into formulaObj; the description is stored
     * under the default language only.
     */
    protected void getFormulaObj(CRFormula formulaObj) {
        String expression = (String)this.getModel().getValue(Key_FExpression);
        formulaObj.setExpression(expression);

        String desc = (String)this.getModel().getValue(Key_FDescription);
        formulaObj.getDescription().setItem(Lang.defaultLang().toString(), desc);
    }

    private void clickFunctionButton(String key) {
        String selectedNode = currentSelectNode();
        if (selectedNode == null)
            return;

        String functionName = "";
        switch (key) {
            case "btnfuncsum":
                functionName = "sum(%s)";
                break;
            case "btnfunccount":
                functionName = "count(%s)";
                break;
            case "btnfuncmax":
                functionName = "max(%s)";
                break;
            case "btnfuncmin":
                functionName = "min(%s)";
                break;
            case "btnfuncavg":
                functionName = "avg(%s)";
                break;
            default:
        }
        // The template is filled with the node id, e.g. btnfuncsum with field amount inserts
        // "sum(amount)".
        functionName = String.format(functionName, selectedNode);

        FormulaEditHelper.insertExpression(this.getView(), key, Key_FExpression, functionName);
    }

    /**
     * Maps arithmetic, comparison, logical and bracket button keys to the text inserted at the
     * cursor.
     */
    private void clickCompareButton(String compareKey) {
        String compareValue = "";
        switch (compareKey) {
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
        }
        if (StringUtils.isNotEmpty(compareValue)) {
            FormulaEditHelper.insertExpression(this.getView(), compareKey, Key_FExpression, compareValue);
        }
    }

    private CRFormula checkFormula() {
        String formulaJson = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_Formula);
        // Starting from the formula JSON passed in keeps the other CRFormula properties; only
        // expression and description are overwritten from the form.
        CRFormula formulaObj = deserialize(formulaJson);

        getFormulaObj(formulaObj);
        String expression = formulaObj.getExpression();
        // An expression longer than 255 characters is rejected before translation.
        if (expression.length() > 255) {
            this.getView().showTipNotification(ResManager.loadKDString("表达式长度超出限制", "BaseFormulaPlugin_7", "ssc-task-formplugin"));
            return null;
        }

        try {
            // Translation also serves as the syntax check: any exception it raises becomes an
            // error notification and a null result.
            String tranExpr = tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
            return formulaObj;
        } catch (FormulaException exp) {
            // For FormulaException the cause's message is shown when there is one, as in
            // propertyChanged.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "BaseFormulaPlugin_6", "ssc-task-formplugin"), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return null;
        } catch (Exception exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "BaseFormulaPlugin_6", "ssc-task-formplugin"), exp.getMessage()));
            return null;
        }
    }
}
