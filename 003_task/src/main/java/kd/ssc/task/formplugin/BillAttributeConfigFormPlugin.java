/*
 * Builds a settings form for one bill's controls. On new data it reads the runtime form metadata
 * of the bill named by the entityNumber custom parameter, sorts its visible controls into field,
 * button and label/image groups, and fills one entry grid per group. Earlier choices passed in the
 * jsonvalue custom parameter are matched by control number to preset each row's flags, and each
 * group's tab page is shown only when that group has rows. On btn_submit the rows are read back,
 * filtered per grid, and returned to the parent view as a JSON list plus a readable summary before
 * the view closes.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.util.StringUtils;

/**
 * 单据属性配置界面，包括控制单据隐藏字段的设置。
 */
public class BillAttributeConfigFormPlugin extends AbstractFormPlugin {
	
	private static final Log log = LogFactory.getLog(BillAttributeConfigFormPlugin.class);
	
	/**
	 * Joins an entry's key and its localized name in the strings built by getEntryIdName; callers
	 * split on it to take the key at index 0 and the name at index 1.
	 */
	private String splitChar = "_and_";
	
	/**
	 * Tab page and entry grid keys for the field group; the entry key also selects which columns
	 * setBillInfo and getSubmitData read and write.
	 */
	private final String TABPAGE_FIELD = "tabpage_field";
	private final String SETTINGENTITY = "settingentity";
	
	/**
	 * Tab page and entry grid keys for the toolbar button group.
	 */
	private final String TABPAGE_BTN = "tabpage_btn";
	private final String SETTINGENTITY_BTN = "settingentity_btn";
	
