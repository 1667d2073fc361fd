/*
 * Supplies column metadata and rows to a Qing analysis view over task records, reading its
 * settings from the page cache of the view named by the Qing page id. getMeta and getData both
 * store billFormId and pooltype in instance fields before createColumnItems reads them, so the
 * column list, selected fields and row layout share one definition. getData deserializes the saved
 * filter, runs the query once, caches the result set and records its cache id, then serves each
 * later page from that cache. Date columns become epoch milliseconds and state codes become
 * display names.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.Expirestate;
import kd.ssc.task.common.ImageOkEnum;

/**
 * QingDataProvider 数据提供实现
 *
 */
public class TaskAdministrateQingPlugin extends AbstractFormPlugin implements IQingDataProvider
{

	/** 日志记录 **/

	private static Log log = LogFactory.getLog(TaskAdministrateQingPlugin.class);

	/**
	 * Same key that TaskAdministrateQingListPlugin reads in beforeClosed to close the cached data
	 * set.
	 */
	public static final String CACHE_ID = "cacheId";

	/**
	 * Set from the page cache by getMeta and getData and read by createColumnItems, where it
	 * decides which extra columns exist.
	 */
	private String billFormId;

	private String pooltype;

	@Override
	public void initialize()
	{
		super.initialize();
	}

	/**
	 * 每次查询部分数据时，调用此方法
	 *
	 * @param qingPageId
	 *                -- 字符串形式的pageId
	 * @param start
	 *                -- 开始位置（下标从1开始）
	 * @param limit
	 *                -- 每次读取条数
	 * @return
	 */
	@Override
	public QingData getData(String qingPageId, int start, int limit)
	{

		// Ten is only the starting capacity; every row of the requested page is added.
		List<Object[]> rows = new ArrayList<Object[]>(10);

		// The Qing page id locates the view whose cache holds the launch parameters, not this
		// plugin's own page cache.
		IFormView view = SessionManager.getCurrent().getView(qingPageId);

		IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);

		String qFilterStr = pageCache.get("qFilter");

		billFormId = pageCache.get("billFormId");

		pooltype = pageCache.get("pooltype");

		// Built after billFormId and pooltype are set, because the index map must follow the same
		// column list as the rows.
		Map<String, Integer> dataIndexMap = createDataIndexMap();
		
		// Without a saved filter or a form id no query is possible, so the method logs and returns
		// null instead of QingData.
		if (StringUtils.isEmpty(qFilterStr)){
			
			log.error("method:getData(),String qFilterStr = pageCache.get(\"qFilter\"); qFilterStr is null,");
			
			return null;
			
		}
		
		if (StringUtils.isEmpty(billFormId)){
			
			log.error("method:getData(),String billFormId = pageCache.get(\"billFormId\"); billFormId is null,");
			
			return null;
			
		}
		

		// For task_taskhistory this is the ten common keys plus expirestate, receivetime and
		// completetime, joined by commas.
		String selectField = getSelectField(); // 获取指定查询的字段

		QFilter qFilter = QFilter.fromSerializedString(qFilterStr);

		List<QFilter> filterList = new ArrayList<QFilter>();
		filterList.add(qFilter);

		CachedDataSet cachedDataSet = null;

		// 判断缓存为空
		if (isEmpty(pageCache.get(CACHE_ID)))
		{
			// The query runs only when no cache id is stored; the result is cached and its id
			// saved, so later page requests read the cache even if the qFilter in the page cache
			// has since changed.
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getTaskData()", billFormId,
					selectField, filterList.toArray(new QFilter[0]), null);

			cachedDataSet = dataSet.cache(CacheHint.getDefault());

