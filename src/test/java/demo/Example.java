/*
 * Builds a MyBatis session factory on MariaDB and demonstrates the BaseDao calls through UserDao.
 * factory() reads the connection settings, creates the user table if it is absent, registers
 * DaoAdapter and adds the UserDao mapper. main opens an auto-commit session and runs insert, read,
 * update and delete calls, printing the results.
 */
package demo;

import com.webapp.mybatis.helper.Cnds;
import com.webapp.mybatis.helper.DaoAdapter;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

public class Example {

    // A system property such as db.url, else the environment's DB_URL, else the local MariaDB of scripts/mariadb.sh
    static String setting(String name, String local) {
        return System.getProperty(name, System.getenv().getOrDefault(name.toUpperCase().replace('.', '_'), local));
    }

    public static SqlSessionFactory factory() throws Exception {
        PooledDataSource ds = new PooledDataSource("org.mariadb.jdbc.Driver",
            setting("db.url", "jdbc:mariadb://localhost:3306/backend"), setting("db.user", "backend"), setting("db.password", "backend"));
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // The table must exist before any mapper call runs, and IF NOT EXISTS keeps a second
            // factory() call from failing on an existing table.
            st.execute("CREATE TABLE IF NOT EXISTS `user` (`id` BIGINT AUTO_INCREMENT PRIMARY KEY, `user_name` VARCHAR(64), `age` INT)");
        }
        Configuration config = new Configuration(new Environment("example", new JdbcTransactionFactory(), ds));
        // Every statement the mapper runs passes through DaoAdapter before it is prepared.
        config.addInterceptor(new DaoAdapter());
        config.addMapper(UserDao.class);
        return new SqlSessionFactoryBuilder().build(config);
    }

    public static void main(String[] args) throws Exception {
        // openSession(true) turns on auto-commit, so each change is committed without calling
        // session.commit().
        try (SqlSession session = factory().openSession(true)) {
            UserDao dao = session.getMapper(UserDao.class);
            dao.delAll();
            dao.adds(Arrays.asList(new User("ann", 20), new User("bob", 30)));
            User cat = new User("cat", 40);
            // addForKey gives cat its generated id, which the later getById, updById and delById
            // calls use.
            dao.addForKey(cat);
            System.out.println("all: " + dao.getAll());
            System.out.println("age > 25, oldest first: " + dao.getByWhere(Cnds.of("age", Cnds.Op.GT, 25).desc("age")));
            cat.setAge(41);
            dao.updById(cat);
            System.out.println("by id " + cat.getId() + ": " + dao.getById(cat.getId()));
            dao.delById(cat.getId());
            System.out.println("count after deleting cat: " + dao.count());
        }
    }
}
