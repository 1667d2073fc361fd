/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;


/**
 * Metadata reads. Operations of an entity are those of its metadata (EntityMetadataCache: the
 * entity's metadata file, else the standard ones), answered as JSON texts (name as a {language: text}
 * map); export templates keep no column layout here (an empty list).
 */
public class MetadataService {
    public List<String> loadEntityAllOperationMeta(String entityTypeId) {
        List<String> out = new ArrayList<>();
        for (java.util.Map<String, Object> op : kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entityTypeId)) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("key", op.get("key"));
            m.put("name", localeName(op.get("name")));
            m.put("type", op.get("type"));
            out.add(JSON.toJSONString(m));
        }
        return out;
    }

    /** An operation's name as the host writes it: a {language: text} map (plain text in the current language). */
    private static java.util.Map<String, String> localeName(Object name) {
        if (name == null) {
            return null;
        }
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        if (name instanceof java.util.Map) {
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) name).entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else {
            out.put(String.valueOf(kd.bos.context.RequestContext.get().getLang()), String.valueOf(name));
        }
        return out;
    }

    public String getExportWriter(String entityNumber, long templateId, Object filter, Object options) {
        return "[]";
    }
}
