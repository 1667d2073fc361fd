/*
 * Deprecated enum with no constants and no members at all.
 */
package kd.ssc.task.formplugin;

@Deprecated
public enum RuleDefinitionEnumPlugin {
    ;
}
