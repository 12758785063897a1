/*
 * Mapper whose BaseDao<User> type gives the helper its table and columns.
 */
package demo;

import com.webapp.mybatis.helper.BaseDao;

public interface UserDao extends BaseDao<User> {
}