			pageCache.put(CACHE_ID, cachedDataSet.getCacheId());

		} else
		{
			cachedDataSet = getDataSet(pageCache.get(CACHE_ID));
		}


		// start is 1-based and clamped to at least 1, while getList takes a 0-based offset: start
		// 1 with limit 50 reads rows 0 to 49.
		if (start < 1)
		{
			start = 1;
		}

		List<Row> taskData = cachedDataSet.getList(start - 1, limit);

		// Values are emitted in column order, matching dataIndexMap, so position i of each row
		// belongs to the key mapped to i.
		QingMeta meta = createColumnItems();

		List<Field> columns = meta.getColumns();

		for (Row taskRow : taskData)
		{

			List<Object> rowObj = new ArrayList<Object>(columns.size());

			for (Field field : columns)
			{
				Object colObj = null;

				// Dates are sent as epoch milliseconds, or null when the row has none.
				if (QingFieldType.Date.toNumber() == field.getFieldType())
				{ // 日期类型

					colObj = taskRow.getDate(field.getKey()) == null ? null
							: taskRow.getDate(field.getKey()).getTime();


				} else if ("state".equals(field.getKey())) {
					String value = taskRow.getString(field.getKey());

					TaskStateEnum taskState = TaskStateEnum.getTaskState(value);

					// An unrecognised state code yields an empty string, not null.
					colObj = taskState == null ? "" : taskState.getName();

				} else if ("expirestate".equals(field.getKey())) {

					String value = taskRow.getString(field.getKey());

					colObj = Expirestate.getName(value);

				} else if("imageok".equals(field.getKey())) {
					String value = taskRow.getString(field.getKey());

					colObj =  ImageOkEnum.getName(value);
				}
				else
				{

					// All other columns, including the numeric resttime, pass through as read.
					colObj = taskRow.get(field.getKey());
				}

				rowObj.add(colObj);
			}

			rows.add(rowObj.toArray(new Object[0]));
		}

		QingData qingData = new QingData();

		qingData.setDataindex(dataIndexMap);

		qingData.setRows(rows);

		return qingData;

	}
	
	/**
	 * Maps each column key to its position, e.g. creator.name to 0 and subject to 2.
	 */
	private Map<String, Integer> createDataIndexMap(){
		
		QingMeta meta = createColumnItems();

		List<Field> columns = meta.getColumns();
		
		int size = columns.size();
		
		Map<String, Integer> dataIndexMap = new HashMap<String, Integer>(size);

		for (int i = 0; i < size; ++i){
			
			dataIndexMap.put(columns.get(i).getKey(), i);
			
		}
		
		return dataIndexMap;
	
	}

	@Override
	public QingMeta getMeta(String qingPageId)
	{
		// Like getData, reads the form id and pool type from the Qing view's cache before building
		// columns, so metadata and data agree for the same page.
		IFormView view = SessionManager.getCurrent().getView(qingPageId);

		IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);

		billFormId = pageCache.get("billFormId");

		pooltype = pageCache.get("pooltype");

		return createColumnItems();
	}

	private QingMeta createColumnItems()
	{

		// The ten columns below appear for every form id; only task_task and task_taskhistory add
		// more, so any other form id gets just these ten.
		QingMeta qingMeta = new QingMeta();

		// 申请人
		qingMeta.addColumn(createFieldObj("creator.name",
				ResManager.loadKDString("申请人", "TaskAdministrateQingPlugin_0", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 申请人工号
		qingMeta.addColumn(createFieldObj("creator.number",
				ResManager.loadKDString("申请人工号", "TaskAdministrateQingPlugin_14", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 主题
		qingMeta.addColumn(createFieldObj("subject",
				ResManager.loadKDString("主题", "TaskAdministrateQingPlugin_1", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 处理人
		qingMeta.addColumn(createFieldObj("personid.name",
				ResManager.loadKDString("处理人", "TaskAdministrateQingPlugin_2", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 处理人工号
		qingMeta.addColumn(createFieldObj("personid.number",
				ResManager.loadKDString("处理人工号", "TaskAdministrateQingPlugin_15", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 任务状态
		qingMeta.addColumn(createFieldObj("state",
				ResManager.loadKDString("任务状态", "TaskAdministrateQingPlugin_3", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 审批意见
		qingMeta.addColumn(createFieldObj("apprevalmessage",
				ResManager.loadKDString("审批意见", "TaskAdministrateQingPlugin_4", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 内部说明
		qingMeta.addColumn(createFieldObj("innermsg",
				ResManager.loadKDString("内部说明", "TaskAdministrateQingPlugin_5", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 批退原因
		qingMeta.addColumn(createFieldObj("unpassreasondesc",
				ResManager.loadKDString("批退原因", "TaskAdministrateQingPlugin_6", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		// 任务优先级
		qingMeta.addColumn(createFieldObj("tasklevelid.name",
				ResManager.loadKDString("任务优先级", "TaskAdministrateQingPlugin_7", "ssc-task-formplugin", new Object[0]),
				QingFieldType.String.toNumber()));

		if ("task_task".equals(billFormId))
		{

			// task_task shows receivetime only when the pool type equals the PROCESSING value,
			// giving 14 columns, otherwise 13.
			if (TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype))
			{ // 已领取
				// 接收时间
				qingMeta.addColumn(createFieldObj("receivetime",
						ResManager.loadKDString("接收时间", "TaskAdministrateQingPlugin_8", "ssc-task-formplugin",
								new Object[0]),
						QingFieldType.Date.toNumber()));
			}

			// 剩余时间（小时）
			qingMeta.addColumn(createFieldObj("resttime",
					ResManager.loadKDString("剩余时间（小时）", "TaskAdministrateQingPlugin_9", "ssc-task-formplugin",
							new Object[0]),
					QingFieldType.Number.toNumber()));

			// 超期
			qingMeta.addColumn(createFieldObj("expirestate",
					ResManager.loadKDString("超期", "TaskAdministrateQingPlugin_10", "ssc-task-formplugin", new Object[0]),
					QingFieldType.String.toNumber()));

			// 创建时间
			qingMeta.addColumn(createFieldObj("taskcreatetime",
					ResManager.loadKDString("创建时间", "TaskAdministrateQingPlugin_11", "ssc-task-formplugin",
							new Object[0]),
					QingFieldType.Date.toNumber()));

		} else if ("task_taskhistory".equals(billFormId))
		{
			// 超期
			qingMeta.addColumn(createFieldObj("expirestate",
					ResManager.loadKDString("超期", "TaskAdministrateQingPlugin_10", "ssc-task-formplugin", new Object[0]),
					QingFieldType.String.toNumber()));

			// 接收时间
			qingMeta.addColumn(createFieldObj("receivetime",
					ResManager.loadKDString("接收时间", "TaskAdministrateQingPlugin_8", "ssc-task-formplugin",
							new Object[0]),
					QingFieldType.Date.toNumber()));

			// 完成时间
			qingMeta.addColumn(createFieldObj("completetime",
					ResManager.loadKDString("完成时间", "TaskAdministrateQingPlugin_12", "ssc-task-formplugin",
							new Object[0]),
					QingFieldType.Date.toNumber()));
		}

		// Built fresh on each call; one getData request calls it three times, via
		// createDataIndexMap, getSelectField and the row loop.
		return qingMeta;
	}

	/**
	 * 创建Field数据列
	 *
	 * @param key
	 * @param name
	 * @param fieldType
	 *
	 * @return Field 设定Field的属性值
	 */
	private Field createFieldObj(String key, String name, int fieldType)
	{

		// The key serves as the query field, the row lookup key and the index-map key, so it must
		// be a property path the queried form accepts.
		Field field = new Field();

		field.setKey(key);

		field.setName(new LocaleString(name));

		field.setFieldType(fieldType);

		return field;

	}

	/**
	 * 动态获取所有需要的query字段
	 *
	 * @return
	 */
	private String getSelectField()
	{
		QingMeta meta = createColumnItems();

		List<Field> columns = meta.getColumns();

		// Keys are joined in column order, e.g. "creator.name,creator.number,subject,...", so the
		// query returns exactly the fields the rows read.
		return columns.stream().map(Field::getKey).collect(Collectors.joining(","));

	}

	private CachedDataSet getDataSet(String resultId)
	{
		return Algo.getCacheDataSet(resultId);
	}

	private boolean isEmpty(String str)
	{
		// Null and whitespace-only strings both count as empty.
		return null == str || str.trim().length() == 0;
	}


	/**
	 * Unlike getData, these accessors use this plugin's own page cache for qFilter, not the cache
	 * of the view found by a Qing page id.
	 */
	public String getFilterParameter()
	{
		return (String) this.getPageCache().get("qFilter");
	}
	public void setFilterParameter(String filterParameter)
	{
		IPageCache pageCache = this.getPageCache();
		pageCache.put("qFilter", filterParameter);
	}

}
