/*
 * Copies a task analysis view's launch parameters into the page cache, under the key names that
 * TaskAdministrateQingPlugin reads (qFilter, billFormId, pooltype). On close it releases the
 * cached data set whose id is stored under cacheId, the key that provider writes after its first
 * query.
 */
package kd.ssc.task.formplugin;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;

public class TaskAdministrateQingListPlugin extends AbstractListPlugin {

	/**
	 * 创建ListView时，传入参数的key
	 */
	public static final String PAGE_ID = "pageId";

	/**
	 * 创建ListView时，传入参数的key
	 */
	public static final String QFILTER = "qFilter";

	/**
	 * 创建ListView时，传入参数的key
	 */
	public static final String BILL_FORMID = "billFormId";

	/**
	 * 创建ListView时，传入参数的key
	 */
	public static final String POOL_TYPE = "pooltype";

	public static final String personId = "personid";

	@Override
	public void initialize() {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		String pageId = (String) formShowParameter.getCustomParam(PAGE_ID);
		String qFilter = (String) formShowParameter.getCustomParam(QFILTER);
		String billFormId = (String) formShowParameter.getCustomParam(BILL_FORMID);
		String pooltype = (String) formShowParameter.getCustomParam(POOL_TYPE);
		String personid = (String) formShowParameter.getCustomParam(personId);

		// With no form id the history task form is used, and with no pool type the value "2";
		// pageId, qFilter and personid are cached as given, even when null.
		if (StringUtils.isEmpty(billFormId))
			billFormId = "task_taskhistory";
		if (StringUtils.isEmpty(pooltype))
			pooltype = "2";

		this.getPageCache().put(PAGE_ID, pageId);
		this.getPageCache().put(QFILTER, qFilter);
		this.getPageCache().put(BILL_FORMID, billFormId);
		this.getPageCache().put(POOL_TYPE, pooltype);
		this.getPageCache().put(personId, personid);


	}

	@Override
	public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
		
		super.beforeClosed(beforeClosedEvent);

		String cacheId = this.getPageCache().get("cacheId"); 
		// Blank ids are skipped, and a lookup that returns null closes nothing.
		if (null!=cacheId && cacheId.trim().length()>0) {
			CachedDataSet cachedDataSet = getDataSet(cacheId);
			if (null!=cachedDataSet) {
				cachedDataSet.close();
			}
		}
	}
	
	private CachedDataSet getDataSet(String resultId) {
		return Algo.getCacheDataSet(resultId);
	}

}
