/*
 * Lets the user edit a rule's calculation expression and returns the rule to the parent form as
 * JSON. At creation it fills a tree of enabled calculation factors for the sscid passed in, caches
 * that tree in the page cache, and loads any rule given as ruleJson. Clicking a factor or an
 * operator button inserts text at the textarea's cursor, and backspace removes the last token
 * before the cursor. Each change to "expression" rewrites "tranexpr", where factor numbers are
 * replaced by the captions found in the cached tree. OK copies the model values into the rule and
 * returns it only if translation succeeds.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.achieve.TargetRule;
import kd.ssc.task.formplugin.pojo.achieve.OperatorEnum;

/**
 * <p>
 * <b>计算表达式表单插件</b>
 *
 */
public class CalculateFormulaPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String KEY_EXPRESSION = "expression";

    private static final String KEY_TRANEXPR = "tranexpr";

    private static final String KEY_DESCRIPTION = "description";

    private static final String OP_OK = "btnok";

    private static final String OP_CANCEL = "btncancel";

    private static final String TV_FIELDS = "tv_fields";

    // 要处理运算符改变文本框数据及光标位置的运算符
    private static final String[] Operaters = {"+", "-", "*", "/", "!=", "<>", "<=", ">=", "=", "<", ">"};

    /**
     * Every code from OperatorEnum is registered as a click source, so those buttons reach click()
     * beside OK and cancel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册事件
        addClickListeners(OP_OK, OP_CANCEL);
        //注册运算符点击事件
        addClickListeners(OperatorEnum.getCodeArray());
        TreeView tv = getView().getControl(TV_FIELDS);
        tv.addTreeNodeClickListener(this);
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // sscid must be a numeric string; a null or non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
        List<TreeNode> treeNodes = buildCalFactorNodeList(Long.valueOf(sscId), this.getPageCache().get("cachedSearchText"));
        // The root gets the id "root", which treeNodeClick skips so the root caption is never
        // inserted.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("计算因子", "AchieveTargetFormPlugin_0", "ssc-task-formplugin", new Object[0]), true);
        root.setIsOpened(true);
        root.addChildren(treeNodes);
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(root);
        // The tree goes into the page cache as JSON because tranExpression and search rebuild it
        // from there on later requests; search does not write it back, so captions come from the
        // tree as built here.
        this.getPageCache().put("rootNode", SerializationUtils.toJsonString(root));
        String ruleJson = (String) this.getView().getFormShowParameter().getCustomParam("ruleJson");
        TargetRule ruleObj = this.deserializeRule(ruleJson);
        if (ruleObj != null) {
            this.getModel().setValue("expression", ruleObj.getExpression());
            this.getModel().setValue("description", ruleObj.getDescription().toString());
            String tranExpr = this.tranExpression(ruleObj.getExpression());
            this.getModel().setValue("tranexpr", tranExpr);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control decides the branch: OK, cancel, or an operator button.
        String opKey = ((Control) evt.getSource()).getKey();
        if (OP_OK.equalsIgnoreCase(opKey)) {
            if (this.getModel().getValue("expression") != null) {
                // Runs of spaces are collapsed and newlines removed only for the blank check; the
                // rule still gets the raw model value through getRuleObj.
                String textAreaField = this.getModel().getValue("expression").toString().replaceAll(" +", " ").replaceAll("\n", "");
                if (StringUtils.isBlank(textAreaField)) {
                    this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "CalculateFormulaPlugin_2", "ssc-task-formplugin", new Object[0]));
                    return;
                }

                // The rule starts from the JSON the parent passed, so fields other than expression
                // and description keep their incoming values.
                String ruleJson = (String) this.getView().getFormShowParameter().getCustomParam("ruleJson");
                TargetRule ruleObj = this.deserializeRule(ruleJson);
                this.getRuleObj(ruleObj);
                // Translation here serves as a syntax check: on any failure the error shows and
                // the form stays open without returning data; a FormulaException reports its
                // cause's message when there is one.
                if (StringUtils.isNotEmpty(ruleObj.getExpression())) {
                    try {
                        String tranExpr = this.tranExpression(ruleObj.getExpression());
                        ruleObj.setExprTran(tranExpr);
                    } catch (FormulaException e) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "CalculateFormulaPlugin_0", "ssc-task-formplugin", new Object[0]), e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
                        return;
                    } catch (Throwable e) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "CalculateFormulaPlugin_0", "ssc-task-formplugin", new Object[0]), e.getMessage()));
                        return;
                    }
                }
                this.getView().returnDataToParent(SerializationUtils.toJsonString(ruleObj));
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "CalculateFormulaPlugin_2", "ssc-task-formplugin", new Object[0]));
            }
        } else if (OP_CANCEL.equalsIgnoreCase(opKey)) {
            this.getView().close();
        } else if (OperatorEnum.isInclude(opKey)) {
            // Backspace and the other operators both read the cursor from the view state posted
            // with the clicked button, whose key is passed on as buttonKey.
            if (OperatorEnum.backspace.getCode().equalsIgnoreCase(opKey)) {
                backSpaceExpression(this.getView(),  OperatorEnum.backspace.getCode(), "expression");
            } else {
                insertExpression(this.getView(), opKey, "expression", OperatorEnum.valueOf(opKey).getOpSymbol());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every edit of "expression", typed or inserted, refreshes "tranexpr"; parse errors are
        // written into that field instead of showing a notification.
        if (e.getProperty().getName().equalsIgnoreCase("expression")) {
            String expression = (String) getModel().getValue("expression");
            String tranExpr;
            try {
                tranExpr = this.tranExpression(expression);
            } catch (FormulaException ex) {
                tranExpr = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            } catch (Throwable ex) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "CalculateFormulaPlugin_1", "ssc-task-formplugin", new Object[0]);
            }
            this.getModel().setValue("tranexpr", tranExpr);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are factor numbers (see buildCalFactorNodeList), so the expression stores
        // numbers while "tranexpr" shows names.
        String nodeId = (String) evt.getNodeId();
        if (!nodeId.equals("root")) {
            insertExpression(this.getView(), "tv_fields", "expression", evt.getNodeId().toString());
        }
    }

    /**
     * Never returns null: a null or empty string yields a new TargetRule.
     */
    private TargetRule deserializeRule(String json) {
        TargetRule ruleObj;
        if (StringUtils.isEmpty(json)) {
            ruleObj = new TargetRule();
        } else {
            ruleObj = (TargetRule) SerializationUtils.fromJsonString(json, TargetRule.class);
        }
        return ruleObj;
    }


    /**
     * Replaces each variable in two passes: first with a numbered placeholder, then each
     * placeholder with its caption, so a caption is never rewritten by a later variable. Example:
     * "A12 + A1" becomes "###1### + ###2###", then "Name12 + Name1". The closing ### keeps
     * "###1###" from matching inside "###10###".
     */
    private String tranExpression(String expression) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String[] vars = new String[0];
        vars = FormulaEngine.extractVariables(expression);
        // With no variables found, or a blank first one, the text is returned as it came in.
        if (vars.length != 0 && !StringUtils.isBlank(vars[0])) {
            String json = this.getPageCache().get("rootNode");
            TreeNode rootNode = new TreeNode();
            // Without a cached tree an empty node is used, so every caption falls back to the
            // variable name.
            if (StringUtils.isNotBlank(json)) {
                rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
            }

            List<String> orderVars = new ArrayList(10);
            for (String varName : vars) {
                orderVars.add(varName);
            }

            // 长变量名优先替换，避免短变量名误替换长变量名中的部分
            orderVars.sort((o1, o2) -> {
                if (o1.length() > o2.length()) {
                    return -1;
                } else if (o1.length() < o2.length()) {
                    return 1;
                } else {
                    // Equal lengths fall back to reverse string order only to make the order
                    // fixed; length descending is what keeps "A1" from cutting into "A12".
                    return o2.compareTo(o1);
                }
            });

            Map<String, String> tmpVariables = new HashMap(16);

            int i = 1;
            for (String varName : orderVars) {
                String tempVariable = String.format("###%s###", String.valueOf(i));
                String varCaption = varName;

                // A variable with no matching node keeps its own name as caption.
                TreeNode node = rootNode.getTreeNode(varName, 5);
                if (node != null) {
                    varCaption = node.getText();
                }

                tmpVariables.put(tempVariable, varCaption);
                expressionDesc = expressionDesc.replace(varName, tempVariable);
                ++i;
            }
            for (Map.Entry<String, String> tmpVariable: tmpVariables.entrySet()) {
                expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
            }
            return expressionDesc;
        } else {
            return expressionDesc;
        }
    }

    /**
     * Text inserted into a non-blank expression is padded with a space on each side, and the
     * cursor moves past it. Example: "a+b", cursor 1, "*" gives "a * +b" with the cursor at 4. A
     * blank expression is replaced by the bare string, cursor at its end.
     */
    private void insertExpression(IFormView view, String buttonKey, String textFieldKey, String str) {
        int pos = getCursorIndex(view, buttonKey, textFieldKey);
        String expression = (String) view.getModel().getValue(textFieldKey);
        int cursorIndex;
        if (StringUtils.isBlank(expression)) {
            expression = str;
            cursorIndex = str.length();
        } else {
            String insertStr = " " + str + " ";
            expression = this.insertCharacter(expression, insertStr, pos);
            cursorIndex = pos + insertStr.length();
        }
        view.getModel().setValue(textFieldKey, expression);
        this.setCursorIndex(view, textFieldKey, cursorIndex);
    }

    /**
     * Defaults to the end of the text (0 when blank). A map posted under buttonKey overrides it,
     * read directly under textFieldKey or else from its nested "focus" map; the value must be an
     * Integer.
     */
    private int getCursorIndex(IFormView view, String buttonKey, String textFieldKey) {
        String textValue = (String)view.getModel().getValue(textFieldKey);
        int cursorIndex = StringUtils.isBlank(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKey);
        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map)listPostData;
            if (map.get(textFieldKey) != null) {
                cursorIndex = (Integer)map.get(textFieldKey);
            } else if (map.get("focus") != null) {
                Map<String, Object> focus = (Map)map.get("focus");
                if (focus.get(textFieldKey) != null) {
                    cursorIndex = (Integer)focus.get(textFieldKey);
                }
            }
        }
        return cursorIndex;
    }

    private String insertCharacter(String pStr, String str, int pos) {
        // A position past the end is clamped, so the text is appended.
        if (pStr.length() < pos) {
            pos = pStr.length();
        }
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < pos; ++i) {
            sb.append(pStr.charAt(i));
        }
        sb.append(str);
        for (i = pos; i < pStr.length(); ++i) {
            sb.append(pStr.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Deletes the last token before the cursor, either an operator or a word, and keeps the text
     * after the cursor. Example: "a + bc", cursor 6, becomes "a + " with the cursor at 4; "a + ",
     * cursor 4, becomes "a " with the cursor at 2.
     */
    private void backSpaceExpression(IFormView view, String buttonKey, String textFieldKey) {
        String expression = (String)view.getModel().getValue(textFieldKey);
        if (StringUtils.isBlank(expression)) {
            return;
        }

        int cursorIndex = getCursorIndex(view, buttonKey, textFieldKey);
        // Cursor 0 gives an empty part1, and the steps below leave the text unchanged.
        String part1 = expression.substring(0, cursorIndex);
        String part2 = expression.substring(cursorIndex);

        String partDel = part1;
        // Each operator found past index 0 cuts partDel down to the text after it; if only blanks
        // follow, that operator is the token to delete. Two-character operators come before "=",
        // "<" and ">" so that "a != " loses "!=" whole, not just "=".
        for (String str : Operaters) {
            int lastIndex = partDel.lastIndexOf(str);
            if (lastIndex > 0) {
                partDel = partDel.substring(lastIndex + str.length());
                if ("".equals(partDel.trim())) {
                    partDel = str;
                    break;
                }
            }
        }

        // From what is left, the last non-blank space-separated piece becomes the token.
        String[] fieldList = partDel.split(" ");
        for (int i = fieldList.length - 1; i >= 0; i--) {
            if(!"".equals(fieldList[i].trim())) {
                partDel = fieldList[i];
                break;
            }
        }

        // Cutting at the last occurrence of the token in part1 also drops any spaces after it.
        expression = part1.substring(0, part1.lastIndexOf(partDel)) + part2;
        cursorIndex = part1.substring(0, part1.lastIndexOf(partDel)).length();

        view.getModel().setValue(textFieldKey, expression);
        this.setCursorIndex(view, textFieldKey, cursorIndex);
    }

    /**
     * Queues the client action "setTextareaCursorPosition" with the control key and index; the
     * client moves the caret when it handles the response.
     */
    private void setCursorIndex(IFormView view, String textFieldKey, int cursorIndex) {
        Map<String, Object> cursorMap = new HashMap();
        cursorMap.put("ctrlKey", textFieldKey);
        cursorMap.put("cursorIndex", cursorIndex);
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
    }

    /**
     * Writes the model's expression, and the description under the default language only, into the
     * given rule; it returns nothing.
     */
    private void getRuleObj(TargetRule ruleObj) {
        String expression = (String) this.getModel().getValue("expression");
        ruleObj.setExpression(expression);
        String desc = (String) this.getModel().getValue("description");
        ruleObj.getDescription().setItem(Lang.defaultLang().toString(), desc);
    }

    /**
     * Queries ssc_calculationfactor rows that pass the base-data filter for sscId and have enable
     * = "1", narrowed by a name "like" filter only when search text is given. Each row becomes a
     * node whose id is its number and whose text is its name.
     */
    private List<TreeNode> buildCalFactorNodeList(Long sscId, String searchText) {
        List<TreeNode> nodes = new ArrayList(10);
        IBaseDataService baseDataService = (IBaseDataService) ServiceFactory.getService(IBaseDataService.class);
        QFilter useOrgFilter = baseDataService.getBaseDataFilter("ssc_calculationfactor", sscId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter nameFilter = null;
        if (StringUtils.isNotEmpty(searchText)) {
            nameFilter = new QFilter("name", "like", "%" + searchText + "%");
        }

        DynamicObjectCollection results = QueryServiceHelper.query("ssc_calculationfactor", "number,name", new QFilter[]{useOrgFilter, enableFilter, nameFilter});
        for (DynamicObject dynamicObject : results) {
            TreeNode treeNode = new TreeNode("", dynamicObject.getString("number"), dynamicObject.getString("name"));
            nodes.add(treeNode);
        }
        return nodes;
    }

    /**
     * The text is cached so that afterCreateNewData can filter with it; the root is rebuilt from
     * the cached JSON with the new children and sent to the tree control.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        this.getPageCache().put("cachedSearchText", text);
        String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscid");
        List<TreeNode> nodes = this.buildCalFactorNodeList(Long.valueOf(sscId), text);
        String rootNode = this.getPageCache().get("rootNode");
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(rootNode, TreeNode.class);
        root.setChildren(nodes);
        TreeView tree = this.getView().getControl("tv_fields");
        tree.updateNode(root);
    }
}
