/* Stand-in for the host platform: the one small evaluator of the SQL-like expressions that DataSet operations take. */
package stubhost.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A parsed expression: field paths, literals, arithmetic, comparisons, in, like, is null, and/or/not, case, functions. */
public final class Expr {

    /** Where names are looked up while evaluating. */
    public interface Scope {
        /** Value of a field; throws IllegalArgumentException when there is no such name. */
        Object get(String name);

        /** Rows of the current group when aggregates are evaluated, else null. */
        default List<Scope> group() {
            return null;
        }
    }

    interface Node {
        Object eval(Scope s);
    }

    private final Node node;
    private final String text;
    private final String fieldName;
    private java.util.Set<String> variables = new java.util.LinkedHashSet<>();

    private Expr(Node node, String text, String fieldName) {
        this.node = node;
        this.text = text;
        this.fieldName = fieldName;
    }

    /** Names of the fields or variables the expression reads, in order of appearance. */
    public java.util.Set<String> variables() {
        return variables;
    }

    public Object eval(Scope s) {
        return node.eval(s);
    }

    public boolean test(Scope s) {
        return Boolean.TRUE.equals(Values.toBoolean(node.eval(s)));
    }

    public String text() {
        return text;
    }

    /** Field path when the expression is only a field reference, else null. */
    public String fieldName() {
        return fieldName;
    }

    public static Expr parse(String text) {
        return parse(text, false);
    }

    /**
     * Parses an expression; in formula mode ("excel") double quotes delimit strings, a leading '='
     * is dropped and AND(...)/OR(...)/IF(...) are functions.
     */
    public static Expr parse(String text, boolean formula) {
        String src = text;
        if (formula && src.trim().startsWith("=")) {
            src = src.trim().substring(1);
        }
        Parser p = new Parser(src, formula);
        Node n = p.expr();
        if (p.peek().kind != 'E') {
            throw new IllegalArgumentException("unexpected '" + p.peek().text + "' in expression: " + text);
        }
        Expr e = new Expr(n, text.trim(), p.lastFieldOnly(n));
        e.variables = p.vars;
        return e;
    }

    /** A select item: expression with optional alias ("a + b as c", "sum(x) total"). */
    public static final class Item {
        public final Expr expr;
        public final String name;

