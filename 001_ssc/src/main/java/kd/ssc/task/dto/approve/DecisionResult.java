package kd.ssc.task.dto.approve;

/**
 * The answer of the intelligent decision service for one task: whether the analysis succeeded
 * (sucess), its schema status (an IDISchemaStatusEnum value), the score and the error text.
 */
public class DecisionResult {

    private boolean sucess;
    private String status;
    private Long score;
    private String errorInfo;

    public DecisionResult() {
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
