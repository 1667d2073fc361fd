/*
 * Holds the control keys and operation codes of the four voucher buttons, plus four shared
 * instances that pair each code with its display name. It is a plain class used like an enum: the
 * constructor is private, so PREVIEW, CHECK, SAVE and DELETE are the only instances.
 */
package kd.ssc.task.common;

/**
 * 处理中心凭证按钮枚举
 */
public class VoucherBtnEnum {

    /**
     * 预览凭证[基础资料-凭证模板中“预览凭证”]
     */
    public static final String PREVIEWVOUCHER_BTN = "viewvoucherbtn";

    /**
     * 查看凭证[工作台-凭证如何操作与下方的”查看凭证“]
     */
    public static final String CHECKVOUCHER_BTN = "checkvoucherbtn";

    /**
     * 生成凭证[工作台-凭证如何操作与下方的”生成凭证“]
     */
    public static final String SAVEVOUCHER_BTN = "savevoucherbtn";

    /**
     * 删除凭证[工作台-处理中]更多中的”删除凭证“]
     */
    public static final String DELETEVOUCHER_BTN = "deletevoucherbtn";

    /**
     * 预览凭证[基础资料-凭证模板中“预览凭证”]
     */
    public static final String PREVIEWVOUCHER = "1";

    /**
     * 查看凭证[工作台-凭证如何操作与下方的”查看凭证“]
     */
    public static final String CHECKVOUCHER = "2";

    /**
     * 生成凭证[工作台-凭证如何操作与下方的”生成凭证“]
     */
    public static final String SAVEVOUCHER = "3";

    /**
     * 删除凭证[工作台-处理中]更多中的”删除凭证“]
     */
    public static final String DELETEVOUCHER = "4";
    
    public static final String PREVIEWVOUCHER_NAME = "预览凭证";
    
    public static final String CHECKVOUCHER_NAME = "查看凭证";
    
    public static final String SAVEVOUCHER_NAME = "生成凭证";
    
    public static final String DELETEVOUCHER_NAME = "删除凭证";
    
    /**
     * PREVIEW carries code "1" and name PREVIEWVOUCHER_NAME; value() returns the code and
     * getName() the name, with no localization.
     */
    public static final VoucherBtnEnum PREVIEW = new VoucherBtnEnum(PREVIEWVOUCHER,PREVIEWVOUCHER_NAME);
    
    public static final VoucherBtnEnum CHECK = new VoucherBtnEnum(CHECKVOUCHER,CHECKVOUCHER_NAME);
    
    public static final VoucherBtnEnum SAVE= new VoucherBtnEnum(SAVEVOUCHER,SAVEVOUCHER_NAME);
    
    public static final VoucherBtnEnum DELETE= new VoucherBtnEnum(DELETEVOUCHER,DELETEVOUCHER_NAME);

    /**
     * value holds an operation code from "1" to "4"; the *_BTN constants hold the control keys,
     * which are a separate set.
     */
    private final String value;
    
    private final String name;
    
    private VoucherBtnEnum(String operation , String name){
        this.name = name;
        this.value = operation;
    }
    public String value() {
        return value;
    }
    
    public String getName() {
        return name;
    }
    
}
