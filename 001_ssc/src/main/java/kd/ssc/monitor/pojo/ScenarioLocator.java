/*
 * Maps a call stack to a scenario id through a static table keyed by "class.method", which holds
 * one entry binding AbstractCreateTask.getSubjectFromRule to scenario 1.
 */
package kd.ssc.monitor.pojo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 场景推断
 **/
public class ScenarioLocator {
    public static final ConcurrentHashMap<String, ScenarioRelation> CODE_BINDING;

    static {
        CODE_BINDING = new ConcurrentHashMap<>();
        ScenarioRelation scenarioRelation = ScenarioRelation.builder()
                .id(1L)
                .build();
        CODE_BINDING.put("kd.ssc.task.create.AbstractCreateTask.getSubjectFromRule", scenarioRelation);
    }

    /**
     * Checks frames in array order and returns the first match's id, or null; frames whose class
     * or method name contains "$", such as nested classes or lambdas, are skipped.
     */
    public static Long findScenario(StackTraceElement[] stackTraceElements) {
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            String className = stackTraceElement.getClassName();
            String methodName = stackTraceElement.getMethodName();
            if (!className.contains("$") && !methodName.contains("$")) {
                ScenarioRelation scenarioRelation = CODE_BINDING.get(className + "." + methodName);
                if (scenarioRelation != null) {
                    return scenarioRelation.getId();
                }
            }
        }
        return null;
    }
}
