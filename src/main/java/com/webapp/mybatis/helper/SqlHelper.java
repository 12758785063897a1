/*
 * Builds pieces of MyBatis SQL text from names and counts: backtick-quoted table and column names
 * come from spacer, #{...} placeholders from placeholder, plus WHERE, IN, BETWEEN, LIMIT and ORDER
 * BY fragments. The insert helpers read a model class's own non-static fields by reflection. They
 * pack the table, select list, column list and value placeholders into a ColAndVal, which Sqls
 * turns into statements. The update helpers instead take property names from the model's fastjson
 * serialization. The shared static style decides how every name is converted before quoting.
 */
package com.webapp.mybatis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.webapp.utils.string.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SqlHelper {

  /**
   * These are parameter names inside a map argument. PKEY also prefixes batch insert placeholders
   * such as #{key[0].name}, and PVAL prefixes update placeholders such as #{val.name}.
   */
  protected static final String PKEY = "key";
  protected static final String PVAL = "val";
  /**
   * This marker text stands in the table-name position of statements built by the Sqls ...Inner
   * methods.
   */
  protected static final String TABLE = "##table##";
  private static final String INDEX = "##index##"; // 数组下标标志
  protected static final String SEL_COLS = "##selCols##";
  /**
   * It is static and mutable, so one assignment changes how spacer converts names for every later
   * caller.
   */
  protected static Style style = Style.snake;

  protected enum Style {
    snake
    , camel
  }

  protected enum AndOr {AND, OR}

  protected enum Keys {
    ORDER("ORDER BY")
    , LIMIT("LIMIT");

    private String keys;

    Keys(String keys) {
      this.keys = keys;
    }

    @Override
    public String toString() {
      return keys;
    }
  }

  /**
   * It carries the generated pieces. selCols is empty for a single-model insert, and the list
   * insert replaces insVals with the joined rows.
   */
  static class ColAndVal {
    String table;
    String selCols;
    String insCols;
    String insVals;

    public ColAndVal(String table, String selCols, String insCols, String insVals) {
      this.table = table;
      this.selCols = selCols;
      this.insCols = insCols;
      this.insVals = insVals;
    }

    public String getTable() {
      return table;
    }

    public void setTable(String table) {
      this.table = table;
    }

    public String getSelCols() {
      return selCols;
    }

    public void setSelCols(String selCols) {
      this.selCols = selCols;
    }

    public String getInsCols() {
      return insCols;
    }

    public void setInsCols(String insCols) {
      this.insCols = insCols;
    }

    public String getInsVals() {
      return insVals;
    }

    public void setInsVals(String insVals) {
      this.insVals = insVals;
    }
  }

  /**
   * The offset comes first, then the row count; for example, limit(20, 10) gives "LIMIT 20,10".
   */
  protected static String limit(int index, int count) {
    return String.format("%1$s %2$s,%3$s", Keys.LIMIT, index, count);
  }

  /**
   * Every name shares one direction, order.name(), which is appended once after the comma-joined
   * quoted names.
   */
  protected static String orderBy(Cnds.Order order, String... name) {
    return String.format("%1$s %2$s %3$s", Keys.ORDER, spacer(name), order.name());
  }

  protected static String between(String name) {
    return String.format("%1$s %2$s %3$s AND %4$s", spacer(name), Cnds.Op.BETWEEN,
        placeholder(name), placeholder(name));
  }

  protected static String in(String name, Cnds.Op inOrNot, int count) {
    final String sj = handleJoiner(count, new StringJoiner(",", "(", ")"),
        i -> placeholder(name));
    return String.format("%1$s %2$s %3$s", spacer(name), inOrNot, sj);
  }

  protected static String like(String name, Cnds.Op likeOrNot) {
    return where(name, likeOrNot);
  }

  protected static String where(String name, Cnds.Op op) {
    return where(name, name, op, null);
  }

  /**
   * The column side goes through spacer, but the placeholder keeps the raw name. With prefix "val"
   * and name "userName" the placeholder becomes #{val.userName}. A null or empty prefix leaves it
   * unqualified.
   */
  private static String where(String name, String placeCol, Cnds.Op op, String prefix) {
    if (StringUtils.isNotEmpty(prefix))
      placeCol = String.format("%1$s.%2$s", prefix, placeCol);
    return String.format("%1$s %2$s %3$s", spacer(name), op, placeholder(placeCol));
  }

  protected static String whereAlone(String name, Cnds.Op op) {
    return String.format("%1$s %2$s", spacer(name), op);
  }

  /**
   * Chooses the fragment by operator and checks the value count. BETWEEN needs exactly 2, IN and
   * NIN accept any count, and ISNULL and NISNULL ignore it. Every other operator needs exactly 1,
   * otherwise a RuntimeException is thrown.
   */
  protected static String all(final String name, final Cnds.Op op, final int count) {
    String where = "";
    if (op.equals(Cnds.Op.BETWEEN)) {
      if (count != 2) throw new RuntimeException("Parameter number is not correct");
      where = between(name);
    } else if (op.equals(Cnds.Op.ISNULL) || op.equals(Cnds.Op.NISNULL)) {
      where = whereAlone(name, op);
    } else if (op.equals(Cnds.Op.IN) || op.equals(Cnds.Op.NIN)) {
      where = in(name, op, count);
    } else {
      if (count != 1) throw new RuntimeException("Parameter number is not correct");
      where = where(name, op);
    }
    return where;
  }

  protected static <T> ColAndVal handleInsColsAndVals(final T model) {
    // getDeclaredFields returns only this class's own fields, not inherited ones. Each column and
    // its placeholder are added in the same loop step, so the two lists stay aligned.
    Field[] fields = model.getClass().getDeclaredFields();
    final StringJoiner insCols = new StringJoiner(",", "(", ")");
    final StringJoiner insVals = new StringJoiner(",", "(", ")");

    for (Field field : fields) {
      if (Modifier.isStatic(field.getModifiers())) continue;
      insCols.add(spacer(field.getName()));
      insVals.add(placeholder(field.getName()));
    }

    return new ColAndVal(spacer(model.getClass().getSimpleName()), "", insCols.toString(), insVals.toString());
  }

  /**
   * The list must be non-empty, because the class of element 0 is read for all rows. The one-row
   * template is copied per row with the index marker replaced; for example, two models with field
   * name give "(#{key[0].name}),(#{key[1].name})".
   */
  protected static <T> ColAndVal handleInsColsAndVals(final List<T> models) {
    int count = models.size();
    Class<?> modelClz = models.get(0).getClass();
    ColAndVal cav = handleColsAndVals(modelClz);
    String rowVals = cav.getInsVals();
    String sj = handleJoiner(count, new StringJoiner(","), i -> rowVals.replace(INDEX, i));
    cav.setInsVals(sj);
    return cav;
  }

  protected static <T> ColAndVal handleColsAndVals(final Class<?> modelClz) {
    String table = modelClz.getSimpleName();
    final StringJoiner selCols = new StringJoiner(",");
    final StringJoiner insCols = new StringJoiner(",", "(", ")");
    final StringJoiner insMulCols = new StringJoiner(",", "(", ")");
    Field[] fields = modelClz.getDeclaredFields();

    Arrays.stream(fields).filter(f -> !Modifier.isStatic(f.getModifiers())).forEach(f -> {
      String prop = f.getName();
      String col = spacer(prop);
      // An alias is added only when the converted column no longer contains the property name. If
      // spacer turns userName into `user_name`, the entry is "`user_name` userName", while a
      // column that still contains its property name stays unaliased.
      selCols.add(String.format("%1$s %2$s", col, col.contains(prop) ? "" : prop).trim());
      insCols.add(col);
      // INDEX stays a literal marker here; the list version of handleInsColsAndVals substitutes
      // each row number.
      insMulCols.add(placeholder(String.format("%1$s[%2$s].%3$s", PKEY, INDEX, prop)));
    });

    return new ColAndVal(spacer(table), selCols.toString(), insCols.toString(), insMulCols.toString());
  }

  protected static String handleSelCols(final String... cols) {
    return Arrays.asList(cols).stream().map(c -> {
      return spacer(c);
    }).collect(Collectors.joining(","));
  }

  /**
   * Columns are the keys of the model's fastjson serialization, so only serialized properties
   * appear. fastjson by default omits null-valued properties, so those are not set.
   */
  protected static <T> String handleUpdSets(T set) {
    return handleJoiner(set, new StringJoiner(","), key -> where(key, Cnds.Op.EQ));
  }

  protected static <T> String handleUpdSets(T set, String prefix) {
    return handleJoiner(set, new StringJoiner(","), key -> where(key, key, Cnds.Op.EQ, prefix));
  }

  protected static String id() {
    return where("id", Cnds.Op.EQ);
  }

  /**
   * The key entry names both the column and the property read from the val parameter; for example,
   * key "userId" gives placeholder #{val.userId}.
   */
  protected static String pk(final Map<String, Object> param) {
    return where(param.get(PKEY).toString(), param.get(PKEY).toString(), Cnds.Op.EQ, PVAL);
  }

  protected static String kv(final Map<String, Object> param) {
    // Unlike pk, the placeholder is the whole val entry, #{val}, rather than a property of it.
    return where(param.get(PKEY).toString(), PVAL, Cnds.Op.EQ, null);
  }

  /**
   * Only the keys are used. MyBatis binds the values through placeholders of the same names, and
   * the clauses are joined with lowercase and.
   */
  protected static <T> String model(Map<String, Object> model) {
    final StringJoiner sj = new StringJoiner(" and ");
    model.forEach((key, val) -> {
      sj.add(where(key, Cnds.Op.EQ));
    });
    return sj.toString();
  }

  /**
   * Each index 0..count-1 is passed as a string. A count of zero leaves only the joiner's prefix
   * and suffix, such as "()".
   */
  private static <T> String handleJoiner(final int count, final StringJoiner sj, final Function<String, String> apply) {
    for (int i = 0; i < count; i++) {
      sj.add(apply.apply(String.valueOf(i)));
    }
    return sj.toString();
  }

  private static <T> String handleJoiner(T model, final StringJoiner sj, final Function<String, String> apply) {
    JSONObject json = JSON.parseObject(JSON.toJSONString(model));
    json.forEach((key, val) -> {
      sj.add(apply.apply(key));
    });
    return sj.toString();
  }

  protected static String placeholder(final String field) {
    return String.format("#{%1$s}", field);
  }

  /**
   * The escaped braces let the result work as a regular expression that matches the placeholder
   * text, for example "#\{name\}".
   */
  protected static String replace(final String field) {
    return String.format("#\\{%1$s\\}", field);
  }

  /**
   * Each name is converted and quoted separately, and the results are joined with commas. A name
   * already starting with a backtick is not quoted again, though it is still converted first.
   */
  protected static String spacer(final String... field) {
    return Arrays.asList(field).stream().map(n -> {
      if(style.equals(Style.snake)) {
        n = Utils.toSnake(n);
      } else if(style.equals(Style.camel)) {
        n = Utils.toCamel(n);
      }
      return n.startsWith("`") ? n : String.format("`%s`", n);
    }).collect(Collectors.joining(","));
  }

  /**
   * Quotes the name without any style conversion.
   */
  protected static String daoReplace(final String field) {
    return String.format("`%s`", field);
  }
}
