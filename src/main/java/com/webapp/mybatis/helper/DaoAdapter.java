/*
 * Hooks StatementHandler.prepare so each statement's SQL text is rewritten, keyed by its
 * mapped-statement id, before JDBC sees it, then lets preparation continue.
 */
package com.webapp.mybatis.helper;

import java.sql.Connection;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

// The MyBatis plugin that fills the ##table## and ##selCols## markers through DaoAdapterHelper.buildSql
@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
public class DaoAdapter implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The delegate prefix reaches the handler wrapped by MyBatis's RoutingStatementHandler;
        // ids look like demo.UserDao.getAll.
        MetaObject handler = SystemMetaObject.forObject(invocation.getTarget());
        String sql = DaoAdapterHelper.buildSql((String) handler.getValue("delegate.boundSql.sql"),
            (String) handler.getValue("delegate.mappedStatement.id"));
        // Null, as for a mapper with no model type, keeps the SQL as written.
        if (sql != null) handler.setValue("delegate.boundSql.sql", sql);
        return invocation.proceed();
    }
}
