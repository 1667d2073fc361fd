/*
 * Board plugin variant that swaps the frame source for the board_url_local task parameter, or a
 * fixed local address when that is blank. The message handling from its parent is unchanged.
 */
package kd.ssc.task.formplugin.boardv2;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.IFrame;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.config.TaskParamHelper;

@Deprecated
public class FSOMBoardTestPlugin extends FSOMBoardPlugin {

    //iframe控件key
    private static final String IFRAMEAP = "iframeap";
    //地址
    private static final String URL = "http://127.0.0.1:8000/#/overall/index";
    //日志
    private static final Log log = LogFactory.getLog(FSOMBoardTestPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        // The parent sets the frame source first, and the assignment below then replaces it.
        super.afterBindData(e);

        IFrame iframe = getControl(IFRAMEAP);
        String boardUrl = TaskParamHelper.getTaskParamByName("board_url_local");
        iframe.setSrc(StringUtils.isBlank(boardUrl) ? URL : boardUrl);
    }
}
