/*
 * Builds and navigates a nested JSON result tree for a distribution. obj.detail holds r_detail, a
 * list of per-rule entries; each rule entry holds g_detail, a list of per-group entries; each
 * group entry holds u_detail, a list of per-user entries. Every getter creates any missing level
 * and attaches it to its parent, so asking for a user entry on an empty object builds the whole
 * path in one call. The tree is changed in place inside the caller's obj.
 */
package kd.ssc.task.disRebuild.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分配后结果辅助类
 */
public class ResultBuildUtil {

    private static Log log = LogFactory.getLog(ResultBuildUtil.class);

    public static JSONObject getOrDefault_Detail(JSONObject obj){
        // An empty detail object is created and stored on first access, so later calls return the
        // same instance.
        JSONObject detail = obj.getJSONObject("detail"); // 分配结果
        if(detail == null){
            detail = new JSONObject();
            obj.put("detail", detail);
        }
        return detail;
    }

    // 规则 start

    public static JSONObject getOrDefault_r_detail(JSONObject obj, long ruleId){
        // Scans r_detail in order and takes the first entry whose ruleId equals the boxed long; if
        // none matches, a new entry with matched set to false is appended. Example: on an empty
        // obj, getOrDefault_u_detail(obj, 7, 8, 9) leaves r_detail holding one entry with ruleId 7
        // and matched false. That entry's g_detail holds groupId 8, whose u_detail holds one entry
        // with userId 9.
        JSONObject rDetail = null;
        JSONArray rDetailList = getOrDefault_r_detailList(obj);
        for (int i=0; i<rDetailList.size(); i++){
            JSONObject j = rDetailList.getJSONObject(i);
            if(j.get("ruleId").equals(ruleId)){
                rDetail = j;
                break;
            }
        }
        if(rDetail == null){
            rDetail = new JSONObject();
            rDetail.put("ruleId", ruleId);
            rDetail.put("matched", false);
            rDetailList.add(rDetail);
        }
        return rDetail;
    }

    public static JSONArray getOrDefault_r_detailList(JSONObject obj){
        JSONObject detail = getOrDefault_Detail(obj);
        JSONArray rDetailList = detail.getJSONArray("r_detail");
        if(rDetailList == null){
            rDetailList = new JSONArray();
            detail.put("r_detail", rDetailList);
        }
        return rDetailList;
    }

// 规则 end

// 组别 start

    public static JSONObject getOrDefault_g_detail(JSONObject obj, long ruleId, long groupId){
        JSONObject gDetail = null;
        JSONArray gDetailList = getOrDefault_g_detailList(obj, ruleId);
        for (int i=0; i<gDetailList.size(); i++){
            JSONObject j = gDetailList.getJSONObject(i);
            if(j.get("groupId").equals(groupId)){
                gDetail = j;
                break;
            }
        }
        // Unlike a rule entry, a new group entry carries only its groupId, with no matched flag.
        if(gDetail == null){
            gDetail = new JSONObject();
            gDetail.put("groupId", groupId);
            gDetailList.add(gDetail);
        }
        return gDetail;
    }

    public static JSONArray getOrDefault_g_detailList(JSONObject obj, long ruleId){
        JSONObject rDetail = getOrDefault_r_detail(obj, ruleId);
        JSONArray gDetailList = rDetail.getJSONArray("g_detail");
        if(gDetailList == null){
            gDetailList = new JSONArray();
            rDetail.put("g_detail", gDetailList);
        }
        return gDetailList;
    }

    // 组别 end

    // 人员 start

    public static JSONObject getOrDefault_u_detail(JSONObject obj, long ruleId, long groupId, long userId){
        // Uses the same lookup-or-append by userId, scoped to the given rule and group, so equal
        // user ids under different groups stay separate entries.
        JSONObject uDetail = null;
        JSONArray uDetailList = getOrDefault_u_detailList(obj, ruleId, groupId);
        for (int i=0; i<uDetailList.size(); i++){
            JSONObject j = uDetailList.getJSONObject(i);
            if(j.get("userId").equals(userId)){
                uDetail = j;
                break;
            }
        }
        if(uDetail == null){
            uDetail = new JSONObject();
            uDetail.put("userId", userId);
            uDetailList.add(uDetail);
        }
        return uDetail;
    }

    public static JSONArray getOrDefault_u_detailList(JSONObject obj, long ruleId, long groupId){
        JSONObject gDetail = getOrDefault_g_detail(obj, ruleId, groupId);
        JSONArray uDetailList = gDetail.getJSONArray("u_detail");
        if(uDetailList == null){
            uDetailList = new JSONArray();
            gDetail.put("u_detail", uDetailList);
        }
        return uDetailList;
    }

// 人员 end

}
