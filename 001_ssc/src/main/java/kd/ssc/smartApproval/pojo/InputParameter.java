/*
 * Carries the feature values for one task that toJsonString sends to the prediction model as JSON.
 * Every setter except setFruleresult normalizes its input: a null or the literal text "null"
 * becomes an empty string, a null Float becomes 0, a null Date becomes the current time, and a
 * null list becomes an empty list. Fields start at the same fallback values, so a feature never
 * set looks like one set to null, apart from the exact time in Date fields. fruleresult is the
 * only field stored as given and so the only one that can end up null.
 */
package kd.ssc.smartApproval.pojo;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 模型接收参数
 */
public class InputParameter {
    /**
     * 任务的ID
     */
    private String fid = "";
    /*
     * 单据类型
     */
    private String fbilltypeid = "";
    /*
     * 公司ID
     */
    private String forgid = "";
    /*
     * 共享ID
     */
    private String fsscid = "";
    /*
     * 影像是否齐全，0=否，1=是，2=未知
     */
    private String fimageok = "";
    /*
     * 创建人ID
     */
    private String fcreatorid = "";
    /*
     * 创建时间
     */
    private Date fcreatetime = new Date();
    /*
     * 单据来源。档案同步 自制 手工
     */
    private String frecordtype = "";
    /*
     * 审批的报账单的金额
     */
    private Float fmoney = 0f;
    /*
     * 报账单费用类型
     */
    private String ffeetype = "";
    /*
     * 报账单是否需要包含影像
     */
    private String fisneedimage = "";
    /*
     * 信用等级
     */
    private String fcreditlevel = "";
    /*
     * 信用额度
     */
    private Float fcreditvalue = 0f;
    /*
     * 报账单的审批人
     */
    private String fuser = "";
    /*
     * 履约历史量so订单里的数量一打一通过量
     */
    private Float funqualifiedtotalnum = 0f;
    /*
     * 是否由云之家导入的档案 0 否 1是
     */
    private String fyzjimported = "";
    /*
     * 公司架构层级
     */
    private String forgpatternid = "";
    /*
     * 是否采购组织,0否，1是
     */
    private String fispurchase = "";
    /*
     * 是否销售组织,0否，1是
     */
    private String fissale = "";
    /*
     * 是否库存组织,0否，1是
     */
    private String fisinventory = "";
    /*
     * 是否核算组织,0否，1是
     */
    private String fisaccounting = "";
    /*
     * 公司创建时间
     */
    private Date fcreatetime_org = new Date();
    /*
     * 是否业务单元 0否 1是
     */
    private String fisbizorg = "";
    /*
     * 性别 0：未填写 1：男 2：女
     */
    private String fgender = "";
    /*
     * 档案分配的组织的性质
     */
    private String fusertype = "";
    /*
     * 人员创建时间
     */
    private Date fcreatetime_user = new Date();

    /*
     * 模型预测结果，0不通过，1通过，2不管
     * 构造时初始化为空字符串，再由模型进行赋值
     */
    private String fruleresult;

    /*
     * 特征字段，单据当前状态，2待审批，3审批中，4审批不通过，5已审批，7待提交
     */
    private String fstate = "";
    /*
     * 单据起草人在履约SO表中的original_decision_code
     */
    private List<String> withdrawal = Collections.emptyList();
    /*
     * 起草人履约SO表近30日rule_code
     */
    private List<String> breakrule = Collections.emptyList();

    /**
     * 当前审批环节
     * 待审批: operation=INIT
     * 复审(三方合同审批): operation=recheck
     */
    private String operation = "";

    /**
     * Unlike the other fields, fruleresult has no initializer, so the constructor supplies the
     * empty string; the model's answer is written in later through setFruleresult.
     */
    public InputParameter() {
        fruleresult = "";
    }

    public String getFid() {
        // Returns "" rather than null when no id has been set or a null was passed, so callers can
        // use it without a null check.
        return fid;

    }

    public void setFid(String fid) {
        // The literal check is exact and case-sensitive: setFid("null") stores "", while
        // setFid("NULL") or setFid(" ") keeps the text as given.
        if (fid != null && !"null".equals(fid)) {
            this.fid = fid;
        } else {
            this.fid = "";
        }

    }

    public String getFbilltypeid() {
        return fbilltypeid;
    }

    public void setFbilltypeid(String fbilltypeid) {
        // A caller that converts a null object with String.valueOf gets the text "null", which
        // this check maps back to "" just like a real null.
        if (fbilltypeid != null && !"null".equals(fbilltypeid)) {
            this.fbilltypeid = fbilltypeid;
        } else {
            this.fbilltypeid = "";
        }
    }

