/*
 * Sets up a bill list to filter and show columns across entry entities. The setters supply a
 * header entity name, a map from each entry entity to its field names, three groups of filter
 * columns and the list columns. switchAction then tags each filter column and list column with the
 * entry entity that owns its field, or with the header entity if no entry owns it. It merges the
 * valid entry entities found for the filters and for the list columns, without repeats, and writes
 * them, the header entity and the first entry entity into the list's control context.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntryEntityDto;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.IListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.util.StringUtils;

public class SwitchBillListEntryEntity {

	private String entityName;

	/**
	 * Keys are entry entity names and values are the field names in each; a field listed under
	 * several keys resolves to the first key met while iterating the map.
	 */
	private Map<String, List<String>> entryFileds;

	private List<FilterColumn> fastFilterCols;

	private List<FilterColumn> commonFilterCols;

	private List<FilterColumn> schemeFilterCols;

	private List<IListColumn> listColumns;

	public void setEntityName(final String entityName) {
		this.entityName = entityName;
	}

	public void setEntryFileds(final Map<String, List<String>> entryFileds) {
		this.entryFileds = entryFileds;
	}

	public void setFilterColumns(final List<FilterColumn> fastFilterCols, final List<FilterColumn> commonFilterCols, final List<FilterColumn> schemeFilterCols) {
		this.fastFilterCols = fastFilterCols;
		this.commonFilterCols = commonFilterCols;
		this.schemeFilterCols = schemeFilterCols;
	}

	public void setListColumns(final List<IListColumn> listColumns) {
		this.listColumns = listColumns;
	}

	/**
	 * 根据进入的过滤字段或多列头字段判断使用多实体进行过滤。
	 * 
	 * */
	public void switchAction(final BillList billList) {
		// 未设置实体名称，则不需要设置其他参数。
		if (StringUtils.isEmpty(this.entityName)) {
			return;
		}

		// 收集所有的过滤字段列
		final List<FilterColumn> filterColumns = new ArrayList<FilterColumn>(32);
		// All three filter lists and listColumns must be set before this call, because addAll and
		// the loops below read them directly.
		filterColumns.addAll(this.fastFilterCols);
		filterColumns.addAll(this.commonFilterCols);
		filterColumns.addAll(this.schemeFilterCols);

		// 设置所有过滤字段的实体
		for (final FilterColumn filterColumn : filterColumns) {
			final String entryEntity = this.getEntryEntity(filterColumn.getFieldName());

			// An empty or null lookup falls back to the header entity, so every column ends up
			// with some entity.
			filterColumn.setEntryEntity(StringUtils.isNotEmpty(entryEntity) ? entryEntity : this.entityName);
		}
		// 设置所有列表列的实体
		for (final IListColumn listColumn : this.listColumns) {
			final String entryEntity = this.getEntryEntity(listColumn.getFieldName());

			listColumn.setEntityName(StringUtils.isNotEmpty(entryEntity) ? entryEntity : this.entityName);
		}

		List<EntryEntityDto> filterEntryEntityDtos = ViewCommonUtil.getValidEntryListByFilterColumn(billList.getEntityType(), filterColumns); // 计算匹配的entryEntityDto
		final List<EntryEntityDto> listEntryEntityDtos = ViewCommonUtil.getValidEntryListByListColumn(billList.getEntityType(), this.listColumns); // 计算匹配的entryEntityDto
		// 将不存在的列表字段添加到过滤字段当中。
		for (final EntryEntityDto entryEntityDto : listEntryEntityDtos) {
			// The check uses EntryEntityDto equality, so an entry already found through the
			// filters is not added a second time.
			if (filterEntryEntityDtos.contains(entryEntityDto)) {
				continue;
			}

			filterEntryEntityDtos.add(entryEntityDto);
		}

		// 将过滤字段之后EntryEntityDto对象添加到ControlContext当中。
		final ControlContext ctrlContext = billList.getContext();
		ctrlContext.setEntryEntityDtos(filterEntryEntityDtos);// 这里需要确保List<EntryEntityDto> 不能为{}，有choose语义。
		ctrlContext.setBillListEntityId(this.entityName);// 这里确保过滤之后的实体为表头实体
		ctrlContext.setEntryEntity(ViewCommonUtil.getFirstEntryEntity(billList.getEntityType(), filterEntryEntityDtos));// 这里需要确保在2个分录存在相同且唯一的字段。
	}

	/**
	 * Returns null when no map is set or when no entry lists the field; otherwise it returns the
	 * first matching key.
	 */
	private String getEntryEntity(final String FieldName) {
		if (this.entryFileds == null) {
			return null;
		}

		for (final Map.Entry<String, List<String>> entry : this.entryFileds.entrySet()) {
			if (entry.getValue().contains(FieldName)) {
				return entry.getKey();
			}
		}

		return null;
	}

}
