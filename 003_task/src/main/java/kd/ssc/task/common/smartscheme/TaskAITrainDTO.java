/*
 * Holds one record of task attributes, business-bill attributes and a label column, as a mutable,
 * serializable data holder with a plain getter and setter per field. A record can be filled in two
 * ways: create it with the no-argument constructor and call setters, or chain calls on the nested
 * builder and finish with build(), which passes the builder to a constructor that copies every
 * field across. The two ways give different defaults for unset text fields, so code that reads
 * records should allow for both empty strings and nulls.
 */
package kd.ssc.task.common.smartscheme;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Created with the no-argument constructor, each String field starts as "" from its initializer,
 * each int field starts at 0 and accuracy starts as null. The fixed serialVersionUID of 12L must
 * stay the same, or previously serialized instances will fail to deserialize.
 */
public class TaskAITrainDTO implements Serializable {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 12L;

    /**
     * 报账数据Id
     */
    private String id = "";

    /**
     * 抽审部分
     * ------------任务-------------
     */
    /**
     * t1 是否豁免
     */
    private String if_exemption = "";
    /**
     * t2 任务类型
     */
    private String task_type = "";
    /**
     * t3 提交时间对应的月份
     */
    private int create_month;

    /**
     * t4 用于存放标签列
     */
    private String label = "";
    /**
     * ------------业务单据--------------
     */
    /**
     * z1 报销单位
     */
    private String organization = "";

    /**
     * z2 信用评分
     */
    private String credit_score = "";
    /**
     * z3 部门
     */
    private String department = "";
    /**
     * z4 最近第n次抽审距今月数
     */
    private int extract_num;
    /**
     * z5 岗位
     */
    private String job = "";
    /**
     * z6 共享分摊次数
     */
    private int share_num;
    /**
     * z7 用户
     */
    private String user = "";
    /**
     * z8 安全准确率
     */
    private BigDecimal accuracy;
    /**
     * z9 补录情况
     */
    private String record_num = "";
    /**
     * z10 补录类型
     */
    private String record_type = "";
    /**
     * z11 报销金额
     */
    private String sum = "";
    /**
     * z12 报销单据条数
     */
    private String nums = "";
    /**
     * z13 是否驳回重报
     */
    private String if_return = "";
    /**
     * z14 项目
     */
    private String project = "";

    /**
     * z15 单据ID
     */
    private String billId = "";

    /**
     * z16 单据编号
     */
    private String billNumber = "";

    /**
     * Each getter returns the stored value as is and each setter overwrites it without checks, so
     * a setter can put null or any text into a field that started as "".
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIf_exemption() {
        return if_exemption;
    }

    public void setIf_exemption(String if_exemption) {
        this.if_exemption = if_exemption;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    /**
     * Primitive int, so an unset month reads as 0 rather than null, and a caller cannot tell "not
     * set" apart from an explicit 0.
     */
    public int getCreate_month() {
        return create_month;
    }

