/*
 * Completes generated statement text by filling the table token and the select-column token for
 * the model bound to a DAO interface. The DAO class name is the statement id up to its last dot.
 * Its model class comes from ClzUtils.interGeneric, and the ColAndVal derived from that model is
 * cached under the DAO name.
 */
package com.webapp.mybatis.helper;

import com.webapp.utils.clz.ClzUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoAdapterHelper {

    private static final Logger logger = LoggerFactory.getLogger(DaoAdapterHelper.class);

    protected static final ConcurrentHashMap<String, SqlHelper.ColAndVal> cache = new ConcurrentHashMap<>();

    public static String buildSql(String sql, final String statementId) throws ClassNotFoundException {
        String daoName = statementId.substring(0, statementId.lastIndexOf("."));
        if (!cache.containsKey(daoName)) {
            // Loads and initializes the DAO class; an unknown name throws ClassNotFoundException.
            Class daoClz = ClassUtils.getClass(daoName, true);
            Class modelClz = ClzUtils.interGeneric(daoClz);
            // No model class means null is returned instead of the text.
            if (modelClz == null) return null;
            if (!cache.containsKey(modelClz.getName())) {
                SqlHelper.ColAndVal cav = SqlHelper.handleColsAndVals(modelClz);
                cache.put(daoClz.getName(), cav);
            }
        }
        if (sql.contains(SqlHelper.TABLE))
            sql = sql.replaceFirst(SqlHelper.daoReplace(SqlHelper.TABLE), cache.get(daoName).getTable());
        if (sql.contains(SqlHelper.SEL_COLS))
            sql = sql.replaceFirst(SqlHelper.SEL_COLS, cache.get(daoName).getSelCols());
        logger.info("sql:" + sql);
        return sql;
    }
}
