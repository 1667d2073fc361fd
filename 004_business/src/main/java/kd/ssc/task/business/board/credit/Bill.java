/*
 * Holds, for one organization and bill-type pair, the field path taken from the board
 * configuration and the set of bill ids to load with it.
 */
package kd.ssc.task.business.board.credit;

import java.util.HashSet;
import java.util.Set;

/**
 * 单据，同时包含了billId
 *
 */
class Bill {
    private String filedNumber;
    /**
     * Starts as an empty set so callers can add ids without a null check; the set also drops
     * duplicate ids.
     */
    private Set<Object> billIds=new HashSet<>(16);

    public Bill() {
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }
}
