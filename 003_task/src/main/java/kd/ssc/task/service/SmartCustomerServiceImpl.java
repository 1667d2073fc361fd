/*
 * Answers two JSON requests from a smart customer-service client: listing the enabled service
 * groups of a shared-service center, and finding which of the requested users are enabled service
 * staff for a hand-off. Each public method first runs its validator, and a KDException from it is
 * turned into an error JSON by failure. Otherwise the method queries the data layer, copies rows
 * into ordered maps and wraps them with success. Validation errors are returned as JSON, not
 * thrown.
 */
package kd.ssc.task.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.mircoservice.pojo.SmartcsCustomerServiceVO;
import kd.ssc.mircoservice.pojo.SmartcsGetGroupsVO;
import kd.ssc.mircoservice.validator.SmartCustomerServiceValidator;
import kd.ssc.mircoservice.validator.SmartGetGroupValidator;
import kd.ssc.smartcs.constant.SmartcsConstant;

/**
 * 智能客服服务（服务名 SmartCustomerService）：入参、返回值都是json。
 * 返回 {"code":"200","message":"","data":...}；入参校验不通过时 code 为错误码，message 为提示。
 */
public class SmartCustomerServiceImpl {

    private static final Log log = LogFactory.getLog(SmartCustomerServiceImpl.class);
    /**
     * Status code placed in every success envelope; failure puts the exception's own error code in
     * this slot instead.
     */
    private static final String SUCCESS = "200";

    /**
     * 获取客服组：入参为校验槽位中的共享中心id，返回该共享中心启用的客服组（id、number、name）。
     */
    public String getGroups(String jsonString) {
        SmartcsGetGroupsVO dto;
        try {
            // On a validation failure the method returns here, before any query runs.
            dto = SmartGetGroupValidator.validateAndTransferCallDTO(jsonString);
        } catch (KDException e) {
            return failure(e);
        }
        // Both filters must hold: rows of the center taken from the validated payload, and only
        // enabled groups; the query below sorts results by number.
        QFilter[] filters = new QFilter[] {
                new QFilter(SmartcsConstant.SCSGroup.SSC, "=", dto.getCosmicOrg()),
                new QFilter(SmartcsConstant.SCSGroup.ENABLE, "=", SmartcsConstant.SCSGroup.Default.ENABLE) };
        DynamicObjectCollection groups = QueryServiceHelper.query(SmartcsConstant.SCSGroup.ENTITY, "id,number,name",
                filters, "number");
        // Pre-sized to the row count; a query with no rows gives an empty data list, not an error.
        List<Map<String, Object>> data = new ArrayList<>(groups.size());
        for (DynamicObject group : groups) {
            // LinkedHashMap keeps the keys id, number, name in that order in the serialized JSON.
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("id", group.getLong("id"));
            item.put("number", group.getString("number"));
            item.put("name", group.getString("name"));
            data.add(item);
        }
        return success(data);
    }

    /**
     * 转接人工客服：入参 {"groupName":客服组名,"staffIds":[用户id...]}，
     * 返回这些用户中已启用的客服人员（id、number、name），供转接。
     */
    public String callCustomerService(String jsonString) {
        SmartcsCustomerServiceVO dto;
        try {
            dto = SmartCustomerServiceValidator.validateAndTransferCallDTO(jsonString);
        } catch (KDException e) {
            return failure(e);
        }
        // Prefix that points the filters below at fields on the staff record's entry rows rather
        // than at the header.
        String entry = SmartcsConstant.SCSStaff.Entry.ENTITY + ".";
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(SmartcsConstant.SCSStaff.USER_ID, "in", dto.getStaffIds()));
        filters.add(new QFilter(entry + SmartcsConstant.SCSStaff.Entry.IS_ENABLE, "=",
                SmartcsConstant.SCSStaff.Entry.Default.ENABLE));
        // The group filter is added only for a non-blank group name; with no name, enabled staff
        // from any group match.
        if (dto.getGroupName() != null && !dto.getGroupName().trim().isEmpty()) {
            filters.add(new QFilter(entry + SmartcsConstant.SCSStaff.Entry.GROUP_ID + ".name", "=", dto.getGroupName()));
        }
        DynamicObjectCollection staffs = QueryServiceHelper.query(SmartcsConstant.SCSStaff.ENTITY,
                "userid.id uid,userid.number unumber,userid.name uname", filters.toArray(new QFilter[0]));
        // Keyed by user id because the same user can come back in more than one row; only the
        // first row is kept, and users stay in order of first appearance.
        Map<Long, Map<String, Object>> users = new LinkedHashMap<>(staffs.size());
        for (DynamicObject staff : staffs) {
            long userId = staff.getLong("uid");
            if (users.containsKey(userId)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("id", userId);
            item.put("number", staff.getString("unumber"));
            item.put("name", staff.getString("uname"));
            users.put(userId, item);
        }
        Map<String, Object> data = new LinkedHashMap<>(2);
        // Echoes the requested group name as given, which may be null or blank.
        data.put("groupName", dto.getGroupName());
        data.put("staffs", new ArrayList<>(users.values()));
        return success(data);
    }

    private static String success(Object data) {
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("code", SUCCESS);
        result.put("message", "");
        result.put("data", data);
        return JSON.toJSONString(result);
    }

    private static String failure(KDException e) {
        log.error("SmartCustomerService: " + e.getMessage());
        // Unlike success, this uses a HashMap, so key order in the JSON is not fixed, and no data
        // key is written; code is null when the exception has no error code.
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", e.getErrorCode() == null ? null : e.getErrorCode().getCode());
        result.put("message", e.getMessage());
        return JSON.toJSONString(result);
    }
}
