/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import java.util.Map;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private Object inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public Object getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }

    public void setInlineStyleCss(Map<String, Object> css) {
        this.inlineStyleCss = css;
    }

    @Override
    public String toString() {
        return String.valueOf(showType) + (targetKey == null ? "" : "@" + targetKey);
    }
}