    public String getForgid() {
        return forgid;
    }

    public void setForgid(String forgid) {
        if (forgid != null && !"null".equals(forgid)) {
            this.forgid = forgid;
        } else {
            this.forgid = "";
        }
    }

    public String getFsscid() {
        return fsscid;
    }

    public void setFsscid(String fsscid) {
        if (fsscid != null && !"null".equals(fsscid)) {
            this.fsscid = fsscid;
        } else {
            this.fsscid = "";
        }
    }

    public String getFimageok() {
        return fimageok;
    }

    public void setFimageok(String fimageok) {
        // Codes such as 0, 1 and 2 are not checked here; any non-null text other than "null" is
        // stored.
        if (fimageok != null && !"null".equals(fimageok)) {
            this.fimageok = fimageok;
        } else {
            this.fimageok = "";
        }
    }

    public String getFcreatorid() {
        return fcreatorid;
    }

    public void setFcreatorid(String fcreatorid) {
        if (fcreatorid != null && !"null".equals(fcreatorid)) {
            this.fcreatorid = fcreatorid;
        } else {
            this.fcreatorid = "";
        }
    }

    public Date getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(Date fcreatetime) {
        // A null date is replaced with the time of this call, not the time the object was built,
        // so the value differs from the field's initializer.
        if (fcreatetime != null) {
            this.fcreatetime = fcreatetime;
        } else {
            this.fcreatetime = new Date();
        }
    }

    public String getFrecordtype() {
        return frecordtype;
    }

    public void setFrecordtype(String frecordtype) {
        if (frecordtype != null && !"null".equals(frecordtype)) {
            this.frecordtype = frecordtype;
        } else {
            this.frecordtype = "";
        }
    }

    public Float getFmoney() {
        return fmoney;
    }

    public void setFmoney(Float fmoney) {
        // A null amount becomes 0f, so the model sees a missing amount and a zero amount as the
        // same value. Amounts are held as Float, so values beyond about seven significant digits
        // lose precision before reaching the model.
        if (fmoney != null) {
            this.fmoney = fmoney;
        } else {
            this.fmoney = 0f;
        }
    }

    public String getFfeetype() {
        return ffeetype;
    }

    public void setFfeetype(String ffeetype) {
        if (ffeetype != null && !"null".equals(ffeetype)) {
            this.ffeetype = ffeetype;
        } else {
            this.ffeetype = "";
        }
    }

    public String getFisneedimage() {
        return fisneedimage;
    }

    public void setFisneedimage(String fisneedimage) {
        // Whether an image is needed is a separate text flag; it is not cross-checked against
        // fimageok here.
        if (fisneedimage != null && !"null".equals(fisneedimage)) {
            this.fisneedimage = fisneedimage;
        } else {
            this.fisneedimage = "";
        }
    }

    public String getFcreditlevel() {

        return fcreditlevel;
    }
    public void setFcreditlevel(String fcreditlevel) {
        if (fcreditlevel != null && !"null".equals(fcreditlevel)) {
            this.fcreditlevel = fcreditlevel;
        } else {
            this.fcreditlevel = "";
        }
    }

    public Float getFcreditvalue() {
        return fcreditvalue;
    }

    public void setFcreditvalue(Float fcreditvalue) {
        // Credit value follows the same Float rule as fmoney: null becomes 0f, so no credit value
        // and a credit value of zero look alike.
        if (fcreditvalue != null) {
            this.fcreditvalue = fcreditvalue;
        } else {
            this.fcreditvalue = 0f;
        }
    }

    public String getFuser() {
        return fuser;
    }

    public void setFuser(String fuser) {
        if (fuser != null && !"null".equals(fuser)) {
            this.fuser = fuser;
        } else {
            this.fuser = "";
        }
    }

    public Float getFunqualifiedtotalnum() {
        return funqualifiedtotalnum;
    }

    public void setFunqualifiedtotalnum(Float funqualifiedtotalnum) {
        // The count is kept as a Float, and null becomes 0f, so an unknown history count is sent
        // as zero.
        if (funqualifiedtotalnum != null) {
            this.funqualifiedtotalnum = funqualifiedtotalnum;
        } else {
            this.funqualifiedtotalnum = 0f;
        }
    }

    public String getFyzjimported() {
        return fyzjimported;
    }

    public void setFyzjimported(String fyzjimported) {
        // Flags like this one are kept as text, so "0", "1" and "" are three distinct values in
        // the JSON; a null input gives "".
        if (fyzjimported != null && !"null".equals(fyzjimported)) {
            this.fyzjimported = fyzjimported;
        } else {
            this.fyzjimported = "";
        }
    }

