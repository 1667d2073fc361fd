/*
 * Carries the inputs for one task distribution step, a query filter and an array of task objects,
 * which can be replaced after construction and copied with clone.
 */
package kd.ssc.task.dto.distask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * @说明: 分配任务参数类
 */
public class DisTaskArgsDTO implements Cloneable {

	private static final Log log = LogFactory.getLog(DisTaskArgsDTO.class);
	// 任务集合动态对象Bean
	private DynamicObject[] unDisTaskcol = null;
	// 过滤条件对象Bean
	private QFilter filter = null;

	public DisTaskArgsDTO(QFilter filter, DynamicObject[] unDisTaskcol) {
		this.filter = filter;
		this.unDisTaskcol = unDisTaskcol;
	}

	public DynamicObject[] getUnDisTaskcol() {
		return unDisTaskcol;
	}

	public void setUnDisTaskcol(DynamicObject[] unDisTaskcol) {
		this.unDisTaskcol = unDisTaskcol;
	}


	public QFilter getFilter() {
		return filter;
	}


	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	/**
	 * Shallow copy from Object.clone: the copy shares the same QFilter and the same array as this
	 * instance. It returns null only if cloning throws, which the Cloneable marker on this class
	 * prevents.
	 */
	@Override
	public Object clone() {
		DisTaskArgsDTO o = null;
		try {
			o = (DisTaskArgsDTO) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error(DisTaskArgsDTO.class + ".clone(): ", e);
		}
		return o;
	}

}
