/*
 * Builds and holds four extension-point proxies for the distribution core: notify-workflow, task
 * save, state change and after-distribution. The constructor creates all four at once. Each proxy
 * wraps a new default implementation from the after package, made with PluginProxy.create and its
 * own extension key string. Callers read the proxies through the getters and can replace any of
 * them with the setters.
 */
package kd.ssc.task.disRebuild.pojo;

import kd.bos.extplugin.PluginProxy;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.ITaskSaveService;
import kd.ssc.task.disRebuild.service.impl.after.IAfterDisServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.INotifyWfServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.IStateChangeServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.ITaskSaveServiceImpl;

/**
 * @Description 分配内核的扩展点代理对象
 */
public class ProxyPOJO {
    //通知待办扩展点代理
    private PluginProxy<INotifyWfService> nfPluginProxy;
    //保存工单的扩展点代理
    private PluginProxy<ITaskSaveService> svPluginProxy;
    //创建变更记录扩展点代理
    private PluginProxy<IStateChangeService> stPluginProxy;
    //分配后扩展点代理
    private PluginProxy<IAfterDisService> adPluginProxy;

    /**
     * Each new instance creates four fresh default implementations and their proxies, so the
     * getters return non-null values unless a setter has stored null.
     */
    public ProxyPOJO() {
        this.buildProxy();
    }

    /**
     * The four builders do not depend on each other, so the order of these assignments does not
     * matter.
     */
    private void buildProxy(){
        this.nfPluginProxy = buildNfProxy();
        this.svPluginProxy = buildSvProxy();
        this.stPluginProxy = buildStProxy();
        this.adPluginProxy = buildAdProxy();
    }

    /**
     * The third argument is the extension identifier passed to PluginProxy.create with the default
     * implementation. All four keys share the prefix kd.ssc.task.disRebuild.core.CoreDistribution
     * and differ only in their suffix, so editing one changes which extensions that proxy is tied
     * to.
     */
    private PluginProxy<IAfterDisService> buildAdProxy() {
        IAfterDisService iAfterDisService = new IAfterDisServiceImpl();
        PluginProxy<IAfterDisService> pluginProxy = PluginProxy.create(iAfterDisService, IAfterDisService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.afterDisExt");
        return pluginProxy;
    }

    /**
     * Same pattern as buildAdProxy, with the stateChangeExt key and IStateChangeServiceImpl as the
     * default.
     */
    private PluginProxy<IStateChangeService> buildStProxy() {
        IStateChangeService iStateChangeService = new IStateChangeServiceImpl();
        PluginProxy<IStateChangeService> pluginProxy = PluginProxy.create(iStateChangeService, IStateChangeService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.stateChangeExt");
        return pluginProxy;
    }

    /**
     * Same pattern, with the saveTaskExt key and ITaskSaveServiceImpl as the default.
     */
    private PluginProxy<ITaskSaveService> buildSvProxy() {
        ITaskSaveService iTaskSaveService = new ITaskSaveServiceImpl();
        PluginProxy<ITaskSaveService> pluginProxy = PluginProxy.create(iTaskSaveService, ITaskSaveService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.saveTaskExt");
        return pluginProxy;
    }

    /**
     * Same pattern, with the notifyWfExt key and INotifyWfServiceImpl as the default.
     */
    private PluginProxy<INotifyWfService> buildNfProxy() {
        INotifyWfService iNotifyWfService = new INotifyWfServiceImpl();
        PluginProxy<INotifyWfService> pluginProxy = PluginProxy.create(iNotifyWfService, INotifyWfService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.notifyWfExt");
        return pluginProxy;
    }


    public PluginProxy<INotifyWfService> getNfPluginProxy() {
        return nfPluginProxy;
    }

    /**
     * Replaces the proxy that the constructor built; the new value is stored without any check.
     */
    public void setNfPluginProxy(PluginProxy<INotifyWfService> nfPluginProxy) {
        this.nfPluginProxy = nfPluginProxy;
    }

    public PluginProxy<ITaskSaveService> getSvPluginProxy() {
        return svPluginProxy;
    }

    public void setSvPluginProxy(PluginProxy<ITaskSaveService> svPluginProxy) {
        this.svPluginProxy = svPluginProxy;
    }

    public PluginProxy<IStateChangeService> getStPluginProxy() {
        return stPluginProxy;
    }

    public void setStPluginProxy(PluginProxy<IStateChangeService> stPluginProxy) {
        this.stPluginProxy = stPluginProxy;
    }

    public PluginProxy<IAfterDisService> getAdPluginProxy() {
        return adPluginProxy;
    }

    public void setAdPluginProxy(PluginProxy<IAfterDisService> adPluginProxy) {
        this.adPluginProxy = adPluginProxy;
    }
}
