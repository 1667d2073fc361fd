/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORMHint;
import stubhost.store.Paths;

/**
 * A condition "property cp value", joined left to right with further conditions by and/or
 * ((a and b) or c). It is evaluated on stored rows; dotted properties follow references and entries
 * (a row matches when any of its entry rows does, unless the entry row is fixed by the query).
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** Set for a constant condition such as 1=1 written in an expression. */
    private Boolean constant;
    private JoinSpec join;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter(boolean constant) {
        this.constant = constant;
        this.cp = "=";
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** A condition written as an expression with ? placeholders: "a >= ? and (b = 'x' or c in (1,2))". */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    /** A join to another entity: kept for the query; a left join lets every row through, an inner one needs a match. */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter, ORMHint.JoinHint hint, boolean isMainEntity) {
        QFilter f = new QFilter(true);
        f.property = property;
        f.join = new JoinSpec(joinProperty, joinFilter, hint);
        return f;
    }

    // ------------------------------------------------------------------ building

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** a and b as a new condition. */
    public static QFilter and(QFilter a, QFilter b) {
        return new QFilter(true).and(a).and(b);
    }

    public static QFilter or(QFilter a, QFilter b) {
        return new QFilter(false).or(a).or(b);
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.constant = constant;
        f.join = join;
        for (QFilterNest n : nests) {
            f.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return f;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            out.addAll(n.getFilter().getNests(true));
        }
        return out;
    }

    /** The fields this condition reads, with those of its nested conditions. */
    public List<String> properties() {
        List<String> out = new ArrayList<>();
        if (constant == null && property != null) {
            out.add(property);
        }
        for (QFilterNest n : nests) {
            out.addAll(n.getFilter().properties());
        }
        return out;
    }

    // ------------------------------------------------------------------ evaluation

    public boolean test(DynamicObject row) {
        return test(row, null);
    }

    /** ctx: entry rows fixed by the query, by entry path. */
    public boolean test(DynamicObject row, Map<String, DynamicObject> ctx) {
        boolean r = testSelf(row, ctx);
        for (QFilterNest n : nests) {
            if ("or".equals(n.getOp())) {
                r = r || n.getFilter().test(row, ctx);
            } else {
                r = r && n.getFilter().test(row, ctx);
            }
        }
        return r;
    }

    /**
     * The platform's ORM turns a filter into SQL that the database runs. Here each condition is
     * checked in Java against the values that Paths reads from the row.
     */
    private boolean testSelf(DynamicObject row, Map<String, DynamicObject> ctx) {
        if (join != null) {
            return join.test(row, property, ctx);
        }
        if (constant != null) {
            return constant;
        }
        if (property != null && property.trim().matches("-?\\d+(\\.\\d+)?")) {
            // a number as the property is an SQL constant ("1 = 0", "1 = 1")
            return compare(new java.math.BigDecimal(property.trim()));
        }
        List<Object> vals = Paths.values(row, property, ctx);
        if (vals.isEmpty()) {
            vals.add(null);
        }
        for (Object v : vals) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return Paths.equal(v, value);
            case "!=":
            case "<>":
                return !Paths.equal(v, value);
            case ">":
                return Paths.compare(v, value) > 0;
            case ">=":
                return Paths.compare(v, value) >= 0;
            case "<":
                return Paths.compare(v, value) < 0;
            case "<=":
                return Paths.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return Paths.like(v, value);
            case "not like":
                return !Paths.like(v, value);
            case "ftlike":
            case "match":
                return value != null && String.valueOf(Paths.plain(v)).toLowerCase()
                        .contains(String.valueOf(Paths.plain(value)).replace("%", "").toLowerCase());
            case "is null":
                return Paths.isNull(v);
            case "is not null":
                return !Paths.isNull(v);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object m : Paths.members(value)) {
            if (Paths.equal(v, m)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ text forms

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        if (constant != null) {
            o.put("constant", constant);
        }
        o.put("property", property);
        o.put("cp", cp);
        Object v = value;
        if (v != null && v.getClass().isArray()) {
            v = Paths.members(v);
        }
        if (v instanceof java.util.Date) {
            o.put("dateValue", ((java.util.Date) v).getTime());
        } else {
            o.put("value", v);
            if (v != null) {
                o.put("valueType", v.getClass().getName());
            }
        }
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject jn = new JSONObject();
            jn.put("op", n.getOp());
            jn.put("filter", n.getFilter().toJson());
            ns.add(jn);
        }
        o.put("nests", ns);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f;
        if (o.containsKey("constant")) {
            f = new QFilter(o.getBooleanValue("constant"));
        } else {
            Object v = o.get("value");
            if (o.containsKey("dateValue")) {
                v = new java.util.Date(o.getLongValue("dateValue"));
            } else if ("java.lang.Long".equals(o.getString("valueType")) && v instanceof Number) {
                v = ((Number) v).longValue();
            }
            f = new QFilter(o.getString("property"), o.getString("cp"), v);
        }
        JSONArray ns = o.getJSONArray("nests");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject jn = ns.getJSONObject(i);
                f.nests.add(new QFilterNest(jn.getString("op"), fromJson(jn.getJSONObject("filter"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (constant != null) {
            b.append(constant ? "1 = 1" : "1 = 0");
        } else {
            b.append(property).append(' ').append(cp);
            if (!cp.startsWith("is ")) {
                Object v = value;
                if (v != null && (v.getClass().isArray() || v instanceof Iterable)) {
                    b.append(" (").append(String.valueOf(Paths.members(v)).replaceAll("^\\[|\\]$", "")).append(')');
                } else {
                    b.append(v instanceof String ? " '" + v + "'" : " " + v);
                }
            }
        }
        for (QFilterNest n : nests) {
            b.insert(0, '(').append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')');
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ parts

    /** One nested condition with the operator joining it. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private static final class JoinSpec implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String joinProperty;
        private final QFilter joinFilter;
        private final ORMHint.JoinHint hint;

        JoinSpec(String joinProperty, QFilter joinFilter, ORMHint.JoinHint hint) {
            this.joinProperty = joinProperty;
            this.joinFilter = joinFilter;
            this.hint = hint;
        }

        boolean test(DynamicObject row, String property, Map<String, DynamicObject> ctx) {
            if (hint == ORMHint.JoinHint.LEFT || hint == ORMHint.JoinHint.FULL) {
                return true;
            }
            int dot = joinProperty.indexOf('.');
            String entity = joinProperty.substring(0, dot);
            String field = joinProperty.substring(dot + 1);
            Object mine = Paths.value(row, property, ctx);
            for (DynamicObject other : stubhost.Store.rows(entity)) {
                if (Paths.equal(Paths.value(other, field, null), mine)
                        && (joinFilter == null || joinFilter.testOn(other, entity))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Tests on a row of entity where this filter's properties may be prefixed with the entity name. */
    boolean testOn(DynamicObject row, String entity) {
        QFilter f = copy();
        f.strip(entity + ".");
        return f.test(row);
    }

    private void strip(String prefix) {
        if (property != null && property.startsWith(prefix)) {
            property = property.substring(prefix.length());
        }
        for (QFilterNest n : nests) {
            n.getFilter().strip(prefix);
        }
    }

    // ------------------------------------------------------------------ expression parser

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            tokenize(text == null ? "" : text);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder b = new StringBuilder("'");
                    i++;
                    while (i < s.length()) {
                        if (s.charAt(i) == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            b.append('\'');
                            i += 2;
                        } else if (s.charAt(i) == '\'') {
                            i++;
                            break;
                        } else {
                            b.append(s.charAt(i++));
                        }
                    }
                    tokens.add(b.toString());
                } else if ("(),?".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=<>!".indexOf(c) >= 0) {
                    int j = i + 1;
                    while (j < s.length() && "=<>".indexOf(s.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "(),?=<>!'".indexOf(s.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean peekWord(String w) {
            String p = peek();
            return p != null && p.equalsIgnoreCase(w);
        }

        private String next() {
            return tokens.get(pos++);
        }

        QFilter parse() {
            if (tokens.isEmpty()) {
                return new QFilter(true);
            }
            QFilter f = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + peek() + " in filter expression");
            }
            return f;
        }

        private QFilter or() {
            QFilter left = and();
            while (peekWord("or")) {
                next();
                QFilter right = and();
                left = new QFilter(true).and(left).or(right);
                left = unwrapTrue(left);
            }
            return left;
        }

        private QFilter and() {
            QFilter left = atom();
            while (peekWord("and")) {
                next();
                QFilter right = atom();
                left = group(left).and(right);
            }
            return left;
        }

        /** (a or b) as a single nestable condition: true and (a or b). */
        private static QFilter group(QFilter f) {
            return f;
        }

        private static QFilter unwrapTrue(QFilter f) {
            return f;
        }

        private QFilter atom() {
            if ("(".equals(peek())) {
                next();
                QFilter inner = or();
                expect(")");
                return new QFilter(true).and(inner);
            }
            if (peekWord("not")) {
                next();
                QFilter inner = atom();
                return new Not(inner);
            }
            Object left = operand();
            String op = next().toLowerCase();
            if ("is".equals(op)) {
                if (peekWord("not")) {
                    next();
                    expectWord("null");
                    return new QFilter(String.valueOf(left), QCP.is_notnull, null);
                }
                expectWord("null");
                return new QFilter(String.valueOf(left), QCP.is_null, null);
            }
            if ("not".equals(op)) {
                op = "not " + next().toLowerCase();
            }
            Object right;
            if (op.endsWith("in")) {
                expect("(");
                List<Object> list = new ArrayList<>();
                while (!")".equals(peek())) {
                    Object v = operand();
                    list.addAll(Paths.members(v instanceof Field ? null : v));
                    if (",".equals(peek())) {
                        next();
                    }
                }
                expect(")");
                right = list;
            } else {
                right = operand();
            }
            if (left instanceof Field) {
                return new QFilter(((Field) left).name, op, right instanceof Field ? ((Field) right).name : right);
            }
            // a constant on the left: evaluate now
            QFilter f = new QFilter("v", op, right);
            DynamicObject row = new DynamicObject();
            row.values().put("v", left);
            return new QFilter(f.test(row));
        }

        private Object operand() {
            String t = next();
            if ("?".equals(t)) {
                return param < params.length ? params[param++] : null;
            }
            if (t.startsWith("'")) {
                return t.substring(1);
            }
            if (t.matches("[-+]?\\d+")) {
                return Long.valueOf(t);
            }
            if (t.matches("[-+]?\\d*\\.\\d+")) {
                return new java.math.BigDecimal(t);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t);
            }
            return new Field(t);
        }

        private void expect(String t) {
            if (!t.equals(peek())) {
                throw new IllegalArgumentException("expected " + t + " in filter expression, found " + peek());
            }
            next();
        }

        private void expectWord(String w) {
            if (!peekWord(w)) {
                throw new IllegalArgumentException("expected " + w + " in filter expression");
            }
            next();
        }
    }

    private static final class Field {
        final String name;

        Field(String name) {
            this.name = name;
        }
    }

    /** not (condition). */
    private static final class Not extends QFilter {
        private static final long serialVersionUID = 1L;
        private final QFilter inner;

        Not(QFilter inner) {
            super(true);
            this.inner = inner;
        }

        @Override
        public boolean test(DynamicObject row, Map<String, DynamicObject> ctx) {
            boolean r = !inner.test(row, ctx);
            for (QFilterNest n : getNests(false)) {
                r = "or".equals(n.getOp()) ? r || n.getFilter().test(row, ctx) : r && n.getFilter().test(row, ctx);
            }
            return r;
        }

        @Override
        public List<String> properties() {
            return inner.properties();
        }

        @Override
        public QFilter copy() {
            Not n = new Not(inner.copy());
            for (QFilterNest x : getNests(false)) {
                if ("or".equals(x.getOp())) {
                    n.or(x.getFilter().copy());
                } else {
                    n.and(x.getFilter().copy());
                }
            }
            return n;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("not (").append(inner).append(')');
            for (QFilterNest n : getNests(false)) {
                b.insert(0, '(').append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')');
            }
            return b.toString();
        }
    }

    static Map<String, Object> describe(QFilter f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("filter", f.toString());
        return m;
    }
}