    public String getForgpatternid() {
        return forgpatternid;
    }

    public void setForgpatternid(String forgpatternid) {
        if (forgpatternid != null && !"null".equals(forgpatternid)) {
            this.forgpatternid = forgpatternid;
        } else {
            this.forgpatternid = "";
        }

    }

    public String getFispurchase() {
        return fispurchase;
    }

    public void setFispurchase(String fispurchase) {
        if (fispurchase != null && !"null".equals(fispurchase)) {
            this.fispurchase = fispurchase;
        } else {
            this.fispurchase = "";
        }
    }

    public String getFissale() {
        return fissale;
    }

    public void setFissale(String fissale) {
        if (fissale != null && !"null".equals(fissale)) {
            this.fissale = fissale;
        } else {
            this.fissale = "";
        }
    }

    public String getFisinventory() {
        return fisinventory;
    }

    public void setFisinventory(String fisinventory) {
        if (fisinventory != null && !"null".equals(fisinventory)) {
            this.fisinventory = fisinventory;
        } else {
            this.fisinventory = "";
        }
    }

    public String getFisaccounting() {
        return fisaccounting;
    }

    public void setFisaccounting(String fisaccounting) {
        if (fisaccounting != null && !"null".equals(fisaccounting)) {
            this.fisaccounting = fisaccounting;
        } else {
            this.fisaccounting = "";
        }
    }

    public Date getFcreatetime_org() {
        return fcreatetime_org;
    }

    public void setFcreatetime_org(Date fcreatetime_org) {
        // As with fcreatetime, null becomes the time of this call.
        if (fcreatetime_org != null) {
            this.fcreatetime_org = fcreatetime_org;
        } else {
            this.fcreatetime_org = new Date();
        }
    }

    public String getFisbizorg() {

        return fisbizorg;
    }
    public void setFisbizorg(String fisbizorg) {

        if (fisbizorg != null && !"null".equals(fisbizorg)) {
            this.fisbizorg = fisbizorg;
        } else {
            this.fisbizorg = "";
        }
    }

    public String getFgender() {
        return fgender;
    }

    public void setFgender(String fgender) {
        // The gender codes are not checked; any non-null text other than "null", including an
        // out-of-range code, is stored as given.
        if (fgender != null && !"null".equals(fgender)) {
            this.fgender = fgender;
        } else {
            this.fgender = "";
        }
    }

    public String getFusertype() {
        return fusertype;
    }

    public void setFusertype(String fusertype) {
        if (fusertype != null && !"null".equals(fusertype)) {
            this.fusertype = fusertype;
        } else {
            this.fusertype = "";
        }
    }

    public Date getFcreatetime_user() {
        return fcreatetime_user;
    }

    public void setFcreatetime_user(Date fcreatetime_user) {
        if (fcreatetime_user != null) {
            this.fcreatetime_user = fcreatetime_user;
        } else {
            this.fcreatetime_user = new Date();
        }
    }

    public String getFstate() {
        return fstate;
    }

    public void setFstate(String fstate) {
        // State codes are passed through unchecked; the literal "null" becomes "", just as a real
        // null does.
        if (fstate != null && !"null".equals(fstate)) {
            this.fstate = fstate;
        } else {
            this.fstate = "";
        }
    }

    public List<String> getWithdrawal() {
        return withdrawal;
    }

    public void setWithdrawal(List<String> withdrawal) {
        // The given list is stored by reference, so later changes by the caller show up here and
        // in the JSON. A null falls back to Collections.emptyList(), which rejects add and remove.
        if (withdrawal != null) {
            this.withdrawal = withdrawal;
        } else {
            this.withdrawal = Collections.emptyList();
        }
    }

    public List<String> getBreakrule() {
        return breakrule;
    }

    public void setBreakrule(List<String> breakrule) {
        // Same reference and fallback rules as setWithdrawal.
        if (breakrule != null) {
            this.breakrule = breakrule;
        } else {
            this.breakrule = Collections.emptyList();
        }
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        // Values such as INIT or recheck are not validated; anything other than null or "null" is
        // stored.
        if (operation != null && !"null".equals(operation)) {
            this.operation = operation;
        } else {
            this.operation = "";
        }
    }

    public String getFruleresult() {
        return fruleresult;
    }

    public void setFruleresult(String fruleresult) {
        // There is no fallback here: passing null undoes the empty string set by the constructor.
        this.fruleresult = fruleresult;
    }

    public String toJsonString() {
        // fastjson builds the JSON from the getters, so a field added without a getter is left out
        // of the model input.
        return JSON.toJSONString(this);
    }
}
