/*
 * Builds SQL condition text with bound values for the where-based mapper methods. Each fluent
 * and/or call appends a connective plus a condition from SqlHelper, stores every value in the
 * sorted tp map under a unique name_N key, and puts a tp.name_N placeholder in the text. andWrap
 * and orWrap merge another Cnds as a parenthesized group, renumbering its keys past the ones
 * already stored so both sets share one map. Order and limit calls are collected separately and
 * placed after the where part by toSql; toPlainSql substitutes the values, or ?, for display.
 */
package com.webapp.mybatis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class Cnds {

    /**
     * Prefix of every placeholder; it matches the tp field's name, so a placeholder such as
     * tp.age_0 reaches the value stored under age_0.
     */
    protected static final String PARAM_NAME = "tp";

    /**
     * Group 1 is the name with its trailing underscore and group 2 the number; the lazy name still
     * backtracks past inner underscores, so #{tp.user_id_2} gives "user_id_" and "2".
     */
    private static final Pattern WRAP_PARAM = Pattern.compile("#\\{" + PARAM_NAME + "\\.(.+?_)(\\d+)\\}");

    public enum Order {
        DESC,
        ASC
    }

    public enum Op {
        EQ("="),
        NEQ("!="),
        GT(">"),
        GTE(">="),
        LT("<"),
        LTE("<="),
        LIKE("LIKE"),
        NLike("NOT LIKE"),
        IN("IN"),
        NIN("NOT IN"),
        ISNULL("IS NULL"),
        NISNULL("IS NOT NULL"),
        BETWEEN("BETWEEN");

        private String op;

        Op(String op) { this.op = op; }

        @Override
        public String toString() {
            return op;
        }

        /**
         * Matches on SQL text, not constant name, after upper-casing the input: "not like" gives
         * NLike, "eq" matches nothing and returns null, and a null argument throws
         * NullPointerException.
         */
        public static Op of(String op) {
            for (Op ofOp : Op.values()) {
                if (ofOp.op.equals(op.toUpperCase())) return ofOp;
            }
            return null;
        }
    }

    private Cnds() {}

    private Cnds(String where) { this.where.append(where); }

    public static Cnds of() { return new Cnds(); }

    public static Cnds of(String name, Object val) {
        return Cnds.of().addAnd(SqlHelper.where(name, Op.EQ), name, val);
    }

    public static Cnds of(String name, Op op, Object... val) {
        return Cnds.of().addAnd(SqlHelper.all(name, op, val.length), name, val);
    }

    /**
     * Round-trips the model through a fastjson string, so each property present in the JSON
     * becomes an AND equality on its key, and properties fastjson leaves out add no condition.
     */
    public static <T> Cnds of(T model) {
        Cnds w = Cnds.of();
        JSONObject json = JSON.parseObject(JSON.toJSONString(model));
        json.forEach((key, val) -> w.addAnd(SqlHelper.where(key, Op.EQ), key, val));
        return w;
    }

    /**
     * N is the map size at the moment of insertion; toPlainSql walks these keys in sorted order.
     */
    private SortedMap<String, Object> tp = new TreeMap<>();

    /**
     * Each condition is appended with a leading space and connective, such as " AND <cond>", and
     * toWhere strips only the first connective.
     */
    private StringBuffer where = new StringBuffer();

    /**
     * Kept apart from where, so conditions added later still land before the order and limit text.
     */
    private StringBuffer orderLimit = new StringBuffer();

    /**
     * Default-locale date-time format, used only when fmt renders a Date for toPlainSql.
     */
    private static DateFormat df = DateFormat.getDateTimeInstance();

    private String storeAndReplace(String cnd, String name, Object... vals) {
        // Example: with two entries already in tp, andIn("id", 5, 7) stores id_2 = 5 and id_3 = 7.
        // Each replaceFirst fills the earliest remaining match of SqlHelper.replace(name), so
        // values map to matches from left to right, and a value with no match left is stored but
        // never referenced.
        for (Object val : vals) {
            String uniqName = name + "_" + tp.size();
            tp.put(uniqName, val);
            cnd = cnd.replaceFirst(SqlHelper.replace(name), SqlHelper.placeholder(PARAM_NAME + "." + uniqName));
        }
        return cnd;
    }

    private Cnds addAnd(String cnd) {
        // A null name skips binding; this serves conditions that take no value, such as IS NULL.
        return addAnd(cnd, null);
    }

    private Cnds addAnd(String cnd, String name, Object... vals) {
        // An empty condition is dropped without storing its values, leaving both where and tp
        // unchanged.
        if (StringUtils.isNotEmpty(cnd)) {
            if (StringUtils.isNoneEmpty(name)) cnd = storeAndReplace(cnd, name, vals);
            where.append(String.format(" %1$s %2$s", SqlHelper.AndOr.AND.name(), cnd));
        }
        return this;
    }

    private Cnds addOr(String cnd) {
        return addOr(cnd, null);
    }

    private Cnds addOr(String cnd, String name, Object... vals) {
        if (StringUtils.isNotEmpty(cnd)) {
            if (StringUtils.isNoneEmpty(name)) cnd = storeAndReplace(cnd, name, vals);
            where.append(String.format(" %1$s %2$s", SqlHelper.AndOr.OR.name(), cnd));
        }
        return this;
    }

    public Cnds and(String name, Op op, Object... val) { return addAnd(SqlHelper.all(name, op, val.length), name, val); }

    public Cnds andBetween(String name, Object min, Object max) {
        return addAnd(SqlHelper.between(name), name, min, max);
    }

    public Cnds andEq(String name, Object val) {
        return addAnd(SqlHelper.where(name, Op.EQ), name, val);
    }

    public Cnds andNotEq(String name, Object val) {
        return addAnd(SqlHelper.where(name, Op.NEQ), name, val);
    }

    public Cnds andGT(String name, Object val) {
        return addAnd(SqlHelper.where(name, Op.GT), name, val);
    }

    public Cnds andGTE(String name, Object val) {
        return addAnd(SqlHelper.where(name, Op.GTE), name, val);
    }

    public Cnds andLT(String name, Object val) {
        return addAnd(SqlHelper.where(name, Op.LT), name, val);
    }

    public Cnds andLTE(String name, Object val) {
        return addAnd(SqlHelper.where(name, Op.LTE), name, val);
    }

    public Cnds andIn(String name, Object... vals) {
        return addAnd(SqlHelper.in(name, Op.IN, vals.length), name, vals);
    }

    public Cnds andNotIn(String name, Object... vals) {
        return addAnd(SqlHelper.in(name, Op.NIN, vals.length), name, vals);
    }

    public Cnds andIsNull(String name) {
        return addAnd(SqlHelper.whereAlone(name, Op.ISNULL));
    }

    public Cnds andIsNotNull(String name) {
        return addAnd(SqlHelper.whereAlone(name, Op.NISNULL));
    }

    public Cnds andLike(String name, String val) {
        return addAnd(SqlHelper.like(name, Op.LIKE), name, val);
    }

    public Cnds andNotLike(String name, String val) {
        return addAnd(SqlHelper.like(name, Op.NLike), name, val);
    }

    /**
     * Conditions are appended flat, so SQL precedence applies: andX, then orY, then andZ reads as
     * X OR (Y AND Z) unless andWrap or orWrap groups them.
     */
    public Cnds or(String name, Op op, Object... val) { return addOr(SqlHelper.all(name, op, val.length), name, val); }

    public Cnds orBetween(String name, Object min, Object max) {
        return addOr(SqlHelper.between(name), name, min, max);
    }

    public Cnds orEq(String name, Object val) {
        return addOr(SqlHelper.where(name, Op.EQ), name, val);
    }

    public Cnds orNotEq(String name, Object val) {
        return addOr(SqlHelper.where(name, Op.NEQ), name, val);
    }

    public Cnds orGT(String name, Object val) {
        return addOr(SqlHelper.where(name, Op.GT), name, val);
    }

    public Cnds orGTE(String name, Object val) {
        return addOr(SqlHelper.where(name, Op.GTE), name, val);
    }

    public Cnds orLT(String name, Object val) {
        return addOr(SqlHelper.where(name, Op.LT), name, val);
    }

    public Cnds orLTE(String name, Object val) {
        return addOr(SqlHelper.where(name, Op.LTE), name, val);
    }

    public Cnds orIn(String name, Object... vals) {
        return addOr(SqlHelper.in(name, Op.IN, vals.length), name, vals);
    }

    public Cnds orNotIn(String name, Object... vals) {
        return addOr(SqlHelper.in(name, Op.NIN, vals.length), name, vals);
    }

    public Cnds orIsNull(String name) {
        return addOr(SqlHelper.whereAlone(name, Op.ISNULL));
    }

    public Cnds orIsNotNull(String name) {
        return addOr(SqlHelper.whereAlone(name, Op.NISNULL));
    }

    public Cnds orLike(String name, String val) {
        return addOr(SqlHelper.like(name, Op.LIKE), name, val);
    }

    public Cnds orNotLike(String name, String val) {
        return addOr(SqlHelper.like(name, Op.NLike), name, val);
    }

    // Moves the wrapped condition's parameters into this one, renumbering their suffixes after the existing ones
    private Cnds addWhere(Cnds wrap) {
        StringBuffer wrapWhere = new StringBuffer();
        // count is read once before the loop, so every wrapped suffix shifts by the same amount
        // even though tp grows as keys are added.
        int count = tp.size();
        Matcher param = WRAP_PARAM.matcher(wrap.where);
        while (param.find()) {
            // Example: with 2 keys already stored here, #{tp.c_0} in the wrapped text becomes key
            // c_2, whose value is copied from the wrapped map's c_0.
            String key = param.group(1) + (Integer.parseInt(param.group(2)) + count);
            tp.put(key, wrap.tp.get(param.group(1) + param.group(2)));
            // quoteReplacement keeps the placeholder literal, so a $ or backslash in it is not
            // read as a group reference.
            param.appendReplacement(wrapWhere, Matcher.quoteReplacement(SqlHelper.placeholder(PARAM_NAME + "." + key)));
        }
        // The wrapped Cnds's own where is replaced by the rewritten text, while its tp map is left
        // as it was.
        wrap.where = param.appendTail(wrapWhere);
        return wrap;
    }

    private Cnds addWrap(SqlHelper.AndOr andOr, Cnds wrap) {
        // Only the wrapped where part is merged; the wrapped object's order and limit text is
        // ignored, and an empty wrap adds nothing. Example: Cnds.of("a", 1).orWrap(Cnds.of("b",
        // 2).andEq("c", 3)) yields the a condition OR (b condition AND c condition).
        String wrapSql = addWhere(wrap).toWhere();
        if (StringUtils.isNotEmpty(wrapSql)) where.append(String.format(" %1$s (%2$s)", andOr.name(), wrapSql));
        return this;
    }

    public Cnds andWrap(Cnds wrap) {
        return addWrap(SqlHelper.AndOr.AND, wrap);
    }

    public Cnds orWrap(Cnds wrap) {
        return addWrap(SqlHelper.AndOr.OR, wrap);
    }

    private Cnds addOrderLimit(String cnd) {
        // A later ORDER text is folded into the existing list: its SqlHelper.Keys.ORDER token is
        // removed and the rest is joined after a comma, so asc("a") followed by desc("b") gives
        // one ordering list. Text stays in call order, so order calls belong before limit, because
        // an order added after a limit is joined after the limit text.
        if (orderLimit.length() > 0 && cnd.contains(SqlHelper.Keys.ORDER.toString())) {
            orderLimit.append(", " + cnd.replaceFirst(SqlHelper.Keys.ORDER.toString(), "").trim());
        } else {
            orderLimit.append(" " + cnd);
        }
        return this;
    }

    public Cnds order(String... name) {
        return addOrderLimit(SqlHelper.orderBy(Order.ASC, name));
    }

    public Cnds order(Order order, String... name) {
        return addOrderLimit(SqlHelper.orderBy(order, name));
    }

    public Cnds asc(String... name) {
        return addOrderLimit(SqlHelper.orderBy(Order.ASC, name));
    }

    public Cnds desc(String... name) {
        return addOrderLimit(SqlHelper.orderBy(Order.DESC, name));
    }

    public Cnds limit(int count) { return addOrderLimit(SqlHelper.limit(0, count)); }

    public Cnds limit(int index, int count) {
        return addOrderLimit(SqlHelper.limit(index, count));
    }

    private String toWhere() {
        String sql = where.toString().trim();
        // Removes only the first occurrence of the connective, which the first condition carried,
        // and then trims.
        if (sql.startsWith(SqlHelper.AndOr.AND.toString())) {
            sql = sql.replaceFirst(SqlHelper.AndOr.AND.toString(), "").trim();
        } else if (sql.startsWith(SqlHelper.AndOr.OR.toString())) {
            sql = sql.replaceFirst(SqlHelper.AndOr.OR.toString(), "").trim();
        }
        return sql;
    }

    private String toBaseSql() {
        String sql = toWhere();
        // With no conditions only the order and limit text remains, so an empty Cnds yields an
        // empty string with no WHERE.
        if (StringUtils.isNotEmpty(sql)) {
            return String.format("WHERE %1$s %2$s", sql, orderLimit.toString().trim());
        } else {
            return orderLimit.toString().trim();
        }
    }

    /**
     * Display-only rendering: a Date goes through the shared format, a String is wrapped in single
     * quotes, and anything else goes through %s, so null prints as null.
     */
    private static String fmt(Object val) {
        String kv = "";
        if (val instanceof Date) {
            kv += String.format("'%s'", df.format(val));
        } else if (val instanceof String) {
            kv += String.format("'%s'", val);
        } else {
            kv += String.format("%s", val);
        }
        return kv;
    }

    public String toSql() {
        return toBaseSql();
    }

    public String toPlainSql(boolean showVal) {
        String sql = toBaseSql();
        Set<String> keys = tp.keySet();
        for (String key : keys) {
            String val = fmt(tp.get(key));
            // The match includes the closing brace, so replacing tp.a_1 leaves tp.a_10 untouched;
            // with showVal false each placeholder becomes ?.
            sql = sql.replace(String.format("#{%1$s.%2$s}", PARAM_NAME, key), showVal ? val : "?");
        }
        return sql;
    }

    /**
     * Returns the placeholder form, so concatenating a Cnds yields text whose values MyBatis must
     * still bind.
     */
    @Override
    public String toString() { return toSql(); }
}
