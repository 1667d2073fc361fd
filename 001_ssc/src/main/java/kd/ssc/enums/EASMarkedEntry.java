/*
 * Maps each bill entity to the keys used to read it: bill number, entry entity, expense type,
 * amount, approved amount and loccur. Lombok generates the six-argument constructor and the
 * getters.
 */
package kd.ssc.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The generated constructor takes its arguments in field declaration order, so reordering the
 * fields would silently shift every constant's keys.
 */
@AllArgsConstructor
public enum EASMarkedEntry {
    task_channelaccountbill("billno","entries","expensetype","amount","amountapproved","loccur"), //渠道费用核销单
    task_dailyloanbill("billno","entries","expensetype","amount","locapproved","loccur"), //日常费用借款单
    task_evectionloanbill("billno","entries","expensetype","amounttotal","amounttotal","loccur"), //差旅费用借款单
    task_marketaccountbill("billno","entries","expensetype","amount","amountapproved","loccur"), //市场费用核销单
    task_paymentbill("billno","entries","expensetype","accountmoney","approvedmoney","loccur"),  //付款单
    task_reimbursebill("billno","entries","expensetype","amount","amountapproved","loccur"), //日常费用报销单
    task_tripreimbursebill("billno","entries","expensetype","loc","locapproved","loccur"), //差旅费用报销单
    ;

    @Getter
    private String billno;
    @Getter
    private String entry;
    @Getter
    private String expensetype;
    @Getter
    private String amount;
    @Getter
    private String amountapproved;
    @Getter
    private String loccur;
}