    public void setCreate_month(int create_month) {
        this.create_month = create_month;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getCredit_score() {
        return credit_score;
    }

    public void setCredit_score(String credit_score) {
        this.credit_score = credit_score;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public int getExtract_num() {
        return extract_num;
    }

    public void setExtract_num(int extract_num) {
        this.extract_num = extract_num;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public int getShare_num() {
        return share_num;
    }

    public void setShare_num(int share_num) {
        this.share_num = share_num;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * The only field with no non-null default, so this returns null unless a setter or the builder
     * supplied a value.
     */
    public BigDecimal getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(BigDecimal accuracy) {
        this.accuracy = accuracy;
    }

    public String getRecord_num() {
        return record_num;
    }

    public void setRecord_num(String record_num) {
        this.record_num = record_num;
    }

    public String getRecord_type() {
        return record_type;
    }

    public void setRecord_type(String record_type) {
        this.record_type = record_type;
    }

    /**
     * The amount is kept as text and nothing here parses or checks it, so any numeric formatting
     * or rounding is up to the caller.
     */
    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getNums() {
        return nums;
    }

    public void setNums(String nums) { this.nums = nums;
    }

    public String getIf_return() {
        return if_return;
    }

    public void setIf_return(String if_return) {
        this.if_return = if_return;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getBillId() { return billId; }

    public void setBillId(String billId) { this.billId = billId; }

    public String getBillNumber() { return billNumber; }

    public void setBillNumber(String billNumber) { this.billNumber = billNumber;
    }

    /**
     * The label is held like any other field, and the builder constructor copies it too.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Leaves the field initializers in effect, so every text field reads "" until it is set.
     */
    public TaskAITrainDTO() {
    }

    /**
     * Assigns all 21 fields from the builder, including unset ones. Unset builder strings are
     * null, so they replace the "" defaults. For example, builder().id("7").build().getUser()
     * returns null, while new TaskAITrainDTO().getUser() returns "". A null builder throws
     * NullPointerException on the first field read.
     */
    public TaskAITrainDTO(TaskAITrainDTOBuilder builder) {
        this.id = builder.id;
        this.user = builder.user;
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
        this.job = builder.job;
        this.record_type = builder.record_type;
        this.organization = builder.organization;
        this.department = builder.department;
        this.project =builder.project;
        this.billId = builder.billId;
        this.billNumber = builder.billNumber;
        this.label = builder.label;
    }

    /**
     * Returns a new, empty builder on every call, so separate callers never share builder state.
     */
    public static TaskAITrainDTOBuilder builder() {
        return new TaskAITrainDTOBuilder();
    }

    /**
     * Nested class, so the outer constructor can read its private fields directly. Its fields
     * mirror the outer class, but it has no toString or getters.
     */
    public static class TaskAITrainDTOBuilder {
        /**
         * None of these fields has an initializer, so unset Strings and accuracy stay null and
         * unset ints stay 0 until build() copies them.
         */
        private String id;
        private String record_num;
        private String if_exemption;
        private String record_type;
        private String organization;
        private String credit_score;
        private int create_month;

        private int share_num;
        private String job;
        private String nums;

        private String user;
        private BigDecimal accuracy;
        private String sum;
        private int extract_num;
        private String task_type;
        private String if_return;
        private String department;
        private String project;

        private String billId;

        private String billNumber;

        private String label;


        /**
         * Every setter stores its argument and returns the same builder so calls can be chained.
         * Calling the same setter twice keeps the last value.
         */
        public TaskAITrainDTO.TaskAITrainDTOBuilder id(String id) {
            this.id = id;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder user(String user) {
            this.user = user;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder task_type(String task_type) {
            this.task_type = task_type;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder sum(String sum) {
            this.sum = sum;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder nums(String nums) {
            this.nums = nums;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder if_return(String if_return) {
            this.if_return = if_return;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder record_num(String record_num) {
            this.record_num = record_num;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder if_exemption(String if_exemption) {
            this.if_exemption = if_exemption;
            return this;
        }

        /**
         * Takes a primitive int, so a month can never be null; leaving it unset yields 0 in the
         * built record.
         */
        public TaskAITrainDTO.TaskAITrainDTOBuilder create_month(int create_month) {
            this.create_month = create_month;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder credit_score(String credit_score) {
            this.credit_score = credit_score;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder extract_num(int extract_num) {
            this.extract_num = extract_num;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder share_num(int share_num) {
            this.share_num = share_num;
            return this;
        }

        /**
         * Only the reference is stored. BigDecimal is immutable, so sharing it between the builder
         * and the built record lets neither side change the other's value.
         */
        public TaskAITrainDTO.TaskAITrainDTOBuilder accuracy(BigDecimal accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder record_type(String record_type) {
            this.record_type = record_type;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder organization(String organization) {
            this.organization = organization;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder job(String job) {
            this.job = job;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder department(String department) {
            this.department = department;
            return this;
        }

        /**
         * Same chaining contract as the other setters; the value ends up in the record's project
         * field.
         */
        public TaskAITrainDTO.TaskAITrainDTOBuilder project(String project){
            this.project = project;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder billId(String billId) {
            this.billId = billId;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder billNumber(String billNumber) {
            this.billNumber = billNumber;
            return this;
        }

        public TaskAITrainDTO.TaskAITrainDTOBuilder label(String label) {
            this.label = label;
            return this;
        }

        /**
         * Makes a new record from the builder's current values on each call. The builder can be
         * reused afterwards, and later setter calls do not change records already built, because
         * every field is a primitive or an immutable String or BigDecimal.
         */
        public TaskAITrainDTO build() {
            return new TaskAITrainDTO(this);
        }
    }

    /**
     * Gives a readable one-line dump for logging. Fields that are null are printed as the text
     * null.
     */
    @Override
    public String toString() {
        // Most text fields are wrapped in single quotes, but sum and nums are appended without
        // quotes, like the numeric fields. For example, sum "12.5" appears as sum=12.5.
        return "TaskAITrainDTO{" +
                "id='" + id + '\'' +
                ", if_exemption='" + if_exemption + '\'' +
                ", task_type='" + task_type + '\'' +
                ", create_month=" + create_month +
                ", organization='" + organization + '\'' +
                ", credit_score='" + credit_score + '\'' +
                ", department='" + department + '\'' +
                ", extract_num=" + extract_num +
                ", share_num=" + share_num +
                ", job='" + job + '\'' +
                ", user='" + user + '\'' +
                ", accuracy=" + accuracy +
                ", record_num='" + record_num + '\'' +
                ", record_type='" + record_type + '\'' +
                ", sum=" + sum +
                ", nums=" + nums +
                ", if_return='" + if_return + '\'' +
                ", project='" + project + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
