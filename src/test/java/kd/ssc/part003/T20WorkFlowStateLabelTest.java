package kd.ssc.part003;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson2.JSON;

import kd.ssc.testing.Scenario;

/** T20: a known state code becomes its label, other codes keep the record's result; both get a leading space. */
public class T20WorkFlowStateLabelTest {
    @Test
    public void stateCodeBecomesLabelOtherwiseResultKept() {
        Scenario run = Scenario.run("T20_wfstate");
        assertEquals(" 待上传影像", JSON.parseObject(run.result(0).getString("value")).getString("result"));
        assertEquals(" 驳回", JSON.parseObject(run.result(1).getString("value")).getString("result"));
        assertEquals(" 同意", JSON.parseObject(run.result(2).getString("value")).getString("result"));
    }
}
