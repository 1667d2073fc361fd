/*
 * Builds the top half of a task approval form from two sources: a rule-insight (data insight)
 * result kept per task and a stored smart-approval prediction. initialize reads the form's custom
 * parameters and loads the saved insight result. afterCreateNewData may re-run the insight
 * analysis and the prediction, merges both into an AIGeneralResult, and pre-fills the approval
 * fields. It then fills the title, the button group, the content panels and the similar-task
 * links. afterBindData re-clicks the cached selected button so that click and checkControl show
 * the matching panel. The refresh button repeats the whole pipeline, and the page cache carries
 * the selected tab between events.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.smartApproval.enums.AIRiskLevel;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.pojo.AIGeneralResult;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.smartApproval.pojo.SmartApprovalPredictedResult;
import kd.ssc.smartApproval.predict.TaskApprovalForecast;
import kd.ssc.smartApproval.util.TaskDataUploadHelper;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.smartApproval.fgptas.AttachmentReviewPlugin;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.service.approve.impl.IntelligentDecisionServiceImpl;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * description: 智能审核结果展示plugin
 */
public class TaskSmartApprovalShowResultPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(TaskSmartApprovalShowResultPlugin.class);

    private static final String FLEX_TITLE = "flex_smartaudit_1";
    private static final String KEY_XIAOK = "littlekap";
    private static final String KEY_LABEL = "labelap";
    private static final String KEY_EMPLOYEE = "employeeimage";
    private static final String KEY_EMPLOYEE_NAME = "employeename";
    private static final String BTN_NODATA = "/icons/pc/state/notdelay_notstart.png";
    private static final String FLEX_BUTTON_GROUP = "ai_buttongroup";
    private static final String LABEL_EQU = "labelequal";
    private static final String LABEL_ADD = "labeladd";

    private static final String BTN_GENERAL = "general";
    public static final String BTN_IDI = "idi";
    private static final String BTN_PREDICT = "predict";
    private static final String BTN_FILE_ANALYSIS = "fileanalysis";
    /**
     * Tab buttons handled by checkControl; each key also names its content panel as FLEX_PREFIX
     * plus the key, e.g. "idi" maps to "flex_idi".
     */
    private static final Set<String> BTN_GROUP = new HashSet<>(Arrays.asList(BTN_GENERAL, BTN_IDI, BTN_PREDICT, BTN_FILE_ANALYSIS));
    /**
     * Content panel keys are built by prefixing a button key, so checkControl can derive the panel
     * to show or hide from the clicked button alone.
     */
    public static final String FLEX_PREFIX = "flex_";
    public static final String FLEX_GENERAL = FLEX_PREFIX + BTN_GENERAL;
    public static final String FLEX_IDI = FLEX_PREFIX + BTN_IDI;
    public static final String FLEX_PREDICT = FLEX_PREFIX + BTN_PREDICT;
    public static final String FLEX_FILE = FLEX_PREFIX + BTN_FILE_ANALYSIS;

    private static final String KEY_RISK_ICON = "risk_icon";
    private static final String KEY_RISK_LABEL = "risk_label";
    private static final String KEY_PREDICT_TEXT = "predict_text";
    private static final String KEY_FACTOR_TEXT = "factor_text";
    private static final String KEY_FACTOR_ENTRY = "factoryentry";
    private static final String KEY_FACTOR_ENTRY_ICON = "factorentryicon";
    private static final String KEY_FACTOR_ENTRY_ICON_GREEN = "/icons/pc/state/green_6_6.png";
    private static final String KEY_FACTOR_ENTRY_ICON_RED = "/icons/pc/state/red_6_6.png";
    private static final String KEY_FACTOR_ENTRY_TEXT = "factorentrytext";
    private static final String KEY_MORE = "more";
    private static final String KEY_SIMILAR_TASK = "smtaudit_title";
    private static final String FLEX_SIMILAR_TASK = "flexpanelap6";

    private static final String CONTAINER_AUDIT = "auditsplitcontainer";
    /**
     * Page-cache keys: CACHE_CHECKED holds the tab to select after binding; the refresh handler
     * removes CACHE_OPEN and CACHE_CHECKED so the reload starts without a previous selection.
     */
    private static final String CACHE_OPEN = "opened";
    public static final String CACHE_CHECKED = "checked";

    public static final String CACHE_LAST_CHECKED = "last_checked";

    /**
     * The three similar-task slots use the control key "similarbill_N" for the link label and
     * "similarbill_N_taskid" for the model field holding its task id, with N from 1 to 3.
     */
    private static final String SB_PREFIX = "similarbill_";
    private static final String SB_SUFFIX = "_taskid";

    /**
     * Only one of these three result labels is visible at a time; setResultLabelVisble chooses
     * which.
     */
    private static final String LABEL_SMTAUDIT_OK = "label_smtaudit_ok";
    private static final String LABEL_SMTAUDIT_NO = "label_smtaudit_no";
    private static final String LABEL_SMTAUDIT_NULL = "label_smtaudit_null";

    /**
     * Task the form shows; for completed tasks sourceTaskId is used for stored results instead,
     * see getTaskIdDB.
     */
    private Long taskId = 0L;
    /**
     * Read only when the pool type is COMPLETE; it stays 0 otherwise.
     */
    private Long sourceTaskId = 0L;
    private TaskPoolTypeEnum poolType;
    private long taskTypeId;
    private long billTypeId;
    /**
     * Feature flags decide which branch every update method takes: smart approval first, then
     * insight, then attachment review.
     */
    private boolean isEnableSmart = false;
    private boolean isEnableSchema = false;
    private boolean isAttachmentReview = false;
    private SmartApprovalPredictedResult predictResult;
    private IDISchemaResult schemaResult;
    private AIGeneralResult aiGeneralResult;
    /**
     * Similar-task id to subject, filled by setTaskSubject and read by updateSimilarTask to label
     * the three links.
     */
    private final Map<Long, String> taskSubjectMap = new HashMap<>(5);
    private static final String REFRESH_KEY = "image_smartaudit_f5";

    /**
     * Runs before data is created: it captures the show parameters and loads the stored insight
     * result, so later steps can compare against it.
     */
    @Override
    public void initialize() {
        FormShowParameter showParam = getView().getFormShowParameter();
        this.taskId = (Long) showParam.getCustomParam("taskid");
        this.poolType = TaskPoolTypeEnum.getTaskPoolType((String) showParam.getCustomParam("pooltype"));
        // Appending "" turns a missing parameter into "null"; NumberUtils.toLong cannot parse that
        // and falls back to 0.
        this.taskTypeId = NumberUtils.toLong(showParam.getCustomParam("tasktypeid") + "");
        this.billTypeId = NumberUtils.toLong(showParam.getCustomParam("billtypeid") + "");
        // pooltype must be read first, because isCompletedTask depends on poolType.
        if (isCompletedTask()) {
            this.sourceTaskId = (Long) showParam.getCustomParam("sourcetaskid");
        }
        this.isEnableSmart = StringUtils.equals("true", SSCBosUtil.getCtrlParam("isEnableSmartApproval"));
        // 获取当前单据下的任务配置
        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId,taskTypeId);
        this.isEnableSchema = idiSchemaList != null && !idiSchemaList.isEmpty();
        log.info(String.format("该任务%s已配置了数据洞察:%s，已开启智能审核助手:%s。",taskId,this.isEnableSchema,this.isEnableSmart));

        if (isEnableSchema) {
            schemaResult = IDISchemaResult.getSchemaResult(getTaskIdDB());
        }
        // Leaves schemaResult non-null even when insight is off or nothing is stored, so
        // callDecision can call equals on it without a null check.
        if (schemaResult == null) {
            schemaResult = new IDISchemaResult(getTaskIdDB());
        }
    }

    /**
     * The three similar-bill labels are listened to as well as the buttons; the selected tab is
     * registered again in afterBindData before it is clicked.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{
            BTN_GENERAL,
            BTN_IDI,
            BTN_PREDICT,
            BTN_FILE_ANALYSIS,
            KEY_MORE,
            REFRESH_KEY,
            "similarbill_1",
            "similarbill_2",
            "similarbill_3"
        });
    }

    /**
     * Main rendering pass, also rerun by the refresh click. Order matters: the insight and
     * prediction refresh must finish before comeBineResult reads the stored results, and the
     * title, buttons and content read the merged aiGeneralResult.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        log.info(String.format("show smart approval predict result. taskId = %s, sourceTaskId = %s, poolType = %s, isEnableSmart = %s",
                taskId, sourceTaskId, poolType.getValue(), isEnableSmart));
        List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId,taskTypeId);
        changeIsEnableSchema(idiSchemaList);
        log.info(String.format("该任务%s已配置了数据洞察:%s，已开启智能审核助手:%s。",taskId,this.isEnableSchema,this.isEnableSmart));
        // Automatic re-analysis on open happens only when the setting "disableOpenRefresh" is not
        // "true" and the task is not completed.
        boolean enableRefresh = !"true".equals(TaskDataUploadHelper.getSettingInfo("disableOpenRefresh"))
                && !isCompletedTask();
        // 开启数据洞察且洞察结果变化时，重新预测
        if (callDecision(idiSchemaList,enableRefresh)) {
            // 预测任务
            predictTask();
        }
        // Runs on every pass, so a prediction saved by predictTask or earlier is parsed into the
        // model even when nothing changed.
        comeBineResult();
        // Attachment review is not a field here; it comes from the page cache key
        // "CACHE_ENABLE_REVIEW" and counts only when the value is exactly "true".
        this.isAttachmentReview = StringUtils.equals("true",getPageCache().get("CACHE_ENABLE_REVIEW"));
        // 无智能相关特性，上方预测结果隐藏
        if (!(isEnableSmart || isEnableSchema || this.isAttachmentReview)) {
            log.info("没开启智能相关特性，关闭智能审批");
            // With no smart feature at all, the whole upper split panel is hidden and no further
            // controls are touched.
            SplitContainer auditContainer = this.getControl(CONTAINER_AUDIT);
            auditContainer.hidePanel(SplitDirection.up, true);
            return;
        }
        if (Objects.isNull(aiGeneralResult)) {
            comeBineResult();
        }

        // 上：试算结果
        updateTitleFlex();
        // 中：按钮、选项
        String checked = updateButtonFlex();
        // A null or blank result leaves any existing cached selection in place.
        if (StringUtils.isNotBlank(checked)) {
            IPageCache pageCache = getPageCache();
            pageCache.put(CACHE_CHECKED, checked);
        }

        // 下：内容
        updateContentFlex();
        // 相似单据
        updateSimilarTask();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Selecting a tab is done by simulating a click, which works only after binding. The key is
     * first registered as a click target on this plugin and on AttachmentReviewPlugin, so each of
     * them receives the click.
     */
    @Override
    public void afterBindData(EventObject e) {
        IPageCache pageCache = getPageCache();
        String checked = pageCache.get(CACHE_CHECKED);
        if (checked != null) {
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
            String key = checked;
            List<IFormPlugin> plugIns = pluginProxy.getPlugIns();
            final List<Class<? extends AbstractFormPlugin>> list = Arrays.asList(TaskSmartApprovalShowResultPlugin.class, AttachmentReviewPlugin.class);
            plugIns.stream().filter(p -> list.contains(p.getClass())).forEach(p -> ((AbstractFormPlugin) p).addClickListeners(new String[]{key}));
            ((Button) getView().getControl(key)).click();
        }
    }

    /**
     * 规则洞察(数据洞察)
     */
    private boolean callDecision(List<String> idiSchemaList, boolean enableRefresh) {
        // Re-analysis happens only when insight schemas are configured and enableRefresh is true.
        // The bill comes from the billid and billnumber show parameters. It returns true only when
        // the new result differs from the held one; in that case the new result is saved and
        // replaces schemaResult, which makes the caller re-run the prediction.
        changeIsEnableSchema(idiSchemaList);
        if (!isEnableSchema) {
            return false;
        }
        boolean isDiff = false;
        if (enableRefresh) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String billId = formShowParameter.getCustomParam("billid") + "";
            String billNumber = (String)formShowParameter.getCustomParam("billnumber");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billNumber);
            IntelligentDecisionServiceImpl decisionService = new IntelligentDecisionServiceImpl();
            DecisionResult result = decisionService.decisionAnalysis(taskId,"",bill,idiSchemaList);

            IDISchemaResult newSchemaResult = new IDISchemaResult(getTaskIdDB());
            newSchemaResult.setBy(result);
            // 对比洞察结果是否发生了变化,若变化则重新预测、保存洞察结果
            if (!schemaResult.equals(newSchemaResult)) {
                log.info(String.format("洞察结果发生了变化[ %s ]->[ %s ]，需要重新保存洞察结果、预测。",schemaResult,newSchemaResult));
                schemaResult = newSchemaResult;
                schemaResult.save();
                isDiff = true;
            }
        }
        return isDiff;
    }

    /**
     * Does nothing when smart approval is off, leaving predictResult as it was. A read or parse
     * error becomes an error notification plus an empty result object, so rendering continues
     * without a prediction.
     */
    private void queryPredictResultByDB() {
        // 查询已存的预测结果
        if (isEnableSmart) {
            try {
                predictResult = PredictedDataHelper.getPredictedDataByTask(getTaskIdDB());
            } catch (Exception ex) {
                getView().showErrorNotification(
                    String.format(ResManager.loadKDString("任务审核预测结果解析报错：%s",
                            "TaskSmartApprovalShowResultPlugin_1", "ssc-task-formplugin",
                            new Object[0]), ex.getMessage()));

                log.error("任务审核预测结果解析报错 ", ex);
                predictResult = new SmartApprovalPredictedResult();
            }
        }
    }

    /**
     * 结合预测结果、洞察结果，取最终一致的AI通用结果
     */
    private void comeBineResult() {
        // The stored prediction is reloaded before the merge, so a prediction written by
        // predictTask just before is included.
        queryPredictResultByDB();
        aiGeneralResult = new AIGeneralResult(getTaskIdDB(), schemaResult, predictResult);
        // 解析预测数据至页面
        parsePredictResult();
    }

    /**
     * Pads a refresh to at least 500 ms from start: e.g. 120 ms elapsed sleeps 380 ms, 600 ms
     * elapsed does not sleep. An interrupt is rethrown unchecked.
     */
    private void waitAnimation(long start) {
        // 等待动画不少于500ms
        long wait = 500 - (System.currentTimeMillis() - start);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Title branch priority is smart approval, then insight, then attachment review. The chosen
     * label key is passed to setResultLabelVisble, where an empty key hides the title and
     * similar-task area.
     */
    private void updateTitleFlex() {
        String titleLabel = "";
        if (isEnableSmart) {
            this.updateEmployeeInfo();
            // A failed prediction shows the "null" label rather than pass or reject.
            if (!aiGeneralResult.predictSuccess()) {
                titleLabel = LABEL_SMTAUDIT_NULL;
            } else {
                titleLabel = aiGeneralResult.isPass() ? LABEL_SMTAUDIT_OK : LABEL_SMTAUDIT_NO;
            }
            setResultLabelVisble(titleLabel);
            getView().setEnable(!isCompletedTask(),REFRESH_KEY);
        } else if (isEnableSchema) {
            this.getView().setVisible(Boolean.FALSE, KEY_XIAOK, KEY_EMPLOYEE, KEY_EMPLOYEE_NAME);
            this.getView().setVisible(Boolean.TRUE, KEY_LABEL);
            Label label = this.getControl(KEY_LABEL);
            label.setText(ResManager.loadKDString("智能洞察：",
                    "TaskSmartApprovalShowResultPlugin_2", "ssc-task-formplugin",
                    new Object[0]));

            // isPass is a nullable Boolean: null, meaning no insight outcome yet, leaves
            // titleLabel empty so no result label shows.
            if (schemaResult.isPass() != null) {
                titleLabel = schemaResult.isPass() ? LABEL_SMTAUDIT_OK : LABEL_SMTAUDIT_NO;
            }
            setResultLabelVisble(titleLabel);
            getView().setEnable(!isCompletedTask(),REFRESH_KEY);
        } else if (isAttachmentReview) {
            // Attachment review alone has no refresh, so the refresh image is hidden along with
            // the assistant controls.
            this.getView().setVisible(Boolean.FALSE, KEY_XIAOK, KEY_EMPLOYEE, KEY_EMPLOYEE_NAME, REFRESH_KEY);
            this.getView().setVisible(Boolean.TRUE, KEY_LABEL);
            Label label = this.getControl(KEY_LABEL);
            label.setText(ResManager.loadKDString("附件审核：",
                    "TaskSmartApprovalShowResultPlugin_6", "ssc-task-formplugin",
                    new Object[0]));

            titleLabel = "";
            setResultLabelVisble(titleLabel);
        }
    }

    /**
     * Returns the tab key to pre-select, with priority general over idi over fileanalysis because
     * later branches overwrite checked. When the group is hidden it returns early with
     * fileanalysis or null.
     */
    private String updateButtonFlex() {
        String checked = null;
        if (isAttachmentReview) {
            checked = BTN_FILE_ANALYSIS;
        }
        // Worked cases: both flags true gives true; both false gives false even with attachment
        // review; exactly one true gives the attachment-review flag.
        boolean showButtonGroup = (isEnableSchema == isEnableSmart)
                ? isEnableSmart
                : isAttachmentReview;

        this.getView().setVisible(showButtonGroup, FLEX_BUTTON_GROUP);
        if (!showButtonGroup) {
            return checked;
        }
        // Starts by hiding all five controls and removes from the list only those the enabled
        // features need; the fileanalysis button is never in this list.
        List<String> invisible = new ArrayList<>();
        invisible.add(LABEL_EQU);
        invisible.add(LABEL_ADD);
        invisible.add(BTN_PREDICT);
        invisible.add(BTN_GENERAL);
        invisible.add(BTN_IDI);
        // 数据洞察
        if (isEnableSchema) {
            // The idi button shows the insight pass image, or a no-data icon when isPass is null.
            invisible.remove(BTN_IDI);
            checked = BTN_IDI;
            Button idi = this.getControl(BTN_IDI);
            idi.setUrl(schemaResult.isPass() != null
                    ? schemaResult.getSchemaPass().getImageKey()
                    : BTN_NODATA);
        }
        // 智能审批
        if (isEnableSmart) {
            invisible.remove(BTN_GENERAL);
            Button predict = this.getControl(BTN_PREDICT);
            // General and predict buttons stay disabled, and general is not pre-selected, when the
            // prediction failed.
            if (aiGeneralResult.predictSuccess()) {
                checked = BTN_GENERAL;
                predict.setUrl(predictResult.getIsPass().getImageKey());
                getView().setEnable(true, BTN_GENERAL, BTN_PREDICT);
                // 相似单据
                updateSimilarTask();
            } else {
                predict.setUrl(BTN_NODATA);
                getView().setEnable(false, BTN_GENERAL, BTN_PREDICT);
            }
        }
        // 两个都有时，显示全部（除 文件审核）
        if (isEnableSchema && isEnableSmart) {
            // The predict button and the "=" and "+" labels appear only when both insight and
            // prediction exist, showing the general result as a combination of the two.
            invisible.remove(BTN_PREDICT);
            invisible.remove(LABEL_EQU);
            invisible.remove(LABEL_ADD);
        }

        // 隐藏按钮、符号
        this.getView().setVisible(Boolean.FALSE, invisible.toArray(new String[0]));

        return checked;
    }

    /**
     * Fills the panels below the buttons. The general panel needs smart approval plus a successful
     * prediction; otherwise insight alone selects the idi tab through the cache, and with neither
     * every content panel is hidden.
     */
    private void updateContentFlex() {
        String predictText;
        if (isEnableSmart && aiGeneralResult.predictSuccess()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_GENERAL});
            // 智能审核来的，使用AI通用结果
            AIRiskLevel aiRiskLevel = aiGeneralResult.getAiRiskLevel();
            if (aiRiskLevel != null) {
                Image riskIcon = this.getControl(KEY_RISK_ICON);
                riskIcon.setUrl(aiRiskLevel.getBackgroundImgKey());
                Label riskLabel = this.getControl(KEY_RISK_LABEL);
                riskLabel.setText(aiRiskLevel.getText());
                Map<String, Object> properties = new HashMap<>();
                properties.put("fc", aiRiskLevel.getColor());
                this.getView().updateControlMetadata(KEY_RISK_LABEL, properties);
            }
            predictText = AIGeneralResultParser.createPredictText(aiGeneralResult);
            Label factorText = this.getControl(KEY_FACTOR_TEXT);
            // isGeneralFlex is true only without insight, so the factor list goes to the general
            // panel's entry; with insight it goes to the suffixed entry of the other panel.
            int factorSize = this.loadFactors(predictResult.isPass(),!isEnableSchema);
            if (!isEnableSchema) {
                // 智能审批单独开时，先展示总览文字，再详细字段（洞察为合并模式，故无合并文字）
                predictText = String.format(ResManager.loadKDString("基于AI机器学习+规则引擎+大数据挖掘技术，%s",
                        "AIGeneralResultParser_2", "ssc-task-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("结合历史相似单据分析得出本单据为%1$s单据，建议审批结果为：%2$s。具体影响因素如下：",
                                "AIGeneralResultParser_6", "ssc-task-formplugin",
                                new Object[0]) + "\n\n",
                            aiGeneralResult.getAiRiskLevel().getText(),
                            aiGeneralResult.getIsPassEnum().getText()));
                getView().setVisible(Boolean.FALSE, FLEX_IDI, FLEX_PREDICT);
            } else if (factorSize != 0) {
                // Only with insight on and factors found; e.g. 3 factors give the text "Top3".
                String showText = String.format(ResManager.loadKDString("影响本次预审结果的%s因素为：",
                        "TaskSmartApprovalShowResultPlugin_4", "ssc-task-formplugin", new Object[0]),
                        "Top" + factorSize) + "\n\n";
                factorText.setText(showText);
            }
            // for 单独的智能审批、画面所有页面
            Label predictTextLabel = this.getControl(KEY_PREDICT_TEXT);
            predictTextLabel.setText(predictText);
        }else if (isEnableSchema) {
            // Writes idi as the selected tab, which afterBindData then clicks.
            this.getView().setVisible(Boolean.FALSE, FLEX_GENERAL, FLEX_PREDICT);
            getPageCache().put(CACHE_CHECKED,BTN_IDI);
        } else {
            this.getView().setVisible(Boolean.FALSE, FLEX_GENERAL, FLEX_PREDICT, FLEX_IDI, FLEX_FILE);
        }
    }

    /**
     * Loads up to the top factors for the task into an entry grid and returns how many rows were
     * written, or 0 without touching the grid when the "text" list is empty. The icon is green for
     * a predicted pass and red otherwise.
     */
    private int loadFactors(boolean predictPass, boolean isGeneralFlex) {
        Map<String, Object> top5AffectFactors =
                AIGeneralResultParser.getTop5AffectFactors(aiGeneralResult.getTaskId());
        List<String> textList = (List<String>) top5AffectFactors.get("text");
        if (textList.isEmpty()) {
            log.info("无预测因素可加载。");
            return 0;
        }
        // Selects the grid: e.g. false gives keys "factoryentry1", "factorentryicon1" and
        // "factorentrytext1".
        String suffix = isGeneralFlex ? "" : "1";
        String keyEntry = KEY_FACTOR_ENTRY + suffix;
        String keyIcon = KEY_FACTOR_ENTRY_ICON + suffix;
        String keyText = KEY_FACTOR_ENTRY_TEXT + suffix;
        Image icon = this.getControl(keyIcon);
        icon.setUrl(predictPass ? KEY_FACTOR_ENTRY_ICON_GREEN : KEY_FACTOR_ENTRY_ICON_RED);
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(keyText, textList.toArray());
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Existing rows are deleted before the batch insert, so a refresh replaces the list
        // instead of appending to it.
        model.beginInit();
        model.deleteEntryData(keyEntry);
        model.batchCreateNewEntryRow(keyEntry, tvs);
        model.endInit();
        getView().updateView(keyEntry);
        return textList.size();
    }

    /**
     * Labels the three similar-task links from the model ids set in parsePredictResult. A slot
     * whose id is 0 gets a blank label; the whole area is hidden when smart approval is off.
     */
    private void updateSimilarTask() {
        if (!isEnableSmart) {
            this.getView().setVisible(Boolean.FALSE,KEY_SIMILAR_TASK,FLEX_SIMILAR_TASK);
            return;
        }
        // An empty subject map hides the area but the loop below still resets the three labels.
        if (CollectionUtils.isEmpty(taskSubjectMap)) {
            log.info(String.format("taskSubjectMap is empty. taskId = %s, poolType = %s", taskId, poolType));
            this.getView().setVisible(Boolean.FALSE, KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK);
        }
        for (int i = 1; i <= 3; i++) {
            // The model value is turned into text and parsed, so the slot must hold a number for
            // this line to succeed.
            Long similarBillId = Long.parseLong(getModel().getValue(SB_PREFIX + i + SB_SUFFIX) + "");
            if (similarBillId != 0) {
                ((Label) this.getControl(SB_PREFIX + i)).setText(taskSubjectMap.get(similarBillId));
            } else {
                ((Label) this.getControl(SB_PREFIX + i)).setText("");
            }
        }
    }

    /**
     * Replaces the default assistant icon and label with a digital employee's picture and name.
     * This happens only when the skill with number "znshzs" exists and is unlocked and the
     * employee has a non-blank name and image; any missing piece returns and leaves the defaults.
     */
    private void updateEmployeeInfo() {
        QFilter numFilter = new QFilter("number", "=", "znshzs");
        DynamicObject fatvsSkill = QueryServiceHelper.queryOne("fatvs_skill", "employee,unlockstatus", numFilter.toArray());
        if (fatvsSkill == null) {
            return;
        } else if (!fatvsSkill.getBoolean("unlockstatus")) {
            return;
        }
        long employee = fatvsSkill.getLong("employee");
        QFilter eidFilter = new QFilter("id", "=", employee);
        DynamicObject fatvsEmployee = QueryServiceHelper.queryOne("fatvs_employee", "image,name,usertype", eidFilter.toArray());
        if (fatvsEmployee == null) {
            return;
        }
        Map<String, String> result = new HashMap<>();
        String name = fatvsEmployee.getString("name");
        String image = fatvsEmployee.getString("image");
        String usertype = fatvsEmployee.getString("usertype");
        if (org.apache.commons.lang3.StringUtils.isAnyBlank(name, image)) {
            return;
        }
        result.put("name", name);
        // usertype为0时，用相对路径拼接域名
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        // For usertype "0" the path from "/images" on is appended to the tenant domain: e.g.
        // "x/images/a.png" becomes domain plus "/images/a.png". If "/images" is absent, indexOf
        // gives -1, clamped to 0, so the whole path is appended.
        if ("0".equals(usertype)) {
            image = webUrl + image.substring(Math.max(image.indexOf("/images"), 0));
        } else if (!image.startsWith("http")) {
            image = UrlService.getImageFullUrl(image);
        }
        result.put("image", image);
        log.info("智能审核助手数字员工个人信息:" + result);
        this.getView().setVisible(Boolean.FALSE, KEY_XIAOK, KEY_LABEL);
        this.getView().setVisible(Boolean.TRUE, KEY_EMPLOYEE, KEY_EMPLOYEE_NAME);
        Image imageCtrl = this.getControl(KEY_EMPLOYEE);
        Label nameCtrl = this.getControl(KEY_EMPLOYEE_NAME);
        imageCtrl.setUrl(image);
        nameCtrl.setText(String.format(ResManager.loadKDString("%s审批建议：",
                "TaskSmartApprovalShowResultPlugin_3", "ssc-task-formplugin",
                new Object[0]), name));
    }

    /**
     * Dispatches on the clicked key: similar-task links open that task, tab buttons switch panels,
     * refresh re-runs the pipeline and "more" opens the prediction detail page.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        List<String> labels = Arrays.asList("similarbill_1", "similarbill_2", "similarbill_3");
        if (labels.contains(key)) {
            this.showSimilarBill(key);
            return;
        }
        if (BTN_GROUP.contains(key)) {
            this.checkControl(key);
            // A missing first similar-task id turns into "null", which parses to the default 0, so
            // the area stays hidden.
            long similarTaskId = NumberUtils.toLong(getModel().getValue("similarbill_1_taskid") + "", 0L);

            // Similar tasks show only on the general tab and only when at least the first slot has
            // a task.
            this.getView().setVisible(similarTaskId != 0 && BTN_GENERAL.equals(key),
                    KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK);
            // 刷新功能仅规则洞察、智能审批拥有
            this.getView().setVisible(!BTN_FILE_ANALYSIS.equals(key),REFRESH_KEY);
            return;
        }
        if (REFRESH_KEY.equals(key)) {
            try {
                // The button group is disabled during the refresh and re-enabled in finally, even
                // when the refresh throws.
                getView().setEnable(false, FLEX_BUTTON_GROUP);
                long start = System.currentTimeMillis();

                // 刷新规则洞察
                List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId,taskTypeId);
                // Forces re-analysis with enableRefresh true, even where the open-time setting
                // would skip it.
                this.callDecision(idiSchemaList, true);
                // 刷新智能审核
                this.predictTask();
                this.comeBineResult();
                this.waitAnimation(start);
                IPageCache pageCache = getPageCache();
                // Clearing the selection lets afterCreateNewData pick the default tab again for
                // the new results.
                pageCache.batchRemove(Arrays.asList(CACHE_OPEN, CACHE_CHECKED));
                // 触发新建数据事件，重新加载上方
                this.afterCreateNewData(new EventObject(getModel()));
                this.getView().updateView();
            } catch (Exception e) {
                log.error("智能审核刷新异常。");
                throw e;
            } finally {
                getView().setEnable(true, FLEX_BUTTON_GROUP);
            }
        } else if (KEY_MORE.equals(key)) {
            // Opens the prediction detail form in a new main tab, passing the id from getTaskIdDB
            // so completed tasks use their source task.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("task_predict_parse");
            showParameter.getOpenStyle().setTargetKey("tabap");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("taskId", getTaskIdDB());
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Re-predicts only open tasks with smart approval on, using the task's billid (blank if the
     * task row is missing). Failures are shown as notifications and logged, not rethrown, so
     * callers go on to read whatever prediction is stored.
     */
    private void predictTask() {
        if (!isCompletedTask() && isEnableSmart) {
            DynamicObject task = QueryServiceHelper.queryOne("task_task", "billid",
                    new QFilter("id", "=", taskId).toArray());
            String billId = "";
            if (task != null) {
                billId = task.getString("billid");
            }
            try {
                log.info("任务审核预测刷新：" + taskId);
                TaskApprovalForecast.predict(taskId, billId);
            } catch (KDException e) {
                // For a KDException the notification shows the message of its error code; any
                // other throwable uses the generic failure text.
                getView().showErrorNotification(e.getErrorCode().getMessage());
                log.error("任务审核预测刷新报错 ", e);
            } catch (Throwable e) {
                getView().showErrorNotification(
                    String.format(ResManager.loadKDString("任务审核预测失败，原因：%s",
                            "TaskSmartApprovalShowResultPlugin_0", "ssc-task-formplugin",
                            new Object[0]), e.getMessage()));
                log.error("任务审核预测刷新报错 ", e);
            }
        } else {
            log.warn("已完成的任务无须预测。");
        }
    }

    /**
     * Copies a successful prediction into the model: similar-task ids and subjects, the suggestion
     * text and, for open tasks not yet saved, a preset decision. Nothing is written when the
     * prediction failed.
     */
    private void parsePredictResult() {
        if (!aiGeneralResult.predictSuccess()) {
            return;
        }
        IDataModel model = getModel();
        // 相似任务
        List<Long> taskIds = convertToLong(predictResult.getSimilartask());
        setSimilarBillId(taskIds);
        setTaskSubject(taskIds);
        // 建议详情
        model.setValue("smartaudit_text", predictResult.getSuggestDetail());
        // 按照预测结果，直接默认选中
        if (!isCompletedTask() && !isSaved()) {
            // The merged AI result picks agree ("1") or reject ("2"), while the raw prediction
            // decides the details; details are filled only when both agree, e.g. AI reject with a
            // predicted pass sets "2" and nothing else.
            IsPassEnum isPass = predictResult.getIsPass();
            if (aiGeneralResult.isPass()) {
                // 同意
                model.setValue("operationgroupfield", "1");
                // Broken rules of a passing prediction pre-select the deduction rules.
                if (IsPassEnum.pass == isPass) {
                    List<Long> breakRules = convertToLong(predictResult.getBreakrule());
                    model.setValue("selectsubscorerule", breakRules.toArray());
                }
            } else {
                // 拒绝
                model.setValue("operationgroupfield", "2");
                // Only the first predicted operation is used as the decision item.
                if (IsPassEnum.unPass == isPass) {
                    List<String> opList = predictResult.getOperation();
                    if (!CollectionUtils.isEmpty(opList)) {
                        model.setValue("decisionitem", opList.get(0));
                    }
                    List<Long> withdrawals = convertToLong(predictResult.getWithdrawal());
                    if (!CollectionUtils.isEmpty(withdrawals)) {
                        WithdrawalSelectorUtil wdSelectorUtil = new WithdrawalSelectorUtil();
                        model.setValue("withdrawal",
                                wdSelectorUtil.transformWithdrawal(withdrawals));
                        // The raw withdrawal ids are also kept in the page cache as JSON, next to
                        // the transformed value set on the model.
                        getPageCache().put("withdrawal",
                                SerializationUtils.toJsonString(withdrawals));
                    }
                }
            }
        } else {
            log.info(String.format(
                    "已完成或已保存的任务不再更改页面： taskId = %s, poolType = %s",
                    taskId, poolType));
        }
    }

    /**
     * Maps each string to a long, with null or unparsable entries becoming 0: e.g. ["12", "x"]
     * gives [12, 0].
     */
    private List<Long> convertToLong(List<String> sourceList) {
        return sourceList.stream()
                .map(p -> NumberUtils.toLong(p, 0L))
                .collect(Collectors.toList());
    }

    /**
     * Fills the three slots in list order; extra ids are ignored and unused slots are set to null,
     * e.g. two ids leave slot 3 null.
     */
    private void setSimilarBillId(List<Long> taskIds) {
        IDataModel model = getModel();
        int index = 0;
        for (int i = 1; i <= 3; i++) {
            if (index < taskIds.size()) {
                model.setValue("similarbill_" + i + "_taskid", taskIds.get(index));
                index++;
            } else {
                model.setValue("similarbill_" + i + "_taskid", null);
            }
        }
    }

    /**
     * Adds each id's subject from task history into taskSubjectMap; ids with no history row get no
     * entry, so their label later shows null text.
     */
    private void setTaskSubject(List<Long> taskIds) {
        String algoKey = this.getClass().getSimpleName() + ".setTaskSubject()";
        QFilter idFilter = new QFilter("id", "in", taskIds);
        // The DataSet is closed by try-with-resources once the rows are read.
        try (DataSet taskDS = QueryServiceHelper.queryDataSet(algoKey,
                "task_taskhistory", "id, subject", new QFilter[] {idFilter}, null)) {
            for (Row row : taskDS) {
                taskSubjectMap.put(row.getLong("id"), row.getString("subject"));
            }
        }
    }

    /**
     * Shows exactly the result label matching the key and hides the other two. The similar-task
     * title and panel show only for ok or no; the null key and any other key, including "", hide
     * them.
     */
    private void setResultLabelVisble(String laelKey) {
        Boolean isShowOk = Boolean.FALSE;
        Boolean isShowNo = Boolean.FALSE;
        Boolean isShowNull = Boolean.FALSE;
        Boolean isShowTitle = Boolean.TRUE;
        switch (laelKey) {
            case LABEL_SMTAUDIT_OK:
                isShowOk = Boolean.TRUE;
                break;
            case LABEL_SMTAUDIT_NO:
                isShowNo = Boolean.TRUE;
                break;
            case LABEL_SMTAUDIT_NULL:
                isShowNull = Boolean.TRUE;
                isShowTitle = Boolean.FALSE;
                break;
            default:
                isShowTitle = Boolean.FALSE;
        }
        IFormView view = getView();
        view.setVisible(isShowOk, LABEL_SMTAUDIT_OK);
        view.setVisible(isShowNo, LABEL_SMTAUDIT_NO);
        view.setVisible(isShowNull, LABEL_SMTAUDIT_NULL);
        view.setVisible(isShowTitle, KEY_SIMILAR_TASK, FLEX_SIMILAR_TASK);
    }

    /**
     * Opens the approval form for the task id stored under the clicked label's "_taskid" field,
     * tagged as invoked from smart-approval similar bills.
     */
    private void showSimilarBill(String clickKey) {
        Long taskId = (Long) getModel().getValue(clickKey + SB_SUFFIX);
        TaskApprevalHelper.showFormToApprove(getView(), taskId, true, null,
                TaskApprovePageInvokerEnum.SMART_APPROVAL_SIMILAR_BILL.getValue());
    }

    /**
     * AI通用结果：主页面、功能区，三者联动checked状态.
     * 切换当前选中按钮、选项卡，反选其余项。
     */
    private void checkControl(String check) {
        // The chosen key is cached first, so a later afterBindData or refresh reselects the same
        // tab.
        IPageCache pageCache = getPageCache();
        pageCache.put(CACHE_CHECKED, check);
        // Selected tab gets a blue border on light blue; the others get white border and white
        // background, so only one looks active.
        Map<String, Object> checkProperties = changeBorder("#2A71F5", "#E0EFFF");
        Map<String, Object> unCheckProperties = changeBorder("#FFFFFF", "#FFFFFF");
        // 切换当前按钮、选项卡的 颜色
        getView().updateControlMetadata(check, checkProperties);
        getView().setVisible(Boolean.TRUE, FLEX_PREFIX + check);
        // 切换另外的按钮
        Set<String> unChecks = new HashSet<>(BTN_GROUP);
        unChecks.remove(check);
        for (String unCheck : unChecks) {
            getView().updateControlMetadata(unCheck, unCheckProperties);
            getView().setVisible(Boolean.FALSE, FLEX_PREFIX + unCheck);
        }
    }

    /**
     * 修改边框和背景颜色
     *
     * @param borderColor 边框颜色
     * @param BackColor   背景颜色
     */
    private Map<String, Object> changeBorder(String borderColor, String BackColor) {
        // Builds control metadata: "s" holds a style whose "b" map sets all four sides to
        // "1px_solid_" plus the color, and "bc" holds the background. An empty border color leaves
        // the style map empty.
        Map<String, Object> propertiesMap = new HashMap<>();
        Map<String, Object> style = new HashMap<>();
        if (!kd.bos.util.StringUtils.isEmpty(borderColor)) {
            Map<String, Object> border = new HashMap<>();
            border.put("b", "1px_solid_" + borderColor);
            border.put("l", "1px_solid_" + borderColor);
            border.put("r", "1px_solid_" + borderColor);
            border.put("t", "1px_solid_" + borderColor);
            style.put("b", border);
        }
        propertiesMap.put("s", style);
        propertiesMap.put("bc", BackColor);
        return propertiesMap;
    }

    /**
     * the task is completed?
     */
    private boolean isCompletedTask() {
        // Only the COMPLETE pool counts as completed; completed tasks skip prediction, keep the
        // page's fields unchanged and disable refresh.
        return poolType == TaskPoolTypeEnum.COMPLETE;
    }

    /**
     * 是否已保存
     */
    private boolean isSaved() {
        // A task counts as saved once its approveop field is non-empty; a missing task row counts
        // as not saved.
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "approveop",
                new QFilter("id", "=", taskId).toArray());
        return task != null && StringUtils.isNotEmpty(task.getString("approveop"));
    }

    private Long getTaskIdDB() {
        // Completed tasks read and save results under sourceTaskId, all others under taskId.
        return isCompletedTask() ? sourceTaskId : taskId;
    }

    private void changeIsEnableSchema(List<String> idiSchemaList) {
        // Insight counts as enabled only for a non-null, non-empty schema list; callers pass a
        // freshly queried list so the flag follows current configuration.
        this.isEnableSchema = idiSchemaList != null && !idiSchemaList.isEmpty();
    }

}
