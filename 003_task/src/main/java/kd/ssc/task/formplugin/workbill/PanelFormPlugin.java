/*
 * Edits a panel's type, name, number and hidden flag, then returns the edited data entity to the
 * parent form. When opened with the "editPanelEntry" action it prefills fields from the caller's
 * custom params. Each typed number is normalized in propertyChanged through amendNumber. The
 * "donothing" operation runs numberValidate, which checks the number against per-type length
 * limits, the caller's numberSet, a letter-first pattern and, for type "1", an existing fi table,
 * before closing.
 */
package kd.ssc.task.formplugin.workbill;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class PanelFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Only this operation validates. On a failed check numberValidate has already shown a tip
        // and the form stays open for correction.
        if ("donothing".equals(key)) {
            String number = (String) getModel().getValue("number");
            String panelType = (String) getModel().getValue("paneltype");
            boolean validateResult = numberValidate(number, panelType);
            if (validateResult) {
                DynamicObject object = (DynamicObject) getModel().getDataEntity();
                getView().returnDataToParent(object);
                getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String actionId = formShowParameter.getCloseCallBack().getActionId();
        // Other action ids leave the new data at its defaults. hidden is the inverse of isVisible,
        // so isVisible true gives hidden false.
        if ("editPanelEntry".equals(actionId)) {
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            getModel().setValue("paneltype", customParams.get("panelType"));
            getModel().setValue("name", customParams.get("name"));
            getModel().setValue("number", customParams.get("number"));
            getModel().setValue("hidden", !(boolean) customParams.get("isVisible"));
            Boolean isPreset = (Boolean) customParams.get("isPreset");
            String checkMeta = (String) customParams.get("pCheckMeta");
            // A preset panel, or pCheckMeta "1", locks both number and type while name and hidden
            // stay editable.
            if (isPreset || checkMeta.equals("1")) {
                this.getView().setEnable(false, new String[]{"number"});
                this.getView().setEnable(false, new String[]{"paneltype"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read.
        Object propValue = valueSet[0].getNewValue();
        if ("number".equals(propName)) {
            String newNumber = (String) propValue;
            if (newNumber == null || newNumber.isEmpty()) {
                return;
            }
            // Writing the amended value fires propertyChanged again, but the second pass finds
            // nothing to change, so it stops. E.g. "My Panel" with prefix "ab" becomes
            // "abmypanel", which amends to itself.
            String amendedNumber = amendNumber(newNumber);
            if (!newNumber.equals(amendedNumber)) {
                model.setValue("number", amendedNumber);
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, so at most one tip is shown. The number
     * is already prefixed and lowercased by amendNumber.
     */
    private boolean numberValidate(String number, String panelType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONArray numberSet = (JSONArray) formShowParameter.getCustomParam("numberSet");
        String paramNumber = (String) formShowParameter.getCustomParam("number");
        // Without this removal, saving an edited panel under its unchanged number would be
        // rejected as a duplicate.
        if (!StringUtils.isEmpty(paramNumber)) {
            // 去掉原面板编码
            numberSet.remove(paramNumber);
        }
        // Type "0" allows 25 characters and type "1" allows 20. Other types have no length limit
        // here.
        if (panelType.equalsIgnoreCase("0") && number.length() > 25) {
            getView().showTipNotification(ResManager.loadKDString("普通面板编码长度不能超过25。",
                    "PanelFormPlugin_2", "ssc-task-formplugin"));
            return false;
        }
        if (panelType.equalsIgnoreCase("1") && number.length() > 20) {
            getView().showTipNotification(ResManager.loadKDString("分录面板编码长度不能超过20。",
                    "PanelFormPlugin_3", "ssc-task-formplugin"));
            return false;
        }
        // The match is exact and case-sensitive. Numbers are lowercased on entry.
        if (numberSet.contains(number)) {
            getView().showTipNotification(ResManager.loadKDString("面板编码重复。",
                    "PanelFormPlugin_1", "ssc-task-formplugin"));
            return false;
        }
        if (!numberPatternMatcher(number)) {
            getView().showTipNotification(ResManager.loadKDString("面板编码不合法，请采用英文字母、数字和下划线命名。",
                    "PanelFormPlugin_4", "ssc-task-formplugin"));
            return false;
        }
        // Type "1" also creates table t_<number>_e in the fi route, so an existing table blocks
        // the number; e.g. "abc" -> t_abc_e.
        if (panelType.equalsIgnoreCase("1")) {
            String tableName = "t_" + number + "_e";
            boolean existTable = DB.exitsTable(DBRoute.of("fi"), tableName);
            if (existTable) {
                getView().showTipNotification(ResManager.loadKDString("分录面板表名已存在。",
                        "PanelFormPlugin_5", "ssc-task-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * The number must start with a letter, followed only by letters, digits or underscores. "ab_1"
     * passes, while "1ab", "ab-c" and "" fail.
     */
    private boolean numberPatternMatcher(String number) {
        String eng = "^[a-zA-Z][a-zA-Z0-9_]*$";//正则表达式
        Pattern pattern = Pattern.compile(eng);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    private String amendNumber(String original) {
        // Only space characters are stripped. Locale.ENGLISH keeps lowercasing independent of the
        // default locale, such as Turkish dotted-i rules.
        String result = original.replace(" ", "").toLowerCase(Locale.ENGLISH);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isvPrefix = (String) formShowParameter.getCustomParam("developerLogo");
        // The prefix check runs after lowercasing, so a number that already starts with the prefix
        // is left as is.
        if (!result.startsWith(isvPrefix)){
            result = isvPrefix + result;
        }
        return result;
    }
}
