/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

/** A stored formula: expression, its description and its translation (a JSON bean). */
public class CRFormula {
    private String expression;
    private LocaleString description = new LocaleString();
    private String exprDesc;
    private LocaleString localeExprTran = new LocaleString();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public LocaleString getLocaleExprTran() {
        return localeExprTran;
    }

    public void setLocaleExprTran(LocaleString localeExprTran) {
        this.localeExprTran = localeExprTran;
    }

    /** The translated expression in the current language. */
    public String getExprTran() {
        return localeExprTran == null ? null : localeExprTran.getLocaleValue();
    }

    public void setExprTran(String exprTran) {
        if (localeExprTran == null) {
            localeExprTran = new LocaleString();
        }
        localeExprTran.setLocaleValue(exprTran);
    }
}
