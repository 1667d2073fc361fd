package kd.ssc.part004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.ssc.testing.Scenario;

/** B6: saving a work bill builds its bill metadata from the template, with one field per configured row. */
public class B6WorkBillModelTest {

    @Test
    public void savedWorkBillGetsItsBillModelAndFields() {
        Scenario run = Scenario.run("B6_workbill");
        assertEquals("ssc_workbill_tt5", run.effects(0, "metadata").get(0).getString("number")); // demo screen
        String id = run.effects(1, "metadata").get(0).getString("id");
        assertEquals("ssc_wb_leave", run.effects(1, "metadata").get(0).getString("number"));
        // the first extension app of the current developer is built from the app's row, and the bill is linked to it
        com.alibaba.fastjson2.JSONObject app = run.effects(1, "insert").get(1).getJSONObject("row"); // after the bill the user saved
        assertEquals("83bfebc8000017ac", app.getString("parentid"));
        assertEquals("dev_ssc_ext", app.getString("number"));
        assertEquals(app.getString("id"), run.effects(1, "insert").get(2).getJSONObject("row").getString("bizapp"));
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        List<String> keys = meta.getItems().stream().map(AbstractElement::getKey).collect(Collectors.toList());
        assertTrue(keys.contains("ssc_days") && keys.contains("ssc_reason"));
        assertEquals("t_ssc_wb_leave", meta.getRootEntity().getTableName());
        // an unknown field type stops the build
        assertTrue(run.result(2).getString("message").contains("Hologram"));
    }
}
