package kd.ssc.formplugin;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.ssc.testing.Scenario;

/** Monitoring report schemes: generating a report computes each monitored centre's base and composite indicators. */
public class F42ReportSchemeTest {
    @Test
    public void generatedReportHoldsEachCentresIndicatorValues() {
        Scenario run = Scenario.run("F42_reportscheme");
        List<String> tips = run.effects(0, "message").stream().map(m -> m.getString("text")).collect(Collectors.toList());
        assertEquals("请选择要执行的数据。", tips.get(0));
        assertEquals("请选择启用的数据。", tips.get(1));
        assertEquals("生成报告成功。", tips.get(2));
        JSONObject report = run.effects(0, "insert").get(0).getJSONObject("row");
        JSONObject rows = JSON.parseObject(JSON.parseObject(report.getString("indicatortext_tag")).getString("rowData"));
        // November bills only: 120 + 30 for the shared centre, 45 for the north centre; the composite doubles it
        JSONObject shared = JSON.parseObject(rows.getString("Shared centre"));
        assertEquals(150, shared.getIntValue("1201"));
        assertEquals(300, shared.getIntValue("1202"));
        assertEquals(45, JSON.parseObject(rows.getString("North centre")).getIntValue("1201"));
        // a new scheme takes its monitored centres' names and each indicator's type
        JSONObject scheme = run.effects(1, "insert").get(0).getJSONObject("row");
        assertEquals("North centre", scheme.getString("monitortext"));
        assertEquals("2", scheme.getJSONArray("entryentity").getJSONObject(0).getString("indicatortype"));
    }
}
