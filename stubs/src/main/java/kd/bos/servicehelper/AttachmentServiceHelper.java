/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubhost.Orgs;
import stubhost.Store;

/**
 * Attachments of bills: rows of bos_attachment (fbilltype = form, finterid = bill pk,
 * fattachmentpanel, fnumber = uid, ffileid = url, fattachmentname, fattachmentsize, fcreatetime).
 */
public class AttachmentServiceHelper {
    public static final String ENTITY = "bos_attachment";
    private static final String FIELDS = "id,fbilltype,finterid,fattachmentpanel,fnumber,ffileid,fattachmentname,fattachmentsize,fcreatetime";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panel) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject r : Orgs.safeRows(ENTITY)) {
            if (same(Orgs.value(r, "fbilltype"), formId) && same(Orgs.value(r, "finterid"), pkId)
                    && (panel == null || same(Orgs.value(r, "fattachmentpanel"), panel))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", r.getPkValue());
                m.put("uid", Orgs.value(r, "fnumber"));
                m.put("name", Orgs.value(r, "fattachmentname"));
                m.put("url", Orgs.value(r, "ffileid"));
                m.put("size", Orgs.value(r, "fattachmentsize"));
                Object t = Orgs.value(r, "fcreatetime");
                m.put("lastModified", t instanceof Date ? ((Date) t).getTime() : t);
                out.add(m);
            }
        }
        return out;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    /** Stores the attachments (maps with uid, name, url, size, lastModified) on the bill's panel. */
    public static void upload(String formId, Object pkId, String panel, List<Map<String, Object>> attachments) {
        if (attachments == null) {
            return;
        }
        for (Map<String, Object> a : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("fbilltype", formId);
            row.set("finterid", pkId == null ? null : String.valueOf(pkId));
            row.set("fattachmentpanel", panel);
            row.set("fnumber", a.get("uid"));
            row.set("ffileid", a.get("url"));
            row.set("fattachmentname", a.get("name"));
            row.set("fattachmentsize", a.get("size"));
            Object t = a.get("lastModified");
            row.set("fcreatetime", t instanceof Number ? new Date(((Number) t).longValue()) : new Date());
            Store.save(row);
        }
    }

    /** Saves the temporary attachments of a page (panel key -> attachment maps) onto the bill. */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attInfo) {
        List<Object> ids = new ArrayList<>();
        if (attInfo != null) {
            for (Map.Entry<String, Object> e : attInfo.entrySet()) {
                if (e.getValue() instanceof List) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) e.getValue();
                    int before = Orgs.safeRows(ENTITY).size();
                    upload(formId, pkId, e.getKey(), list);
                    List<DynamicObject> rows = Orgs.safeRows(ENTITY);
                    for (int i = before; i < rows.size(); i++) {
                        ids.add(rows.get(i).getPkValue());
                    }
                }
            }
        }
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The url without its version parameter (v=...). */
    public static String removeUrlVersion(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("([?&])v=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }
}