	/**
	 * Tab page and entry grid keys for the label and image group.
	 */
	private final String TABPAGE_LI="tabpage_li";
	private final String SETTINGENTITY_LI="settingentity_li";
	

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The cast requires btn_submit to be a Button on this form; its clicks reach click, which
		// calls submitData.
		Button control = (Button) getControl("btn_submit");
		control.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParam = getView().getFormShowParameter();
		String entityNumber = (String)showParam.getCustomParam("entityNumber");
		// Without an entity number no metadata can be read, so no rows are created and the tab
		// pages keep their default visibility.
		if(StringUtils.isEmpty(entityNumber)) {
			log.error("showParam.getCustomParam(\"entityNumber\"):"+entityNumber);
			return;
		}
		initEntryEntity(entityNumber);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control)evt.getSource();
		String key = ctrl.getKey();
		// Only btn_submit is registered in this plugin, so other keys do nothing here.
		if("btn_submit".equals(key)) {
			submitData();
		}
	}
	
	/**
	 * 初始化字段分录中的数据。
	 * @param entityNumber 目标单据的编码
	 */
	private void initEntryEntity(String entityNumber) {
		// Fills the three maps from metadata first, then loads earlier selections keyed by control
		// number, then writes one grid per map; each setBillInfo call also hides its tab page when
		// its map is empty.
		IDataModel model = getModel();

		// 表单控件信息。
		Map<String,Object> fieldInfoMap = new HashMap<String,Object>(16);
		/* Map<String,Object>的形式为：
		 *       Key            value 
		 * [控件（Key）标识,控件名称] 字段相关的设置
		 */
		
		// 按钮的相关信息。
		Map<String,Object> btnInfoMap = new HashMap<String, Object>(16);
		/* Map<String,Object>的形式为：
		 *       Key            value 
		 * [控件（Key）标识,Map[控件名称,控件类型]] 按钮的相关设置
		 */
		
		// Label、Image等控件信息。LabelAp,ImageAp
		Map<String,Object> labelInfoMap = new HashMap<String,Object>(16);
		/* Map<String,Object>的形式为：
		 *       Key            value 
		 * [控件（Key）标识,控件名称] 字段相关的设置
		 */
		
		fetchBillAttritubeInfo(entityNumber,fieldInfoMap,btnInfoMap,labelInfoMap);
		// 获取已经选中的期望数据。
		Map<String,Object> billInfoSelected = setBillInfoSelected();
		
		// 设置表单字段信息。
		setBillInfo(fieldInfoMap, billInfoSelected, model,SETTINGENTITY, TABPAGE_FIELD);
		// 设置表单按钮信息。
		setBillInfo(btnInfoMap, billInfoSelected, model,SETTINGENTITY_BTN, TABPAGE_BTN);
		// 设置表单Label控件信息。
		setBillInfo(labelInfoMap, billInfoSelected, model,SETTINGENTITY_LI, TABPAGE_LI);
	}

	/**
	 * 从元数据中获取信息。
	 * @param entityNumber 单据编码
	 * @param fieldInfoMap Map[控件(Key)标识,控件名称]
	 * @param btnInfoMap Map[控件(Key)标识,Map<Key1|Value1>]，控件标识对应的按钮信息[控件名称,按钮类型]
	 * @param labelInfoMap Map[控件(Key)标识,控件名称]， Label、Image之类的控件信息
	 */
	private void fetchBillAttritubeInfo(String entityNumber,Map<String,Object> fieldInfoMap,Map<String,Object> btnInfoMap,Map<String,Object> labelInfoMap) {
		/*
		 * 根据parentId分组，多个分录嵌套时，取最内层分录为有效名称，
		 * 处理结果在entryIdNameMap中为 parentId分组 和 该组id确定的一个名称name的映射
		 */
		// 分组处理id 名称映射
		Map<String,String> entryIdNameMap = new HashMap<String,String>();
        //先加载元数据，取名称用
       	String metaDataId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
		// The metadata id is looked up by bill number; if the form metadata can't be read, the
		// maps stay empty and the caller's setBillInfo calls then hide all three tab pages.
		FormMetadata formMetaData = (FormMetadata) MetadataDao.readRuntimeMeta(metaDataId, MetaCategory.Form);
		if(formMetaData==null) {
			log.error("获取设计时元数据异常("+entityNumber+")");
			return ;
		}
 		// Each control item is visited once; hidden ones are skipped, and the rest are sorted into
 		// a map by their class.
 		List<ControlAp<?>> items = formMetaData.getItems();
 		for (ControlAp<?> ctrlAp : items){
			// 初始化中间变量（在for循环中第一时间清零）
			String ctrlApNumber = null;
			// Reset on every pass so no key or name carries over from the previous control.
			String ctrlApName = null;
			
			//隐藏的跳过不处理
			if (ctrlAp.isHidden()){
				continue;
			}
 			
			//目标控件实体的id，多个id组成字段组
			StringBuilder entryIds = new StringBuilder();
			// Entry and card-entry fields are keyed entryKey.fieldKey and named
			// entryName.fieldName, using the nearest enclosing entry, card entry or advanced
			// container found by getEntryIdName; a null result drops the field. Example: field
			// amount named Amount in entry entryentity named Details gives entryentity.amount and
			// Details.Amount.
			if(ctrlAp instanceof EntryFieldAp || ctrlAp instanceof CardEntryFieldAp) {
				String entryIdName = this.getEntryIdName(entryIdNameMap, ctrlAp.getParentId(), entryIds, formMetaData);
				if (entryIdName == null) continue;
				
				// 取出split字符前面的key
				ctrlApNumber = entryIdName.split(this.splitChar)[0] + "." + ctrlAp.getKey();
				//取出split字符后面的name，中间以.号分隔
				if (entryIdName.split(this.splitChar).length>1)
				{
					// The name part is missing only when the container's localized name is empty,
					// because split drops trailing empty strings; the field's own name is then
					// used alone.
					ctrlApName = entryIdName.split(this.splitChar)[1] + "." + ctrlAp.getName().getLocaleValue();
				}
				else
				{
					ctrlApName = ctrlAp.getName().getLocaleValue();
				}
				//加入表单属性分录
				fieldInfoMap.put(ctrlApNumber, ctrlApName);
				
			}else{
				
				// Controls sitting under any hidden ancestor are skipped as well, not only
				// controls that are hidden themselves.
				if(isHiddenForParentContainer(ctrlAp,formMetaData)) {
					continue;
				}
				
				// （1）按钮先展开，再处理；
				// （2）控件按钮的Key存储规则：控件的key取工具条Key和控件Key组合，控件的名称显示为工具条名称加控件名称(与分录中的实体字段名称一致)
				Class<?> clazz = ctrlAp.getClass();
				// Exact class match, so subclasses of these toolbar item types are not handled
				// here. An item is keyed toolbarKey.itemKey and named toolbarName.itemName, stored
				// with its operation key and simple class name; its dropdown items are added the
				// same way by parseDropdownItems.
				if(BarItemAp.class.equals(clazz) || MBarItemAp.class.equals(clazz) || AdvConBarItemAp.class.equals(clazz)) {
					Map<String,String> info = new HashMap<>(3);
					// BarItem\ToolBar相加
					ControlAp<?> toolBar = (ControlAp<?>)formMetaData.getItem(ctrlAp.getParentId());
					ctrlApNumber = toolBar.getKey() + "." + ctrlAp.getKey();
					ctrlApName = toolBar.getName().getLocaleValue() + "." + ctrlAp.getName().getLocaleValue();
					ButtonAp btn = (ButtonAp) ctrlAp;
					//下拉项
					List<DropdownItem> dropdownItems = btn.getDropdownItems();
					if(dropdownItems != null && dropdownItems.size() > 0){
						parseDropdownItems(clazz,toolBar,dropdownItems,btnInfoMap);
					}
					info.put("ctrlapname", ctrlApName);
					info.put("opkey", btn.getOperationKey());
					// 记录按钮类型
					info.put("ctrlaptype", clazz.getSimpleName());
					btnInfoMap.put(ctrlApNumber, info);
					
					// For mobile and advanced-container items the parent toolbar itself also gets
					// a row under its own key, typed by the toolbar's class; a toolbar holding
					// several items is put again under the same key, so the map keeps one entry
					// for it.
					if (!BarItemAp.class.equals(clazz))
					{
						info = new HashMap<>(3);
						info.put("ctrlapname", toolBar.getName().getLocaleValue());
						info.put("ctrlaptype", toolBar.getClass().getSimpleName());
						btnInfoMap.put(toolBar.getKey(), info);
					}
					continue;
				}
				
				// 具体执行控件属性过滤，只根据控件的类型来配置，如Button、Label、FieldAp等。
				if(ctrlAp.getClass().equals(FieldAp.class) || ctrlAp.getClass().equals(AttachmentPanelAp.class)) {
					
					//其他控件，直接取key
					ctrlApNumber = ctrlAp.getKey();
					ctrlAp.getVisible();
					ctrlApName = ctrlAp.getName().getLocaleValue();
					fieldInfoMap.put(ctrlApNumber, ctrlApName);
				} else if (ctrlAp instanceof ButtonAp) {
					// Skips LabelAp and ImageAp controls that are not clickable; a plain ButtonAp
					// and other ButtonAp subclasses go on.
					if (!(ctrlAp.getClass().equals(ButtonAp.class) ||
							(!(ctrlAp instanceof LabelAp) || ((LabelAp)ctrlAp).isClickable())
									&& (!(ctrlAp instanceof ImageAp) || ((ImageAp)ctrlAp).isClickable())))
						continue;
					// Buttons inside an entry or container are prefixed with its key and name as
					// entry fields are; unlike fields, a null result keeps the control with its
					// plain key and name.
					String entryIdName = this.getEntryIdName(entryIdNameMap, ctrlAp.getParentId(), entryIds, formMetaData);
					if (entryIdName != null) {
						ctrlApNumber = entryIdName.split(this.splitChar)[0] + "." + ctrlAp.getKey();
						if (entryIdName.split(this.splitChar).length > 1) {
							ctrlApName = entryIdName.split(this.splitChar)[1] + "." + ctrlAp.getName().getLocaleValue();
						} else {
							ctrlApName = ctrlAp.getName().getLocaleValue();
						}
					} else {
						ctrlApNumber = ctrlAp.getKey();
						ctrlApName = ctrlAp.getName().getLocaleValue();
					}
					// Labels and images go to the label map only when their visible setting
					// mentions view or edit; every other control from this branch, including
					// buttons, goes to the field map.
					if (ctrlAp instanceof LabelAp || ctrlAp instanceof ImageAp) {
						String crtlApVisible = ctrlAp.getVisible();
						if (StringUtils.isNotEmpty(crtlApVisible) && (crtlApVisible.contains("view")
								|| crtlApVisible.contains("edit"))) {
							labelInfoMap.put(ctrlApNumber, ctrlApName);
						}
					} else {
						fieldInfoMap.put(ctrlApNumber, ctrlApName);
					}
				}
			}
		}
 	}
	
	// 递归向上查找实体
	private String getEntryIdName(Map<String, String> entryIdNameMap, String entryId, StringBuilder entryIds, FormMetadata formMetadata)
	{
		// Walks up parent ids until it meets an exact EntryAp, a CardEntryAp or an AdvConAp and
		// returns key + splitChar + name, or null. Each id passed is appended to entryIds, and the
		// joined path, such as p1,p2, with a trailing comma, is cached in entryIdNameMap with the
		// result, so a later lookup of any id on that path returns at once.
		String entryIdName = null;
		
		// 查找分组
		for (Map.Entry<String, String> entry : entryIdNameMap.entrySet())
		{
			// Cache keys are comma-joined id lists; a hit on any member reuses the stored result,
			// which may be null.
			List<String> tempEntryIds = Arrays.asList(entry.getKey().split(","));
			if (tempEntryIds.contains(entryId))
			{
				entryIdName = entry.getValue();
				return entryIdName;
			}
		}

		// 记录 id 用来分组
		entryIds.append(entryId).append(',');
		
		// 递归查找
		ControlAp ctrlAp = (ControlAp)formMetadata.getItem(entryId);
		// A missing or hidden ancestor ends the walk with null, cached for the whole path.
		if (ctrlAp == null || ctrlAp.isHidden())
		{
			entryIdNameMap.put(entryIds.toString(), entryIdName);
			return entryIdName;
		}
		
		// 类型判断
		if (ctrlAp.getClass().equals(EntryAp.class) || ctrlAp instanceof CardEntryAp || ctrlAp instanceof AdvConAp)
		{
			entryIdName = ctrlAp.getKey() + splitChar + ctrlAp.getName().getLocaleValue();
			// 越级隐藏
			if( isHiddenForParentContainer(ctrlAp,formMetadata) ) {
				entryIdName = null;
			}
			entryIdNameMap.put(entryIds.toString(), entryIdName);
		}
		else
		{
			// Any other control type is passed through to its parent; entryIds keeps growing in
			// the same builder, so the cached key covers every id walked.
			entryIdName = getEntryIdName(entryIdNameMap, ctrlAp.getParentId(), entryIds, formMetadata);
		}
		
		return entryIdName;
	}
	
	/**
	 * True when the control or any ancestor reached through parent ids is hidden; a null control,
	 * as at the top of the chain, ends the walk with false.
	 */
	private boolean isHiddenForParentContainer(ControlAp controlAp,FormMetadata formMetadata) {
		 if(controlAp == null){
             return false;
         }
         if(controlAp.isHidden()){
             return true;
         }
         return isHiddenForParentContainer(formMetadata.getItem(controlAp.getParentId()),formMetadata);
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> setBillInfoSelected() {

		// Parses the jsonvalue custom parameter, the list this form returned on an earlier submit,
		// into a map keyed by each entry's ctrlapnumber; a missing or empty parameter gives an
		// empty map. Each entry must carry ctrlapnumber.
		Map<String, Object> billInfoSelected = new HashMap<String, Object>();
		Object jsonValue = getView().getFormShowParameter().getCustomParam("jsonvalue");
		if(jsonValue == null) {
			return billInfoSelected;
		}else {
			String jsonString = jsonValue.toString();
			if(StringUtils.isNotEmpty(jsonString)) {
				List<Map<String, Object>> selectedValue 
					= SerializationUtils.fromJsonStringToList(jsonString, Map.class);
				// 当前期望已经选择了的数据。
				for(Map<String, Object> ctrlApInfo : selectedValue) {
					billInfoSelected.put(ctrlApInfo.get("ctrlapnumber").toString(), ctrlApInfo);
				}
			}
		}
		return billInfoSelected;
	}
	
	/**
	 * @param billInfoMap
	 * @param billInfoSelected 已经选择过的单据字段、QuickField字段。
	 * @param model
	 * @param entityName
	 * @param tabPageName
	 */
	@SuppressWarnings("unchecked")
	private void setBillInfo(Map<String,Object> billInfoMap,Map<String,Object> billInfoSelected,
			IDataModel model,String entityName,String tabPageName) {
		boolean isVisible = false;
		// The tab page stays visible only when the map has entries; a null or empty map hides it.
		if(billInfoMap != null && billInfoMap.size()>0) {
			isVisible = true;
			// 遍历设置数据。
			Map<String,Object> entityInfo = null;
			// 数据的行。
			int i=0;
			for(Map.Entry<String,Object> ctrlApInfoEntry : billInfoMap.entrySet()) {
				String ctrlApNumber = ctrlApInfoEntry.getKey();
				boolean isHide = false;
				boolean isModify = false;
				if(ctrlApNumber == null) {
					continue;
				}
				// Defaults: field rows start shown and not modifiable, button and label rows start
				// hidden; a saved selection for the same control number replaces both flags.
				model.createNewEntryRow(entityName);
				if(SETTINGENTITY.equals(entityName)) {
					isHide = false;
					isModify = false;
				}else if(SETTINGENTITY_BTN.equals(entityName)) {
					isHide = true;
				}else if(SETTINGENTITY_LI.equals(entityName)) {
					isHide = true;
				}
				entityInfo = (Map<String, Object>) billInfoSelected.get(ctrlApNumber);
				if(entityInfo != null) {
					// Saved entries must hold Boolean hide and modify values; getSubmitData always
					// writes both.
					isHide = (Boolean) entityInfo.get("hide");
					isModify = (Boolean) entityInfo.get("modify");
				}
				String ctrlApNam = null;
				if(SETTINGENTITY.equals(entityName)) {
					ctrlApNam = (String)ctrlApInfoEntry.getValue();
					model.setValue("fieldnumber", ctrlApNumber,i);
					model.setValue("fieldname", ctrlApNam, i);
					model.setValue("hide", isHide, i);
					model.setValue("modify", isModify, i);
				}
				if(SETTINGENTITY_BTN.equals(entityName)) {
					// Button map values are the info maps built in fetchBillAttritubeInfo, which
					// supply the name, operation key and class name.
					Map<String,String> info = (Map<String,String>)ctrlApInfoEntry.getValue();
					ctrlApNam = info.get("ctrlapname");
					model.setValue("btnnumber",ctrlApNumber,i);
					model.setValue("btnname", ctrlApNam, i);
					model.setValue("btnhide", isHide, i);
					
					// 设置按钮类型信息。
					model.setValue("opkey", info.get("opkey"), i);
					model.setValue("ctrlaptype", info.get("ctrlaptype"), i);
				}
				if(SETTINGENTITY_LI.equals(entityName)) {
					ctrlApNam = (String)ctrlApInfoEntry.getValue();
					model.setValue("linumber",ctrlApNumber,i);
					model.setValue("liname", ctrlApNam, i);
					// The label grid shows visibility, the inverse of hide, so a label without a
					// saved entry starts unchecked while one saved earlier, which was saved only
					// when visible, starts checked.
					model.setValue("livisible", !isHide, i);
				}
				i++;
			}
		}
		// 如果报错，需要注意Tabpage是否设置。
		getView().setVisible(isVisible, new String[]{tabPageName});
	}
	
	private void submitData() {
		
		// Collects rows from the field, button and label grids in that order, then returns
		// jsonvalue, the JSON list that setBillInfoSelected reads on the next open, and showvalue,
		// the readable summary.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		getSubmitData(list,SETTINGENTITY);
		getSubmitData(list,SETTINGENTITY_BTN);
		getSubmitData(list,SETTINGENTITY_LI);
		
		// 返回列表数据。
		Map<String, String> param = new HashMap<String, String>();
		param.put("jsonvalue", SerializationUtils.toJsonString(list));
		param.put("showvalue", convertToAlias(list));
		getView().returnDataToParent(param);
		getView().close();
	}
	
	/**
	 * 
	 * @param list
	 * @param entityName 实体名。
	 */
	private void getSubmitData(List<Map<String,Object>> list,String entityName) {
		
		// Reads every row of the given grid into a map with hide, modify, ctrlapname,
		// ctrlapnumber, ctrlaptype and, for buttons, opkey. Field rows are kept only when hidden
		// or modifiable, label rows only when visible, and every button row is kept whether hidden
		// or not.
		int rowCount = getModel().getEntryRowCount(entityName);
		for(int i=0;i<rowCount;i++) {
			// 启用、名称等。控件结构
			Object ctrlApName = null;
			Object ctrlApNumber = null;
			Boolean hide = false;
			Boolean modify = false;
			
			// 按钮特有信息
			String opKey = null;
			
			// 控件类型
			String ctrlApType = "";
			if(SETTINGENTITY.equals(entityName)) {
				hide = false;
				modify = false;
			}else if(SETTINGENTITY_BTN.equals(entityName)) {
				hide = true;
			}else if(SETTINGENTITY_LI.equals(entityName)) {
				hide = true;
			}
			DynamicObject entryRow = getModel().getEntryRowEntity(entityName, i);
			
			if(SETTINGENTITY.equals(entityName)) {
				ctrlApName = entryRow.get("fieldname");
				ctrlApNumber = entryRow.get("fieldnumber");
				// The casts require the check columns to hold Boolean values.
				hide = (Boolean)entryRow.get("hide");
				modify = (Boolean)entryRow.get("modify");
				
				// Fixed type tags mark field and label rows; button rows carry the class name
				// taken from the metadata.
				ctrlApType = "field";
			}
			if(SETTINGENTITY_BTN.equals(entityName)) {
				ctrlApName = entryRow.get("btnname");
				ctrlApNumber = entryRow.get("btnnumber");
				hide = (Boolean)entryRow.get("btnhide");
				
				// 控件的类型，按钮的类型。
				ctrlApType = entryRow.getString("ctrlaptype");
				opKey = entryRow.getString("opkey");
			}
			if(SETTINGENTITY_LI.equals(entityName)) {
				ctrlApName = entryRow.get("liname");
				ctrlApNumber = entryRow.get("linumber");
				// Stored hide is the inverse of the livisible check.
				hide = !(Boolean)entryRow.get("livisible");
				
				// Label、Image控件的类型。
				ctrlApType = "labelorimage";
			}
			// 根据实体条件不同过滤。
			boolean fieldSaveCondition = SETTINGENTITY.equals(entityName) && (modify || hide);
			boolean btnSaveCondition = SETTINGENTITY_BTN.equals(entityName);
			boolean labelSaveCondition = SETTINGENTITY_LI.equals(entityName)  && !hide;
			
			Map<String,Object> resultMap = new HashMap<>();
			if(fieldSaveCondition || btnSaveCondition || labelSaveCondition) {
				resultMap.put("hide", hide);
				resultMap.put("modify",modify);
				resultMap.put("ctrlapname", ctrlApName);
				resultMap.put("ctrlapnumber", ctrlApNumber);
				// 添加控件类型。
				resultMap.put("ctrlaptype", ctrlApType);
				// opkey is added only for button rows with a non-empty operation key.
				if(StringUtils.isNotEmpty(opKey)) {
					resultMap.put("opkey",opKey);
				}
				list.add(resultMap);
			}
		}
	}
	
	/**
	 * 根据属性数据生成显示文本。
	 * @param list
	 */
	private String convertToAlias(List<Map<String,Object>> list) {
		// Builds name:shown or name:hidden per entry in localized text, adds a comma and the
		// localized modifiable text when modify is true, and ends each with a semicolon. Hidden
		// toolbar-type entries are left out. Example: a visible label Title and a hidden,
		// modifiable field Amount give Title:shown;Amount:hidden,modifiable;.
		StringBuilder alias = new StringBuilder();
		// 不显示的类型。 toolbar
		List<String> ctrlApTypes = Arrays.asList("ToolbarAp","AdvConToolbarAp","BarItemAp","MBarItemAp","AdvConBarItemAp");
		for(Map<String,Object> map : list) {
			String ctrlApType = (String)map.get("ctrlaptype");
			// Entries built by getSubmitData always carry Boolean hide and modify, so these casts
			// hold for that list.
			boolean hide = (Boolean)map.get("hide");
			if(hide && ctrlApTypes.contains(ctrlApType)) {
				continue;
			}
			alias.append(map.get("ctrlapname")).append(':');
			if(hide) {
				alias.append(ResManager.loadKDString("隐藏", "BillAttributeConfigFormPlugin_0", "ssc-task-formplugin", new Object[0]));
			}else {
				alias.append(ResManager.loadKDString("显示", "BillAttributeConfigFormPlugin_1", "ssc-task-formplugin", new Object[0]));
			}
			if((Boolean)map.get("modify")) {
				alias.append(',');
				alias.append(ResManager.loadKDString("可修改", "BillAttributeConfigFormPlugin_2", "ssc-task-formplugin", new Object[0]));
			}
			alias.append(';');
		}
		return alias.toString();
	}
	
	/**
	 * 解析下拉列表
	 * @param clazz
	 * @param toolBar
	 * @param dropdownItems
	 * @param btnInfoMap
	 */
	private void parseDropdownItems(Class<?> clazz,ControlAp<?> toolBar,List<DropdownItem> dropdownItems,
			Map<String,Object> btnInfoMap) {
		// Each dropdown item becomes a button row keyed toolbarKey.itemKey and named
		// toolbarName.itemTitle, typed with the owning item's class; a later row with the same key
		// replaces an earlier one.
		for (DropdownItem item : dropdownItems) {
			Map<String,String> info = new HashMap<>(3);
			String ctrlApNumber = toolBar.getKey() + "." + item.getKey();
			String ctrlApName = toolBar.getName().getLocaleValue() + "." + item.getTitle().getLocaleValue();
			info.put("ctrlapname", ctrlApName);
			info.put("opkey", item.getOperationKey());
			info.put("ctrlaptype", clazz.getSimpleName());
			btnInfoMap.put(ctrlApNumber, info);
		}
	}
}
