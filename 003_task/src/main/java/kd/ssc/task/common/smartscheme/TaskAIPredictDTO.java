/*
 * Holds one task's prediction inputs as eighteen named values and is assembled through the nested
 * builder. Each builder method stores one value and returns the builder for chaining. build passes
 * the builder to the constructor, which copies all eighteen values. Setters still allow changes
 * after building, and toString prints every field.
 */
package kd.ssc.task.common.smartscheme;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Implements Serializable; every field type, String, BigDecimal and int, is itself serializable.
 */
public class TaskAIPredictDTO implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String user;
    private String project;

    /**
     * Underscored names carry into the accessor and builder method names, such as getTask_type and
     * task_type(...).
     */
    private String task_type;
    /**
     * sum and accuracy are BigDecimal. nums, create_month, extract_num and share_num are int and
     * read 0 when never set through the builder, while unset object fields read null.
     */
    private BigDecimal sum;
    private int nums;
    private String if_return;

    private String record_num;
    private String if_exemption;
    private int create_month;

    private String credit_score;
    private int extract_num;
    private int share_num;
    private BigDecimal accuracy;

    private String record_type;
    private String organization;
    private String job;
    private String department;

    public String getId() {
        return id;
    }

    /**
     * Setters replace values on a built DTO, so an instance is not fixed once built.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public int getNums() {
        return nums;
    }

    public void setNums(int nums) {
        this.nums = nums;
    }

    public String getIf_return() {
        return if_return;
    }

    public void setIf_return(String if_return) {
        this.if_return = if_return;
    }

    public String getRecord_num() {
        return record_num;
    }

    public void setRecord_num(String record_num) {
        this.record_num = record_num;
    }

    public String getIf_exemption() {
        return if_exemption;
    }

    public void setIf_exemption(String if_exemption) {
        this.if_exemption = if_exemption;
    }

    public int getCreate_month() {
        return create_month;
    }

    public void setCreate_month(int create_month) {
        this.create_month = create_month;
    }

    public String getCredit_score() {
        return credit_score;
    }

    public void setCredit_score(String credit_score) {
        this.credit_score = credit_score;
    }

    public int getExtract_num() {
        return extract_num;
    }

    public void setExtract_num(int extract_num) {
        this.extract_num = extract_num;
    }

    public int getShare_num() {
        return share_num;
    }

    public void setShare_num(int share_num) {
        this.share_num = share_num;
    }

    public BigDecimal getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(BigDecimal accuracy) {
        this.accuracy = accuracy;
    }

    public String getRecord_type() {
        return record_type;
    }

    public void setRecord_type(String record_type) {
        this.record_type = record_type;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /**
     * Copies each builder field once, so later builder calls do not change a DTO already built;
     * BigDecimal values are the same instances the builder held. The constructor is public, so a
     * DTO can also be made from a builder without calling build().
     */
    public TaskAIPredictDTO(TaskAIPredictDTOBuilder builder) {
        this.id = builder.id;
        this.user = builder.user;
        this.project = builder.project;
        this.task_type = builder.task_type;
        this.sum = builder.sum;
        this.nums = builder.nums;
        this.accuracy = builder.accuracy;
        this.create_month = builder.create_month;
        this.credit_score = builder.credit_score;
        this.if_return = builder.if_return;
        this.record_num = builder.record_num;
        this.if_exemption = builder.if_exemption;
        this.extract_num = builder.extract_num;
        this.share_num = builder.share_num;
        this.department = builder.department;
        this.record_type = builder.record_type;
        this.organization = builder.organization;
        this.job = builder.job;
    }

    /**
     * Returns a new builder with every field unset.
     */
    public static TaskAIPredictDTOBuilder builder() {
        return new TaskAIPredictDTOBuilder();
    }

    /**
     * Mirrors the DTO's fields one for one. A builder may be reused, and calling a method twice
     * keeps the last value.
     */
    public static class TaskAIPredictDTOBuilder {
        private String id;
        private String user;
        private String project;

        private String task_type;
        private BigDecimal sum;
        private int nums;
        private String if_return;

        private String record_num;
        private String if_exemption;
        private int create_month;

        private String credit_score;
        private int extract_num;
        private int share_num;
        private BigDecimal accuracy;

        private String record_type;
        private String organization;
        private String job;
        private String department;

        /**
         * Builder methods store values without checks, so null strings and negative ints pass
         * straight through to the DTO.
         */
        public TaskAIPredictDTOBuilder id(String id) {
            this.id = id;
            return this;
        }

        public TaskAIPredictDTOBuilder user(String user) {
            this.user = user;
            return this;
        }

        public TaskAIPredictDTOBuilder project(String project) {
            this.project = project;
            return this;
        }

        public TaskAIPredictDTOBuilder task_type(String task_type) {
            this.task_type = task_type;
            return this;
        }

        public TaskAIPredictDTOBuilder sum(BigDecimal sum) {
            this.sum = sum;
            return this;
        }

        public TaskAIPredictDTOBuilder nums(int nums) {
            this.nums = nums;
            return this;
        }

        public TaskAIPredictDTOBuilder if_return(String if_return) {
            this.if_return = if_return;
            return this;
        }

        public TaskAIPredictDTOBuilder record_num(String record_num) {
            this.record_num = record_num;
            return this;
        }

        public TaskAIPredictDTOBuilder if_exemption(String if_exemption) {
            this.if_exemption = if_exemption;
            return this;
        }

        public TaskAIPredictDTOBuilder create_month(int create_month) {
            this.create_month = create_month;
            return this;
        }

        public TaskAIPredictDTOBuilder credit_score(String credit_score) {
            this.credit_score = credit_score;
            return this;
        }

        public TaskAIPredictDTOBuilder extract_num(int extract_num) {
            this.extract_num = extract_num;
            return this;
        }

        public TaskAIPredictDTOBuilder share_num(int share_num) {
            this.share_num = share_num;
            return this;
        }

        public TaskAIPredictDTOBuilder accuracy(BigDecimal accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public TaskAIPredictDTOBuilder record_type(String record_type) {
            this.record_type = record_type;
            return this;
        }

        public TaskAIPredictDTOBuilder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public TaskAIPredictDTOBuilder job(String job) {
            this.job = job;
            return this;
        }

        public TaskAIPredictDTOBuilder department(String department) {
            this.department = department;
            return this;
        }

        /**
         * Each call creates a separate DTO from the current builder state, so two calls without
         * changes in between give two objects with equal contents.
         */
        public TaskAIPredictDTO build() {
            return new TaskAIPredictDTO(this);
        }
    }

    @Override
    public String toString() {
        // Only project and record_num are wrapped in single quotes; every other value is printed
        // bare, and null prints as null.
        return "TaskAIPredictDTO{" +
                "id=" + id +
                ", user=" + user +
                ", project='" + project + '\'' +
                ", task_type=" + task_type +
                ", sum=" + sum +
                ", nums=" + nums +
                ", if_return=" + if_return +
                ", record_num='" + record_num + '\'' +
                ", if_exemption=" + if_exemption +
                ", create_month=" + create_month +
                ", credit_score=" + credit_score +
                ", extract_num=" + extract_num +
                ", share_num=" + share_num +
                ", accuracy=" + accuracy +
                ", record_type=" + record_type +
                ", organization=" + organization +
                ", job=" + job +
                ", department=" + department +
                '}';
    }
}
