/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import stubhost.Effects;

/** Saves design metadata (as FormMetadata.buildDesignMeta gives it) into the metadata repository. */
public class DesignerData {
    public Map<String, Object> save(Map<String, Object> design) {
        return save(design, null);
    }

    public Map<String, Object> save(Map<String, Object> design, Map<String, Object> old) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<ErrorInfo> errors = new ArrayList<>();
        Object meta = design == null ? null : design.get("meta");
        if (!(meta instanceof FormMetadata)) {
            errors.add(new ErrorInfo(null, "design data holds no form metadata"));
        } else {
            FormMetadata form = (FormMetadata) meta;
            if (form.getId() == null || form.getId().isEmpty()) {
                errors.add(new ErrorInfo(null, "form metadata has no id"));
            }
            if (form.getKey() == null || form.getKey().isEmpty()) {
                errors.add(new ErrorInfo(form.getId(), "form metadata has no number"));
            }
            String other = form.getKey() == null ? null : MetadataDao.getIdByNumber(form.getKey(), kd.bos.metadata.dao.MetaCategory.Form);
            if (old == null && other != null && !other.equals(form.getId())) {
                errors.add(new ErrorInfo(form.getId(), "number " + form.getKey() + " is taken"));
            }
            if (errors.isEmpty()) {
                MetadataDao.register(form);
                Effects.record("metadata", "action", old == null ? "save" : "update", "id", form.getId(), "number",
                        form.getKey(), "isv", form.getIsv());
            }
        }
        result.put("success", errors.isEmpty());
        if (!errors.isEmpty()) {
            result.put("errors", errors);
        }
        return result;
    }
}