        Item(Expr expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    public static Item item(String text) {
        Parser p = new Parser(text);
        Node n = p.expr();
        String alias = null;
        Tok t = p.peek();
        if (t.kind == 'I' && t.text.equalsIgnoreCase("as")) {
            p.next();
            alias = p.next().text;
        } else if (t.kind == 'I' || t.kind == 'S') {
            alias = p.next().text;
        }
        if (p.peek().kind != 'E') {
            throw new IllegalArgumentException("unexpected '" + p.peek().text + "' in select item: " + text);
        }
        String field = p.lastFieldOnly(n);
        String body = text.trim();
        Expr e = new Expr(n, body, field);
        String name = alias != null ? alias : (field != null ? field : body);
        return new Item(e, name);
    }

    /** Splits "a, f(b, c) as d" at top-level commas. */
    public static List<String> splitTop(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    // ---------------------------------------------------------------- tokens

    static final class Tok {
        final char kind; // N number, S string, I identifier, O operator, E end
        final String text;
        final Object value;

        Tok(char kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }

        boolean is(String s) {
            return (kind == 'O' || kind == 'I') && text.equalsIgnoreCase(s);
        }
    }

    static List<Tok> lex(String s) {
        return lex(s, false);
    }

    static List<Tok> lex(String s, boolean formula) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || (formula && c == '"')) {
                final char q = c;
                StringBuilder b = new StringBuilder();
                i++;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == q) {
                        if (i + 1 < n && s.charAt(i + 1) == q) {
                            b.append(q);
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    b.append(d);
                    i++;
                }
                i++;
                out.add(new Tok('S', b.toString(), b.toString()));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int st = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String num = s.substring(st, i);
                char suffix = i < n && (i + 1 >= n || !Character.isLetterOrDigit(s.charAt(i + 1)) && s.charAt(i + 1) != '_')
                        ? Character.toLowerCase(s.charAt(i)) : ' ';
                if (suffix == 'l') {
                    i++;
                }
                Object v;
                if (suffix == 'd' || suffix == 'f') {
                    // a typed literal such as 1.0000d or 2f: a double
                    i++;
                    v = Double.valueOf(num);
                } else if (num.contains(".")) {
                    v = new BigDecimal(num);
                } else {
                    long l = Long.parseLong(num);
                    v = (l <= Integer.MAX_VALUE) ? (Object) (int) l : (Object) l;
                }
                out.add(new Tok('N', num, v));
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '`' || c == '"' || c == '[') {
                StringBuilder b = new StringBuilder();
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == '`' || d == '"' || d == '[') {
                        char close = d == '[' ? ']' : d;
                        int e = s.indexOf(close, i + 1);
                        b.append(s, i + 1, e);
                        i = e + 1;
                    } else if (Character.isLetterOrDigit(d) || d == '_' || d == '$' || d == '.') {
                        b.append(d);
                        i++;
                    } else {
                        break;
                    }
                }
                out.add(new Tok('I', b.toString(), null));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals(">=") || two.equals("<=") || two.equals("<>") || two.equals("!=") || two.equals("==")
                        || two.equals("||") || two.equals("&&")) {
                    out.add(new Tok('O', two, null));
                    i += 2;
                } else if ("()+-*/%=<>,!".indexOf(c) >= 0) {
                    out.add(new Tok('O', String.valueOf(c), null));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected character '" + c + "' in expression: " + s);
                }
            }
        }
        out.add(new Tok('E', "<end>", null));
        return out;
    }

    // ---------------------------------------------------------------- parser

    static final class FieldRef implements Node {
        final String name;

        FieldRef(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Scope s) {
            return s.get(name);
        }
    }

    static final class Parser {
        final String src;
        final List<Tok> toks;
        final java.util.Set<String> vars = new java.util.LinkedHashSet<>();
        int pos;

        Parser(String src) {
            this(src, false);
        }

        Parser(String src, boolean formula) {
            this.src = src;
            this.toks = lex(src, formula);
        }

        Tok peek() {
            return toks.get(pos);
        }

        Tok peek(int k) {
            return toks.get(Math.min(pos + k, toks.size() - 1));
        }

        Tok next() {
            Tok t = toks.get(pos);
            if (t.kind != 'E') {
                pos++;
            }
            return t;
        }

        boolean accept(String s) {
            if (peek().is(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!accept(s)) {
                throw new IllegalArgumentException("expected '" + s + "' but found '" + peek().text + "' in: " + src);
            }
        }

        String lastFieldOnly(Node n) {
            return n instanceof FieldRef ? ((FieldRef) n).name : null;
        }

        Node expr() {
            return or();
        }

        Node or() {
            Node l = and();
            while (peek().is("or")) {
                next();
                final Node a = l;
                final Node b = and();
                l = s -> Boolean.TRUE.equals(Values.toBoolean(a.eval(s))) || Boolean.TRUE.equals(Values.toBoolean(b.eval(s)));
            }
            return l;
        }

        Node and() {
            Node l = not();
            while (peek().is("and") || peek().is("&&")) {
                next();
                final Node a = l;
                final Node b = not();
                l = s -> Boolean.TRUE.equals(Values.toBoolean(a.eval(s))) && Boolean.TRUE.equals(Values.toBoolean(b.eval(s)));
            }
            return l;
        }

        Node not() {
            if (peek().is("not") || peek().is("!")) {
                next();
                final Node a = not();
                return s -> {
                    Boolean v = Values.toBoolean(a.eval(s));
                    return v == null ? null : !v;
                };
            }
            return cmp();
        }

        Node cmp() {
            final Node l = add();
            Tok t = peek();
            if (t.kind == 'O' && ("=".equals(t.text) || "==".equals(t.text))) {
                next();
                final Node r = add();
                return s -> Values.eq(l.eval(s), r.eval(s));
            }
            if (t.kind == 'O' && ("<>".equals(t.text) || "!=".equals(t.text))) {
                next();
                final Node r = add();
                return s -> {
                    Object a = l.eval(s);
                    Object b = r.eval(s);
                    return a != null && b != null && !Values.eq(a, b);
                };
            }
            if (t.kind == 'O' && (">".equals(t.text) || ">=".equals(t.text) || "<".equals(t.text) || "<=".equals(t.text))) {
                next();
                final String op = t.text;
                final Node r = add();
                return s -> {
                    Object a = l.eval(s);
                    Object b = r.eval(s);
                    if (a == null || b == null) {
                        return false;
                    }
                    int c = Values.compare(a, b);
                    switch (op) {
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        case "<":
                            return c < 0;
                        default:
                            return c <= 0;
                    }
                };
            }
            if (t.is("is")) {
                next();
                final boolean neg = accept("not");
                expect("null");
                return s -> (l.eval(s) == null) != neg;
            }
            boolean neg = false;
            if (t.is("not") && (peek(1).is("in") || peek(1).is("like") || peek(1).is("between"))) {
                next();
                neg = true;
            }
            final boolean negate = neg;
            if (accept("in")) {
                expect("(");
                final List<Node> items = new ArrayList<>();
                if (!peek().is(")")) {
                    do {
                        items.add(add());
                    } while (accept(","));
                }
                expect(")");
                return s -> {
                    Object a = l.eval(s);
                    if (a == null) {
                        return false;
                    }
                    boolean found = false;
                    for (Node it : items) {
                        Object v = it.eval(s);
                        if (v instanceof Collection) {
                            for (Object o : (Collection<?>) v) {
                                found |= Values.eq(a, o);
                            }
                        } else if (v instanceof Object[]) {
                            for (Object o : (Object[]) v) {
                                found |= Values.eq(a, o);
                            }
                        } else {
                            found |= Values.eq(a, v);
                        }
                        if (found) {
                            break;
                        }
                    }
                    return found != negate;
                };
            }
            if (accept("like")) {
                final Node r = add();
                return s -> {
                    Object a = l.eval(s);
                    return a != null && Values.like(a, r.eval(s)) != negate;
                };
            }
            if (accept("between")) {
                final Node lo = add();
                expect("and");
                final Node hi = add();
                return s -> {
                    Object a = l.eval(s);
                    Object x = lo.eval(s);
                    Object y = hi.eval(s);
                    if (a == null || x == null || y == null) {
                        return false;
                    }
                    return (Values.compare(a, x) >= 0 && Values.compare(a, y) <= 0) != negate;
                };
            }
            return l;
        }

        Node add() {
            Node l = mul();
            while (peek().is("+") || peek().is("-") || peek().is("||")) {
                final String op = next().text;
                final Node a = l;
                final Node b = mul();
                if ("||".equals(op)) {
                    l = s -> {
                        Object x = a.eval(s);
                        Object y = b.eval(s);
                        return x == null || y == null ? null : Values.toStr(x) + Values.toStr(y);
                    };
                } else {
                    final char c = op.charAt(0);
                    l = s -> Values.arith(c, a.eval(s), b.eval(s));
                }
            }
            return l;
        }

        Node mul() {
            Node l = unary();
            while (peek().is("*") || peek().is("/") || peek().is("%")) {
                final char c = next().text.charAt(0);
                final Node a = l;
                final Node b = unary();
                l = s -> Values.arith(c, a.eval(s), b.eval(s));
            }
            return l;
        }

        Node unary() {
            if (accept("-")) {
                final Node a = unary();
                return s -> Values.negate(a.eval(s));
            }
            if (accept("+")) {
                return unary();
            }
            return primary();
        }

        Node primary() {
            Tok t = next();
            if (t.kind == 'N' || t.kind == 'S') {
                final Object v = t.value;
                return s -> v;
            }
            if (t.is("(")) {
                Node n = expr();
                expect(")");
                return n;
            }
            if (t.kind == 'I') {
                String w = t.text.toLowerCase(Locale.ROOT);
                if (w.equals("null")) {
                    return s -> null;
                }
                if (w.equals("true")) {
                    return s -> Boolean.TRUE;
                }
                if (w.equals("false")) {
                    return s -> Boolean.FALSE;
                }
                if (w.equals("case")) {
                    return caseExpr();
                }
                if (w.equals("cast") && peek().is("(")) {
                    next();
                    final Node v = expr();
                    expect("as");
                    final String type = next().text.toLowerCase(Locale.ROOT);
                    if (accept("(")) {
                        while (!accept(")")) {
                            next();
                        }
                    }
                    expect(")");
                    return s -> Functions.cast(v.eval(s), type);
                }
                if (peek().is("(")) {
                    next();
                    boolean distinct = accept("distinct");
                    final List<Node> args = new ArrayList<>();
                    if (accept("*")) {
                        args.add(s -> Boolean.TRUE);
                    } else if (!peek().is(")")) {
                        do {
                            args.add(expr());
                        } while (accept(","));
                    }
                    expect(")");
                    return Functions.call(w, args, distinct);
                }
                vars.add(t.text);
                return new FieldRef(t.text);
            }
            throw new IllegalArgumentException("unexpected '" + t.text + "' in expression: " + src);
        }

        Node caseExpr() {
            Node subject = null;
            if (!peek().is("when")) {
                subject = expr();
            }
            final List<Node[]> arms = new ArrayList<>();
            while (accept("when")) {
                Node c = expr();
                expect("then");
                Node v = expr();
                arms.add(new Node[] {c, v});
            }
            Node els = null;
            if (accept("else")) {
                els = expr();
            }
            expect("end");
            final Node subj = subject;
            final Node elseNode = els;
            return s -> {
                Object sv = subj == null ? null : subj.eval(s);
                for (Node[] arm : arms) {
                    boolean hit = subj == null ? Boolean.TRUE.equals(Values.toBoolean(arm[0].eval(s)))
                            : Values.eq(sv, arm[0].eval(s));
                    if (hit) {
                        return arm[1].eval(s);
                    }
                }
                return elseNode == null ? null : elseNode.eval(s);
            };
        }
    }

    // ---------------------------------------------------------------- functions

    static final class Functions {
        static Object cast(Object v, String type) {
            if (v == null) {
                return null;
            }
            switch (type) {
                case "int":
                case "integer":
                case "smallint":
                case "tinyint":
                    return Values.toInteger(v);
                case "long":
                case "bigint":
                    return Values.toLong(v);
                case "decimal":
                case "numeric":
                case "bigdecimal":
                case "number":
                    return Values.toDecimal(v);
                case "double":
                case "float":
                    return Values.toDouble(v);
                case "boolean":
                    return Values.toBoolean(v);
                case "date":
                case "timestamp":
                case "datetime":
                    return Values.toTimestamp(v);
                default:
                    return Values.toStr(v);
            }
        }

        static Node call(final String name, final List<Node> args, final boolean distinct) {
            switch (name) {
                case "sum":
                case "count":
                case "max":
                case "min":
                case "avg":
                    return s -> aggregate(name, args.get(0), distinct, s);
                default:
                    return s -> {
                        List<Object> v = new ArrayList<>(args.size());
                        for (Node a : args) {
                            v.add(a.eval(s));
                        }
                        return apply(name, v);
                    };
            }
        }

        static Object aggregate(String name, Node arg, boolean distinct, Scope s) {
            List<Scope> rows = s.group();
            if (rows == null) {
                // outside a group, an aggregate of a value that is a collection (a formula variable
                // holding many rows' values) runs over its elements
                Object many = arg.eval(s);
                if (!(many instanceof java.util.Collection)) {
                    throw new IllegalArgumentException("aggregate " + name + "() outside a group");
                }
                List<Object> vals = new ArrayList<>();
                java.util.Set<Object> seen = new java.util.HashSet<>();
                for (Object v : (java.util.Collection<?>) many) {
                    if (v != null && (!distinct || seen.add(Values.key(v)))) {
                        vals.add(v);
                    }
                }
                return Aggs.compute(name, vals);
            }
            List<Object> vals = new ArrayList<>();
            java.util.Set<Object> seen = new java.util.HashSet<>();
            for (Scope r : rows) {
                Object v = arg.eval(r);
                if (v != null && (!distinct || seen.add(Values.key(v)))) {
                    vals.add(v);
                }
            }
            return Aggs.compute(name, vals);
        }

        static Calendar cal(Object v) {
            Date d = Values.toDate(v);
            if (d == null) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c;
        }

        static String javaFormat(String f) {
            return f.replace("YYYY", "yyyy").replace("YY", "yy").replace("DD", "dd").replace("HH24", "HH")
                    .replace("hh24", "HH").replace("MI", "mm").replace("mi", "mm").replace("SS", "ss")
                    .replace("%Y", "yyyy").replace("%m", "MM").replace("%d", "dd").replace("%H", "HH")
                    .replace("%i", "mm").replace("%s", "ss");
        }

        static Object apply(String name, List<Object> a) {
            Object x = a.isEmpty() ? null : a.get(0);
            switch (name) {
                case "year":
                case "month":
                case "day":
                case "dayofmonth":
                case "hour":
                case "minute":
                case "second":
                case "quarter":
                case "week":
                case "dayofweek": {
                    Calendar c = cal(x);
                    if (c == null) {
                        return null;
                    }
                    switch (name) {
                        case "year":
                            return c.get(Calendar.YEAR);
                        case "month":
                            return c.get(Calendar.MONTH) + 1;
                        case "hour":
                            return c.get(Calendar.HOUR_OF_DAY);
                        case "minute":
                            return c.get(Calendar.MINUTE);
                        case "second":
                            return c.get(Calendar.SECOND);
                        case "quarter":
                            return c.get(Calendar.MONTH) / 3 + 1;
                        case "week":
                            return c.get(Calendar.WEEK_OF_YEAR);
                        case "dayofweek":
                            return c.get(Calendar.DAY_OF_WEEK);
                        default:
                            return c.get(Calendar.DAY_OF_MONTH);
                    }
                }
                case "to_char":
                case "date_format":
                case "format": {
                    if (x == null) {
                        return null;
                    }
                    if (a.size() > 1 && !(x instanceof Date) && !(x instanceof Number)) {
                        // a stored date given as text formats as that date
                        try {
                            x = Values.toDate(x);
                        } catch (IllegalArgumentException notADate) {
                            return Values.toStr(x);
                        }
                    }
                    if (x instanceof Date && a.size() > 1) {
                        return new SimpleDateFormat(javaFormat(Values.toStr(a.get(1)))).format((Date) x);
                    }
                    return Values.toStr(x);
                }
                case "to_date":
                case "to_timestamp": {
                    if (x == null) {
                        return null;
                    }
                    if (a.size() > 1 && !(x instanceof Date)) {
                        try {
                            return new Timestamp(new SimpleDateFormat(javaFormat(Values.toStr(a.get(1)))).parse(Values.toStr(x)).getTime());
                        } catch (java.text.ParseException e) {
                            throw new IllegalArgumentException(e.getMessage(), e);
                        }
                    }
                    return Values.toTimestamp(x);
                }
                case "to_number":
                    return Values.toDecimal(x);
                case "now":
                case "getdate":
                case "sysdate":
                case "current_timestamp":
                    return new Timestamp(System.currentTimeMillis());
                case "substring":
                case "substr": {
                    if (x == null) {
                        return null;
                    }
                    String str = Values.toStr(x);
                    int start = Math.max(Values.toInteger(a.get(1)) - 1, 0);
                    if (start > str.length()) {
                        return "";
                    }
                    int end = a.size() > 2 ? Math.min(str.length(), start + Values.toInteger(a.get(2))) : str.length();
                    return str.substring(start, Math.max(start, end));
                }
                case "concat": {
                    StringBuilder b = new StringBuilder();
                    for (Object o : a) {
                        if (o == null) {
                            return null;
                        }
                        b.append(Values.toStr(o));
                    }
                    return b.toString();
                }
                case "ifnull":
                case "isnull":
                case "nvl":
                case "coalesce":
                    if (a.size() == 1) {
                        return x == null;
                    }
                    for (Object o : a) {
                        if (o != null) {
                            return o;
                        }
                    }
                    return null;
                case "and": {
                    for (Object o : a) {
                        if (!Boolean.TRUE.equals(Values.toBoolean(o))) {
                            return false;
                        }
                    }
                    return true;
                }
                case "or": {
                    for (Object o : a) {
                        if (Boolean.TRUE.equals(Values.toBoolean(o))) {
                            return true;
                        }
                    }
                    return false;
                }
                case "isblank":
                    return x == null || Values.toStr(x).trim().isEmpty();
                case "if":
                case "iif":
                    return Boolean.TRUE.equals(Values.toBoolean(x)) ? a.get(1) : a.get(2);
                case "abs":
                    return x == null ? null : (Values.compare(x, 0) < 0 ? Values.negate(x) : x);
                case "round": {
                    if (x == null) {
                        return null;
                    }
                    int scale = a.size() > 1 ? Values.toInteger(a.get(1)) : 0;
                    return Values.toDecimal(x).setScale(scale, RoundingMode.HALF_UP);
                }
                case "ceil":
                case "ceiling":
                    return x == null ? null : Values.toDecimal(x).setScale(0, RoundingMode.CEILING).longValue();
                case "floor":
                    return x == null ? null : Values.toDecimal(x).setScale(0, RoundingMode.FLOOR).longValue();
                case "length":
                case "len":
                case "char_length":
                    return x == null ? null : Values.toStr(x).length();
                case "trim":
                    return x == null ? null : Values.toStr(x).trim();
                case "ltrim":
                    return x == null ? null : Values.toStr(x).replaceAll("^\\s+", "");
                case "rtrim":
                    return x == null ? null : Values.toStr(x).replaceAll("\\s+$", "");
                case "upper":
                    return x == null ? null : Values.toStr(x).toUpperCase(Locale.ROOT);
                case "lower":
                    return x == null ? null : Values.toStr(x).toLowerCase(Locale.ROOT);
                case "datediff": {
                    // datediff(unit, start, end) or datediff(end, start) in days
                    if (a.size() == 3) {
                        Date st = Values.toDate(a.get(1));
                        Date en = Values.toDate(a.get(2));
                        if (st == null || en == null) {
                            return null;
                        }
                        long ms = en.getTime() - st.getTime();
                        String unit = Values.toStr(x).toLowerCase(Locale.ROOT);
                        switch (unit) {
                            case "s":
                            case "ss":
                            case "second":
                                return ms / 1000L;
                            case "mi":
                            case "n":
                            case "minute":
                                return ms / 60000L;
                            case "h":
                            case "hh":
                            case "hour":
                                return ms / 3600000L;
                            default:
                                return ms / 86400000L;
                        }
                    }
                    Date en = Values.toDate(x);
                    Date st = Values.toDate(a.get(1));
                    if (st == null || en == null) {
                        return null;
                    }
                    return (en.getTime() - st.getTime()) / 86400000L;
                }
                case "tostring":
                case "str":
                    return Values.toStr(x);
                default:
                    throw new IllegalArgumentException("unknown function " + name + "()");
            }
        }
    }

    /** The built-in aggregates, used by GROUP BY and aggregate calls. */
    public static final class Aggs {
        private Aggs() {
        }

        public static Object compute(String name, List<Object> vals) {
            switch (name) {
                case "count":
                    return (long) vals.size();
                case "sum": {
                    if (vals.isEmpty()) {
                        return null;
                    }
                    Object acc = vals.get(0);
                    for (int i = 1; i < vals.size(); i++) {
                        acc = Values.arith('+', acc, vals.get(i));
                    }
                    if (acc instanceof Integer) {
                        acc = ((Integer) acc).longValue();
                    }
                    return acc instanceof String ? Values.toDecimal(acc) : acc;
                }
                case "avg": {
                    if (vals.isEmpty()) {
                        return null;
                    }
                    BigDecimal t = BigDecimal.ZERO;
                    for (Object v : vals) {
                        t = t.add(Values.toDecimal(v));
                    }
                    return t.divide(BigDecimal.valueOf(vals.size()), 10, RoundingMode.HALF_UP);
                }
                case "max":
                case "min": {
                    Object best = null;
                    for (Object v : vals) {
                        if (best == null || (name.equals("max") ? Values.compare(v, best) > 0 : Values.compare(v, best) < 0)) {
                            best = v;
                        }
                    }
                    return best;
                }
                default:
                    throw new IllegalArgumentException("unknown aggregate " + name);
            }
        }
    }

    /** A scope over a map of names, then a fallback scope. */
    public static Scope mapScope(final Map<String, Object> values, final Scope fallback) {
        return name -> {
            if (values != null) {
                if (values.containsKey(name)) {
                    return values.get(name);
                }
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) {
                        return e.getValue();
                    }
                }
            }
            if (fallback == null) {
                throw new IllegalArgumentException("unknown field " + name);
            }
            return fallback.get(name);
        };
    }
}
