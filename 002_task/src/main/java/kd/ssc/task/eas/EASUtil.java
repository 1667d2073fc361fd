/*
 * Translates record ids between this system and EAS in both directions, through the
 * er_relationtotrdsystem mapping table filtered by a mapping type.
 */
package kd.ssc.task.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class EASUtil {
	
	
	/**
	 * 根据云的数据ID获取对应的EAS数据ID
	 * @param type：映射类型
	 * @param nextgenerationid：云的数据ID
	 * @return 映射的EAS数据ID
	 */
	public static String getEASDataId(String type,Long nextgenerationid) {
		// A null, zero or negative id returns null without a query.
		if(nextgenerationid == null || nextgenerationid <= 0) {
			return null;
		}
		
		ORM orm = ORM.create();
		QFilter[] filters = {new QFilter("type","=",type)
				,new QFilter("nextgenerationid","=",nextgenerationid + "")};
		DynamicObject relation = orm.queryOne("er_relationtotrdsystem",filters);
		
		return relation == null || relation.get("trdsystemid") == null 
				? null : relation.get("trdsystemid").toString();
	}
	
	/**
	 * 根据EAS数据ID获取对应的云的数据ID
	 * @param type：映射类型
	 * @param easID：EAS数据ID
	 * @return 对应云的数据ID
	 */
	public static Long getIErpDataId(String type,String easID) {
		if(StringUtils.isNotEmpty(easID)) {
			ORM orm = ORM.create();
			QFilter[] filters = {new QFilter("type","=",type)
					,new QFilter("trdsystemid","=",easID + "")};
			DynamicObject relation = orm.queryOne("er_relationtotrdsystem",filters);
		
			return relation == null || relation.get("nextgenerationid") == null 
					? null : Long.valueOf((String) relation.get("nextgenerationid"));
		}else {
			return null;
		}
	}
	
}
