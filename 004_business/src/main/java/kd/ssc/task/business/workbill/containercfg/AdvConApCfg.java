/*
 * Holds the layout settings for an advanced panel that carries an entry: a summary panel, a
 * toolbar with add-row and delete-row buttons, a child panel and the entry itself. The constructor
 * sets default display names and requests six string IDs from DB.genStringIds, one per control.
 * setKey then derives every child key, both entry operation keys and the entry table name from the
 * panel key, and setName copies the panel name onto the entry. Until setKey is called all keys are
 * null, and a later setKey overwrites them, including operation keys set by hand.
 */
package kd.ssc.task.business.workbill.containercfg;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;

/**
 * <pre>
 * 高级面板：可增加单据体配置
 * 存放和单据体相关的配置信息
 * </pre>
 *
 */
public class AdvConApCfg extends ContainerApCfg {

	/**
	 * 摘要容器ID
	 */
	private String summaryPanelId;
	/**
	 * 摘要容器标识
	 */
	private String summaryPanelKey;
	/**
	 * 摘要容器名称
	 */
	private LocaleString summaryPanelName;

	/**
	 * 工具栏ID
	 */
	private String toolBarId;
	/**
	 * 工具栏标识
	 */
	private String toolBarKey;
	/**
	 * 工具栏名称
	 */
	private LocaleString toolBarName;

	/**
	 * 增行按钮ID
	 */
	private String tbNewId;
	/**
	 * 增行按钮标识
	 */
	private String tbNewKey;
	/**
	 * 增行按钮名称
	 */
	private LocaleString tbNewName;

	/**
	 * 删行按钮ID
	 */
	private String tbDelId;
	/**
	 * 删行按钮标识
	 */
	private String tbDelKey;
	/**
	 * 删行按钮名称
	 */
	private LocaleString tbDelName;

	/**
	 * 子容器ID
	 */
	private String childPanelId;
	/**
	 * 子容器标识
	 */
	private String childPanelKey;
	/**
	 * 子容器名称
	 */
	private LocaleString childPanelName;

	/**
	 * 单据体ID
	 */
	private String entryId;
	/**
	 * 单据体标识
	 */
	private String entryKey;
	/**
	 * 单据体名称
	 */
	private LocaleString entryName;

	/**
	 * 单据体-新增行 操作标识
	 */
	private String addEntryOpKey;
	/**
	 * 单据体-删除行 操作标识
	 */
	private String delEntryOpKey;


	/**
	 * 单据体数据库表名：t_ + 单据体标识
	 */
	private String entryTableName;

	/**
	 * 构造函数
	 */
	public AdvConApCfg() {
		// Default display names are fixed Chinese texts; only entryName is replaced automatically,
		// by setName.
		this.summaryPanelName = new LocaleString("高级面板摘要容器");
		this.toolBarName = new LocaleString("高级面板工具栏");
		this.tbNewName = new LocaleString("增行");
		this.tbDelName = new LocaleString("删行");
		this.childPanelName = new LocaleString("高级面板子容器");
		this.entryName = new LocaleString("单据体");

		// IDs are drawn once per instance at construction, so each new configuration requests its
		// own six IDs before any key exists.
		initialize();
	}

	/**
	 * 生成各子控件的ID
	 */
	private void initialize() {
		// The array order is fixed: 0 summary panel, 1 toolbar, 2 add-row button, 3 delete-row
		// button, 4 child panel, 5 entry. Changing the count or order hands IDs to the wrong
		// controls.
		String[] Ids = DB.genStringIds("", 6);
		summaryPanelId = Ids[0];
		toolBarId = Ids[1];
		tbNewId = Ids[2];
		tbDelId = Ids[3];
		childPanelId = Ids[4];
		entryId = Ids[5];
	}

	@Override
	public void setKey(String key) {
		super.setKey(key);
		// Reads back getKey() rather than the argument, so the suffixes are built on whatever the
		// superclass stored. Example: key "adv1" gives "adv1_sumy", "adv1_tb", "adv1_tb_n",
		// "adv1_tb_d", "adv1_chid" and "adv1_e".
		String advConApkey = this.getKey();
		summaryPanelKey = advConApkey + "_sumy";
		toolBarKey = advConApkey + "_tb";
		tbNewKey = advConApkey + "_tb_n";
		tbDelKey = advConApkey + "_tb_d";
		childPanelKey = advConApkey + "_chid";
		entryKey = advConApkey + "_e";
		// The operation keys and table name build on entryKey, not the panel key: "adv1" yields
		// "adv1_e_add", "adv1_e_del" and table "t_adv1_e". Values set earlier through
		// setAddEntryOpKey or setDelEntryOpKey are overwritten here.
		addEntryOpKey = entryKey + "_add";
		delEntryOpKey = entryKey + "_del";
		entryTableName = "t_" + entryKey;
	}

	@Override
	public void setName(LocaleString name) {
		super.setName(name);
		// The entry takes the value getName() returns, so renaming the panel renames the entry;
		// call setEntryName afterwards to give the entry a different name.
		this.entryName = this.getName();
	}

	/**
	 * get/set
	 */
	public String getSummaryPanelId() {
		return summaryPanelId;
	}

	public String getSummaryPanelKey() {
		return summaryPanelKey;
	}

	public LocaleString getSummaryPanelName() {
		return summaryPanelName;
	}

	public void setSummaryPanelName(LocaleString summaryPanelName) {
		this.summaryPanelName = summaryPanelName;
	}

	public String getToolBarId() {
		return toolBarId;
	}

	public String getToolBarKey() {
		return toolBarKey;
	}

	public LocaleString getToolBarName() {
		return toolBarName;
	}

	public void setToolBarName(LocaleString toolBarName) {
		this.toolBarName = toolBarName;
	}

	public String getTbNewId() {
		return tbNewId;
	}

	public String getTbNewKey() {
		return tbNewKey;
	}

	public LocaleString getTbNewName() {
		return tbNewName;
	}

	public void setTbNewName(LocaleString tbNewName) {
		this.tbNewName = tbNewName;
	}

	public String getTbDelId() {
		return tbDelId;
	}

	public String getTbDelKey() {
		return tbDelKey;
	}

	public LocaleString getTbDelName() {
		return tbDelName;
	}

	public void setTbDelName(LocaleString tbDelName) {
		this.tbDelName = tbDelName;
	}

	public String getChildPanelId() {
		return childPanelId;
	}

	public String getChildPanelKey() {
		return childPanelKey;
	}

	public LocaleString getChildPanelName() {
		return childPanelName;
	}

	public void setChildPanelName(LocaleString childPanelName) {
		this.childPanelName = childPanelName;
	}

	public String getEntryId() {
		return entryId;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public LocaleString getEntryName() {
		return entryName;
	}

	public void setEntryName(LocaleString entryName) {
		this.entryName = entryName;
	}

	public String getEntryTableName() {
		return entryTableName;
	}

	public String getAddEntryOpKey() {
		return addEntryOpKey;
	}

	public void setAddEntryOpKey(String addEntryOpKey) {
		this.addEntryOpKey = addEntryOpKey;
	}

	public String getDelEntryOpKey() {
		return delEntryOpKey;
	}

	public void setDelEntryOpKey(String delEntryOpKey) {
		this.delEntryOpKey = delEntryOpKey;
	}
}
