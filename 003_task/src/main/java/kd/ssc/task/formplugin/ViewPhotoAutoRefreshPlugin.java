/*
 * Reloads an iframe on a timer while a per-user marker is present in a shared distributed cache.
 * initialize registers the plugin on the progress bar and afterCreateNewData starts it, so
 * onProgress runs on each tick. Each tick renews the marker's lifetime and reads a per-user URL
 * from the same cache. The frame source changes only when that URL differs from the last one kept
 * in the page cache.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 照片复核页页面定时刷新
 */
public class ViewPhotoAutoRefreshPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String CACHED_KEY_URL = "url";
    /**
     * The cache is shared across sessions under the "ssc-task" region. Keys are a fixed prefix
     * plus the user id.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ssc-task");

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        // The listener must be registered before the bar starts, or onProgress never fires.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar progressBar= this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.start();
    }

    /**
     * 根据缓存的URL路径刷新
     */
    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {

        IFrame frame = getControl("iframeap");
        String userId = RequestContext.get().getUserId();
        // 每次检查是否还处于复核页面，有则继续刷新
        String pageId = (String) cache.get("ViewPhotoAutoRefreshPluginPageId" + userId);
        // A blank or missing marker skips both the renewal and the refresh, so once the entry
        // lapses the frame stops updating.
        if (StringUtils.isNotBlank(pageId)) {
            // 刷新间隔时间配置化，默认为4
            int time = 4;
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue",
                    new QFilter[]{new QFilter("paramname", "=", "viewPhotoCacheRefreshTime")});
            // The default of 4 is replaced by the "viewPhotoCacheRefreshTime" parameter when it is
            // set; a value of "10" becomes 10. The result is passed as the entry's lifetime
            // argument.
            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("paramvalue"))) {
                time = Integer.parseInt(dynamicObject.getString("paramvalue"));
            }

            cache.put("ViewPhotoAutoRefreshPluginPageId" + userId, pageId, time);
            // 跳转其他页面重新赋值
            String url = getUrl();
            if (StringUtils.isNotBlank(url)) {
                // The source is set only on the first URL or a changed one, so the frame is not
                // reloaded on every tick.
                String cachedUrl = getPageCache().get(CACHED_KEY_URL);
                if (StringUtils.isBlank(cachedUrl)) {
                    getPageCache().put(CACHED_KEY_URL, url);
                    frame.setSrc(url);
                } else {
                    // 带条件刷新显示的值
                    if (!url.equals(cachedUrl)) {
                        getPageCache().put(CACHED_KEY_URL, url);
                        frame.setSrc(url);
                    }
                }
            }
        }
    }

    /**
     * 从复核页面插件中获取对应的url,带参数的URL
     */
    private String getUrl() {
        String userId = RequestContext.get().getUserId();
        return (String) cache.get("ViewPhotoAutoRefreshPluginUrl" + userId);
    }

}
