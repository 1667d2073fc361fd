/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

/**
 * Editing of a formula text field by buttons: text goes in at the cursor, backspace removes the
 * character before it. The cursor position is kept in the page cache.
 */
public final class FormulaEditHelper {
    private FormulaEditHelper() {
    }

    private static String cursorKey(String exprKey) {
        return "formulaedit_cursor_" + exprKey;
    }

    private static String text(IFormView view, String exprKey) {
        Object v = view.getModel().getValue(exprKey);
        return v == null ? "" : String.valueOf(v);
    }

    private static int cursor(IFormView view, String exprKey, String text) {
        String c = view.getPageCache().get(cursorKey(exprKey));
        int i = c == null ? text.length() : Integer.parseInt(c);
        return Math.max(0, Math.min(i, text.length()));
    }

    public static void setCursorIndex(IFormView view, String exprKey, int index) {
        view.getPageCache().put(cursorKey(exprKey), String.valueOf(index));
    }

    public static void insertExpression(IFormView view, String sourceKey, String exprKey, String insert) {
        String text = text(view, exprKey);
        int at = cursor(view, exprKey, text);
        String add = insert == null ? "" : insert;
        view.getModel().setValue(exprKey, text.substring(0, at) + add + text.substring(at));
        setCursorIndex(view, exprKey, at + add.length());
    }

    public static void backSpaceExpression(IFormView view, String sourceKey, String exprKey) {
        String text = text(view, exprKey);
        int at = cursor(view, exprKey, text);
        if (at == 0) {
            return;
        }
        view.getModel().setValue(exprKey, text.substring(0, at - 1) + text.substring(at));
        setCursorIndex(view, exprKey, at - 1);
    }
}
