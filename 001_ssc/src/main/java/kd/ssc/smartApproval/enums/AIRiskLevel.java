/*
 * Maps an approval prediction and a rule-check outcome to one of three risk levels. Each level
 * carries a localized label, a display color and a background image. getAIRiskLevel picks the
 * level, and the instance getters then give a view what it needs to render it, with the image URL
 * built from the key through getBackgroundImgKey.
 */
package kd.ssc.smartApproval.enums;

import kd.bos.url.UrlService;
import kd.ssc.enums.MultiLangEnumBridge;

public enum AIRiskLevel {

    LOW_RISK("dfx", new MultiLangEnumBridge("低风险", "AIRiskLevel_0", "ssc-task-common"), "#276FF5"),
    MEDIUM_RISK("zfx", new MultiLangEnumBridge("中风险", "AIRiskLevel_1", "ssc-task-common"), "#FF991C"),
    HIGH_RISK("gfx", new MultiLangEnumBridge("高风险", "AIRiskLevel_2", "ssc-task-common"), "#FB2323");

    private static final String BACKGROUND_IMG_KEY_PREFIX = "/icons/pc/other/cwy_";
    private static final String BACKGROUND_IMG_KEY_SUFFIX = ".png";

    private final String key;
    private final MultiLangEnumBridge bridge;
    private final String color;

    AIRiskLevel(String key, MultiLangEnumBridge bridge, String color) {
        this.key = key;
        this.bridge = bridge;
        this.color = color;
    }

    /**
     * Joins the prefix, the key and the suffix, so LOW_RISK gives "/icons/pc/other/cwy_dfx.png".
     */
    public String getBackgroundImgKey() {
        return BACKGROUND_IMG_KEY_PREFIX + key + BACKGROUND_IMG_KEY_SUFFIX;
    }

    public String getBackgroundImgUrl() {
        String key = getBackgroundImgKey();
        return UrlService.getImageFullUrl(key);
    }

    public String getText() {
        return bridge.loadKDString();
    }

    public String getColor() {
        return color;
    }

    /**
     * 根据 预测通过情况和规则引擎检查结果情况获取风险等级
     *
     * @param predictPass 预测通过情况：通过或不通过
     * @param schemaPass  规则引擎检查：通过、不通过、未检查（空值）
     * @return 风险等级：低风险、中风险、高风险
     * 空值返回  null
     */
    public static AIRiskLevel getAIRiskLevel(IsPassEnum predictPass, Boolean schemaPass) {

        if (predictPass == null) {
            return null;
        }
        if (schemaPass == null) { // 未检查
            return predictPass == IsPassEnum.pass ? LOW_RISK : HIGH_RISK;
        }

        // This line is reached only when both inputs are non-null, so unboxing schemaPass cannot
        // throw here.
        if (predictPass == IsPassEnum.pass && schemaPass) {
            return LOW_RISK;
        }

        // A failed rule check yields HIGH_RISK whatever the prediction, so the only case left for
        // MEDIUM_RISK is unPass with a passed rule check.
        if (!schemaPass) {
            return HIGH_RISK;
        }

        return MEDIUM_RISK;

    }


}
