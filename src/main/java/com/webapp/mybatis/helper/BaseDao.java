/*
 * Declares generic MyBatis mapper operations for a model type T whose SQL text is produced at run
 * time by the nested SqlProvider. Each mapper method names a provider method, MyBatis calls it
 * with the mapper arguments, and it runs the string that comes back. Sqls and SqlHelper builders
 * assemble that text, and Cnds arguments add condition clauses that carry their own bound values.
 * The *BySql methods pass the caller's text through unchanged. Several mapper methods share one
 * provider method and differ only in how MyBatis maps the result: as a list, a single row, maps or
 * a count.
 */
package com.webapp.mybatis.helper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectKey;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

public interface BaseDao<T> {

    @InsertProvider(type = SqlProvider.class, method = "add")
    boolean add(T model);

    @InsertProvider(type = SqlProvider.class, method = "add")
    @SelectKey(statement = "select last_insert_id()", keyProperty = "id", before = false, resultType = Long.class)
    boolean addForKey(T model);

    @InsertProvider(type = SqlProvider.class, method = "adds")
    boolean adds(@Param("key") List<T> models);

    @DeleteProvider(type = SqlProvider.class, method = "delById")
    <U extends Number> boolean delById(U id);

    @DeleteProvider(type = SqlProvider.class, method = "delAll")
    boolean delAll();

    @DeleteProvider(type = SqlProvider.class, method = "delByKv")
    boolean delByKv(@Param("key") String key, @Param("val") Object val);

    @DeleteProvider(type = SqlProvider.class, method = "delByMap")
    boolean delByMap(Map<String, Object> params);

    /**
     * Cnds text refers to its values as #{tp.<key>} placeholders that point into the tp map of the
     * Cnds object passed here, so values are bound from the same argument that supplied the text.
     */
    @DeleteProvider(type = SqlProvider.class, method = "delByWhere")
    boolean delByWhere(Cnds where);

    /**
     * The provider returns this string unchanged, so it runs exactly as given; updBySql, getBySql
     * and countBySql behave the same way.
     */
    @DeleteProvider(type = SqlProvider.class, method = "delBySql")
    boolean delBySql(String sql);

    @UpdateProvider(type = SqlProvider.class, method = "updById")
    boolean updById(T model);

    /**
     * Both arguments arrive as one map, from which updateInner builds the update and SqlHelper.pk
     * builds the where part.
     */
    @UpdateProvider(type = SqlProvider.class, method = "updByKv")
    boolean updByKv(@Param("key") String key, @Param("val") T val);

    @UpdateProvider(type = SqlProvider.class, method = "updBySql")
    boolean updBySql(String sql);

    @SelectProvider(type = SqlProvider.class, method = "getById")
    <U extends Number> T getById(U id);

    @SelectProvider(type = SqlProvider.class, method = "getAll")
    List<T> getAll();

    @SelectProvider(type = SqlProvider.class, method = "getByKv")
    List<T> getByKv(@Param("key") String key, @Param("val") Object val);

    /**
     * Shares getByKv's SQL and differs only in return type, so MyBatis takes its single-row path:
     * null for no rows, an exception when more than one row matches.
     */
    @SelectProvider(type = SqlProvider.class, method = "getByKv")
    T getOneByKv(@Param("key") String key, @Param("val") Object val);

    @SelectProvider(type = SqlProvider.class, method = "getByMap")
    List<T> getByMap(Map<String, Object> params);

    @SelectProvider(type = SqlProvider.class, method = "getByWhere")
    List<T> getByWhere(Cnds where);

    @SelectProvider(type = SqlProvider.class, method = "getBySql")
    List<T> getBySql(String sql);

    /**
     * Same text as getBySql, but each row is mapped to a column-keyed map instead of T.
     */
    @SelectProvider(type = SqlProvider.class, method = "getBySql")
    List<Map<String, Object>> getMapBySql(String sql);

    /**
     * Same single-row rule as getOneByKv, applied to Cnds conditions.
     */
    @SelectProvider(type = SqlProvider.class, method = "getByWhere")
    T getOneByWhere(Cnds where);

    @SelectProvider(type = SqlProvider.class, method = "getBySql")
    T getOneBySql(String sql);

    @SelectProvider(type = SqlProvider.class, method = "count")
    Integer count();

    @SelectProvider(type = SqlProvider.class, method = "countByKv")
    Integer countByKv(@Param("key") String key, @Param("val") Object val);

    @SelectProvider(type = SqlProvider.class, method = "countByMap")
    Integer countByMap(Map<String, Object> params);

    @SelectProvider(type = SqlProvider.class, method = "countByWhere")
    Integer countByWhere(Cnds where);

    @SelectProvider(type = SqlProvider.class, method = "countBySql")
    Integer countBySql(String sql);

    class SqlProvider<T> {


        public String add(T model) {
            return Sqls.insert(model);
        }

        public String adds(Map<String, List<T>> models) {
            return Sqls.insert(models.get("key"));
        }


        /**
         * The id is not read while building the text, so one statement text serves every id;
         * SqlHelper.id() supplies the where part.
         */
        public String delById(final Number id) {
            return Sqls.deleteInner().where(SqlHelper.id());
        }

        /**
         * No where call is made, so this text carries no condition; count() is built the same way.
         */
        public String delAll() {
            return Sqls.deleteInner().toSql();
        }

        public String delByKv(Map<String, Object> param) {
            return Sqls.deleteInner().where(SqlHelper.kv(param));
        }

        public String delByMap(Map<String, Object> params) {
            return Sqls.deleteInner().where(SqlHelper.model(params));
        }

        public String delByWhere(Cnds where) {
            return Sqls.deleteInner().where(where);
        }

        public String delBySql(String sql) {
            return sql;
        }

        public String updById(T model) {
            return Sqls.updateInner(model).where(SqlHelper.id());
        }

        public String updByKv(Map<String, Object> param) {
            return Sqls.updateInner(param).where(SqlHelper.pk(param));
        }

        public String updBySql(String sql) {
            return sql;
        }

        /**
         * SqlHelper.SEL_COLS goes into the select text as a token that DaoAdapterHelper.buildSql
         * later replaces with the cached column list for the DAO's model.
         */
        public String getById(final Number id) {
            return Sqls.selectInner(SqlHelper.SEL_COLS).where(SqlHelper.id());
        }

        public String getAll() {
            return Sqls.selectInner(SqlHelper.SEL_COLS).toSql();
        }

        public String getByKv(Map<String, Object> param) {
            return Sqls.selectInner(SqlHelper.SEL_COLS).where(SqlHelper.kv(param));
        }

        public String getByMap(Map<String, Object> params) {
            return Sqls.selectInner(SqlHelper.SEL_COLS).where(SqlHelper.model(params));
        }

        public String getByWhere(Cnds where) {
            return Sqls.selectInner(SqlHelper.SEL_COLS).where(where);
        }

        public String getBySql(String sql) {
            return sql;
        }

        public String count() {
            return Sqls.countInner().toSql();
        }

        public String countByKv(Map<String, Object> param) {
            return Sqls.countInner().where(SqlHelper.kv(param));
        }

        public String countByMap(Map<String, Object> params) {
            return Sqls.countInner().where(SqlHelper.model(params));
        }

        public String countByWhere(Cnds where) {
            return Sqls.countInner().where(where);
        }

        public String countBySql(String sql) {
            return sql;
        }
    }
}
