/*
 * Value object linking a scenario id to a solution id, a schedule id and a description;
 * ScenarioLocator stores these in its table and reads only the id. Instances come only from the
 * lowercase nested builder, since the constructor is private.
 */
package kd.ssc.monitor.pojo;

/**
 * 场景绑定关系
 **/
public class ScenarioRelation {
    private long id;//场景id
    private long solution;//解决方案id
    private long schedule;//进度id
    private String description;//描述信息

    public long getId() {
        return id;
    }

    public long getSolution() {
        return solution;
    }

    public long getSchedule() {
        return schedule;
    }

    public String getDescription() {
        return description;
    }

    public static builder builder() {
        return new builder();
    }

    private ScenarioRelation(long id, long solution, long schedule, String description) {
        this.id = id;
        this.solution = solution;
        this.schedule = schedule;
        this.description = description;
    }

    /**
     * Unset long fields build as 0 and the description as null; each setter returns the same
     * builder for chaining.
     */
    public static final class builder {
        private long id;
        private long solution;
        private long schedule;
        private String description;

        private builder() {
        }

        public builder id(long id) {
            this.id = id;
            return this;
        }

        public builder solution(long solution) {
            this.solution = solution;
            return this;
        }

        public builder schedule(long schedule) {
            this.schedule = schedule;
            return this;
        }

        public builder description(String description) {
            this.description = description;
            return this;
        }

        public ScenarioRelation build() {
            return new ScenarioRelation(id, solution, schedule, description);
        }
    }
}
