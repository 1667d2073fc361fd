/*
 * Builds EAS portal links to a bill's workflow chart and opens them in a form view, and maps bills
 * to the names of the people who handle their tasks. The flowchart address is URL-encoded as a
 * whole and then placed as the redirectTo parameter of a portal login address, so the portal logs
 * the user in before it shows the chart. Both addresses read host, port, data center and language
 * from EASConfig.getConfig() on every call. A failure while building the address is logged and
 * shown as an error notification instead of being thrown.
 */
package kd.ssc.task.formplugin.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.eas.EASConfig;

/**
 * 流程图与下一审批人：
 * <ul>
 * <li>EAS 单据的流程图在 EAS 门户中查看：先经门户登录地址（casEasUrl）再跳转到流程图页面（buildEasWFUrl），
 * 服务器地址、数据中心和语言取 EAS 配置（bas_easconfig）。</li>
 * <li>下一审批人取单据在共享中心未完成任务的处理人（task_task.personid）。</li>
 * </ul>
 */
public class ViewFlowchartUtil {

    private static final String HTTP = "http://";
    private static final String EAS_LOGIN_PATH = "/easportal/eip/webAPI/login";
    private static final String EAS_FLOWCHART_PATH = "/easportal/eip/webAPI/viewFlowChart";

    private ViewFlowchartUtil() {
    }

    /**
     * 在当前视图打开 EAS 单据的流程图。
     */
    public static void viewFlowchart(Log log, IFormView view, String billId) {
        // One view both shows the messages and opens the link.
        viewFlowchart(log, view, billId, view);
    }

    /**
     * 嵌入式单据（subView）的流程图由外层视图（parentView）打开。
     */
    public static void viewFlowchart(Log log, IFormView subView, String billId, IFormView parentView) {
        // With an empty bill id a tip is shown and no address is built.
        if (StringUtils.isEmpty(billId)) {
            parentView.showTipNotification(ResManager.loadKDString("单据不存在，无法查看流程图。", "ViewFlowchartUtil_0", "ssc-task-formplugin"));
            return;
        }
        String url;
        // Any exception from reading the EAS configuration or from encoding is caught here, logged
        // with the bill id and shown with its message; nothing is rethrown.
        try {
            url = buildEasWFUrl(billId);
        } catch (Exception e) {
            log.error("ViewFlowchartUtil.viewFlowchart: build EAS flowchart url failed, billId=" + billId, e);
            parentView.showErrorNotification(String.format(ResManager.loadKDString("查看流程图出错：%s", "ViewFlowchartUtil_1", "ssc-task-formplugin"), e.getMessage()));
            return;
        }
        // subView is used only to log its page id; the link always opens in parentView.
        log.info("ViewFlowchartUtil.viewFlowchart: billId=" + billId + ", page=" + (subView == null ? null : subView.getPageId()));
        parentView.openUrl(url);
    }

    /**
     * EAS 流程图地址：登录后跳转到该单据的流程图页面。
     */
    public static String buildEasWFUrl(String billId) {
        EASConfig eas = EASConfig.getConfig();
        // The bill id is encoded as a query value, and the whole flowchart URL is encoded again
        // below so its own ? and & stay inside the redirectTo value.
        String flowchartUrl = HTTP + eas.getIP() + ':' + eas.getPort() + EAS_FLOWCHART_PATH + "?billId=" + encode(billId);
        // Passing a null user makes casEasUrl use the current user's name.
        return casEasUrl(null, encode(flowchartUrl));
    }

    /**
     * EAS 门户登录地址，登录后跳转到 redirectUrl。
     *
     * @param userNumber  EAS 用户；为空时取当前用户
     * @param redirectUrl 已做 URL 编码的跳转地址
     */
    public static String casEasUrl(String userNumber, String redirectUrl) {
        EASConfig eas = EASConfig.getConfig();
        // An empty userNumber falls back to the logged-in user's name from the request context.
        String user = StringUtils.isEmpty(userNumber) ? RequestContext.get().getUserName() : userNumber;
        StringBuilder url = new StringBuilder(HTTP);
        // Every parameter value is encoded here except redirectTo, which is appended as given; a
        // null redirect becomes an empty value.
        url.append(eas.getIP()).append(':').append(eas.getPort()).append(EAS_LOGIN_PATH)
                .append("?user=").append(encode(user))
                .append("&dcName=").append(encode(eas.getDataCenter()))
                .append("&language=").append(encode(eas.getLanguage()))
                .append("&redirectTo=").append(redirectUrl == null ? "" : redirectUrl);
        return url.toString();
    }

    /**
     * 单据 id → 下一审批人（未完成任务的处理人姓名，多人以逗号分隔）。没有未完成任务的单据不在结果中。
     */
    public static Map<String, String> getNextAuditor(List<String> billIds) {
        Map<String, String> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        // A single query covers all bills, and every task row of a bill counts, since this filter
        // checks only the bill id and not the task status.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "billid,personid.name",
                new QFilter[]{new QFilter("billid", "in", billIds)});
        Map<String, Set<String>> names = new LinkedHashMap<>(16);
        for (DynamicObject task : tasks) {
            String billId = task.getString("billid");
            String name = task.getString("personid.name");
            // Rows without a bill id or a handler name are skipped, so a bill whose rows all lack
            // both is left out of the result.
            if (billId == null || StringUtils.isEmpty(name)) {
                continue;
            }
            // Each bill gets a LinkedHashSet, which drops duplicate names and keeps first-seen
            // order, e.g. tasks of bill 7 handled by A, B, A give "A,B".
            names.computeIfAbsent(billId, k -> new LinkedHashSet<>()).add(name);
        }
        for (Map.Entry<String, Set<String>> entry : names.entrySet()) {
            result.put(entry.getKey(), String.join(",", entry.getValue()));
        }
        return result;
    }

    private static String encode(String text) {
        // Null becomes an empty parameter value.
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch exists only to satisfy the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
