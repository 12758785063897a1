/*
 * Builds MyBatis statement text on top of SqlHelper. The insert methods return finished strings,
 * while delete, update, select and count return a Sqls holding the statement so a condition can be
 * appended. The where methods change the held text and return the string, so repeated calls keep
 * extending the same statement. A blank condition leaves the statement unchanged. The ...Inner
 * variants use the SqlHelper.TABLE marker as the table name.
 */
package com.webapp.mybatis.helper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Sqls {

  private static final Logger logger = LoggerFactory.getLogger(Sqls.class);

  private String crud;

  public Sqls(final String sql) {
    this.crud = sql;
  }

  public static Sqls of(final String sql) {
    return new Sqls(sql);
  }

  public static <T> String insert(final T model) {
    SqlHelper.ColAndVal table = SqlHelper.handleInsColsAndVals(model);
    // The column list follows the table name with no space, since it carries its own parentheses.
    return String.format("INSERT INTO %1$s%2$s VALUES %3$s", table.getTable(), table.getInsCols(), table.getInsVals());
  }

  public static <T> String insert(final List<T> models) {
    SqlHelper.ColAndVal table = SqlHelper.handleInsColsAndVals(models);
    return String.format("INSERT INTO %1$s%2$s VALUES %3$s", table.getTable(), table.getInsCols(), table.getInsVals());
  }

  public static Sqls delete(final String table) {
    return Sqls.of(String.format("DELETE FROM %1$s", SqlHelper.spacer(table)));
  }

  public static <T> Sqls update(final String table, final T sets) {
    return Sqls.of(String.format("UPDATE %1$s SET %2$s", SqlHelper.spacer(table), SqlHelper.handleUpdSets(sets)));
  }

  public static Sqls select(final String table, final String... selCols) {
    return Sqls.of(String.format("SELECT %2$s FROM %1$s",
        SqlHelper.spacer(table), SqlHelper.handleSelCols(selCols)));
  }

  public static Sqls count(final String table) {
    return Sqls.of(String.format("SELECT COUNT(1) FROM %1$s", SqlHelper.spacer(table)));
  }

  public String where(final Cnds where) {
    // The Cnds text is appended as is, without adding WHERE, unlike the String overload.
    String cnds = where.toSql();
    if (!StringUtils.isBlank(cnds)) {
      this.crud = String.format("%1$s %2$s", this.crud, cnds);
    }
    return this.crud;
  }

  public String where(final String where) {
    if (StringUtils.isNotBlank(where)) {
      this.crud = String.format("%1$s WHERE %2$s", this.crud, where);
    }
    return this.crud;
  }

  public String toSql() {
    return this.crud;
  }

  @Override
  public String toString() {
    return this.toSql();
  }

  protected static Sqls deleteInner() {
    return Sqls.delete(SqlHelper.TABLE);
  }

  protected static <T> Sqls updateInner(final T sets) {
    return Sqls.update(SqlHelper.TABLE, sets);
  }

  protected static Sqls updateInner(final Map<String, Object> param) {
    // The set columns come from the val entry of param, and the placeholders are qualified as
    // #{val.prop}, so MyBatis reads the values from that same entry.
    return Sqls.of(String.format("UPDATE %1$s SET %2$s",
        SqlHelper.spacer(SqlHelper.TABLE), SqlHelper.handleUpdSets(param.get(SqlHelper.PVAL), SqlHelper.PVAL)));
  }

  /**
   * selCols is inserted without quoting, so it must already be a formatted list, such as
   * ColAndVal.getSelCols().
   */
  protected static Sqls selectInner(final String selCols) {
    return Sqls.of(String.format("SELECT %2$s FROM %1$s", SqlHelper.spacer(SqlHelper.TABLE), selCols));
  }

  protected static Sqls countInner() {
    return count(SqlHelper.TABLE);
  }

}
