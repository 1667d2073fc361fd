/*
 * Hosts a board page in an embedded frame and answers JSON messages from that page. The frame
 * source comes from the board_url task parameter and falls back to a fixed path when the parameter
 * is blank. Custom events carry a content map whose msgType picks the reply. For init and
 * loadData, BoardDataHelper builds a default board, and the result is converted through JSON into
 * a map and posted back to the frame under the same msgType.
 */
package kd.ssc.task.formplugin.boardv2;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.business.boardv2.facade.BoardDataHelper;
import kd.ssc.task.business.boardv2.pojo.BoardResult;
import kd.ssc.task.util.UUIDUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * func:看板
 */
public class FSOMBoardPlugin extends AbstractFormPlugin {

    //iframe控件key
    private static final String IFRAMEAP = "iframeap";
    //地址
    private static final String URL = "kingdee/fi/ssc/som_index/default.html#/overall/index";
    //日志
    private static final Log log = LogFactory.getLog(FSOMBoardPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = e.getFormShowParameter().getShowParameter();
        //在新的URL打开
        showParameter.getOpenStyle().setShowType(ShowType.NewBrowserPage);
        //生成并设置uuid
        showParameter.setPageId(UUIDUtil.generateUuid());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFrame iframe = getControl(IFRAMEAP);
        String boardUrl = TaskParamHelper.getTaskParamByName("board_url");
        iframe.setSrc(StringUtils.isBlank(boardUrl) ? URL : boardUrl);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        //检查参数
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }
        Map<String,Object> argMap = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());
        //获取消息标签
        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }
        Map<String, Object> contentMap = (Map<String, Object>) content;
        String msgType = (String) contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }
        //根据不同type处理信息
        if ("init".equalsIgnoreCase(msgType)) {
            // init always asks for the default board with org id 0.
            BoardResult defaultBoard = new BoardDataHelper().getDefaultBoard(0L);
            postMessage(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(defaultBoard), LinkedHashMap.class), msgType);
        } else if ("loadData".equalsIgnoreCase(msgType)) {
            // A missing org turns into the text "null", which toLong maps to 0, so the request is
            // dropped.
            long orgId = NumberUtils.toLong(contentMap.get("org") + "", 0L);
            String board = (String) contentMap.get("board");
            // board is only checked for being non-blank; it is not passed to getDefaultBoard.
            if (orgId == 0 || StringUtils.isBlank(board)) {
                return;
            }
            BoardResult defaultBoard = new BoardDataHelper().getDefaultBoard(orgId);
            // The board result goes through JSON and back into a LinkedHashMap, so the frame
            // receives a plain map instead of the result object.
            postMessage(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(defaultBoard), LinkedHashMap.class), msgType);
        }
    }

    /**
     * Each reply is posted to the iframeap frame with its type set to the incoming msgType, so the
     * page can match replies to requests.
     */
    private void postMessage(Map<String, Object> result, String msgType) {
        IFrame iframe = getControl(IFRAMEAP);
        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        message.setOrigin("*");
        message.setContent(result);
        iframe.postMessage(message);
    }
}
