/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata;

public class MetaBuildContext {
    private String lang;
    private boolean designTime;

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean isDesignTime() {
        return designTime;
    }

    public void setDesignTime(boolean designTime) {
        this.designTime = designTime;
    }
}
