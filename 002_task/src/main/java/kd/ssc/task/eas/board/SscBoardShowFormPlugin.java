/*
 * Rotates the iframeap frame between two board pages, driven by the progress bar. The page cache
 * holds the index of the next page to show. initialize shows the first page once and registers the
 * listener, and afterCreateNewData starts the bar. Each progress event then shows the cached page
 * and advances the index modulo BOARD_TONUM.
 */
package kd.ssc.task.eas.board;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SscBoardShowFormPlugin extends AbstractFormPlugin implements ProgresssListener {
	
	private static final String BOARD_CURTAG = "boardCurTag";

	private final Integer BOARD_TONUM = 2;
	
	@Override
    public void initialize() {
		 // Checking the cache first keeps a repeated initialize from resetting the rotation.
		 if (getPageCache().get(BOARD_CURTAG) == null) {
			 getPageCache().put(BOARD_CURTAG, "0");
			 switchBoard();
		 }
         ProgressBar bar = this.getControl("progressbarap");
         bar.addProgressListener(this);
    }
	
	// 数据都有了，再调进度条
	@Override
    public void afterCreateNewData(EventObject e) {
		ProgressBar bar = this.getControl("progressbarap");
        bar.start();
	}

    @Override
    public void onProgress(ProgressEvent event) {
    	switchBoard();
    }

    /**
     * The URL is read before the index advances, so the cache always names the next page.
     */
    private void switchBoard() {
        // 切换页面url
    	switchPageUrl();
        // 记录当前展示的页面
        changePageNum();
    }

    private void switchPageUrl() {
        String url = getPageUrl();
        IFrame frame = this.getControl("iframeap");
        frame.setSrc(url);
    }
    
    private void changePageNum() {
    	Integer curBoardNum = Integer.valueOf(this.getPageCache().get(BOARD_CURTAG));
    	// With the index at 1, (1 + 1) % 2 stores 0, so the next event returns to the first page.
    	this.getPageCache().put(BOARD_CURTAG, ((curBoardNum + 1) % BOARD_TONUM) + "");
    }
    
    private String getPageUrl() {
    	Integer curBoardNum = Integer.valueOf(this.getPageCache().get(BOARD_CURTAG));
    	String url = "kingdee\\fi\\ssc\\share_index\\default.html";
    	// Any index other than 0 or 1 keeps the default page.
    	if(curBoardNum == 0) {
    		url = "kingdee\\fi\\ssc\\share_index\\default.html" ;
    	}else if (curBoardNum == 1) {
    		url = "kingdee\\fi\\ssc\\share_a\\default.html";
    	} 
    
    	// Languages other than zh_CN are passed to the page as a lang query parameter.
    	if (!"zh_CN".equals(ResManager.getLanguage())) {
			url = url + "?lang=" + ResManager.getLanguage();
		}
    	return url;
    }
}
