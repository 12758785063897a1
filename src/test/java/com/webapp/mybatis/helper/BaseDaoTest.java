/*
 * One session, opened once for the class, is shared by every test. Before each test the user table
 * is emptied and refilled with ann (20), bob (30) and cat (no age), so the expected counts and
 * name lists follow from those three rows. The tests cover inserts, lookups, Cnds conditions,
 * updates, deletes and counts, and check how the table and columns are derived from the mapper's
 * model.
 */
package com.webapp.mybatis.helper;

import com.webapp.mybatis.helper.Cnds.Op;
import com.webapp.utils.clz.ClzUtils;

import demo.Example;
import demo.User;
import demo.UserDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Runs BaseDao against the local MariaDB of scripts/mariadb.sh, joined to MyBatis as demo.Example joins it
public class BaseDaoTest {

    /**
     * A mapper with no generic model type, used to show that the helper leaves its SQL alone.
     */
    public interface PlainDao {
        @Select("SELECT COUNT(1) FROM `user`")
        Integer count();
    }

    private static SqlSession session;
    private UserDao dao;
    private User ann, bob, cat;

    @BeforeClass
    public static void open() throws Exception { session = Example.factory().openSession(true); }

    @AfterClass
    public static void close() { session.close(); }

    @Before
    public void rows() {
        dao = session.getMapper(UserDao.class);
        // Clearing first keeps rows from earlier tests or earlier runs out of the counts and name
        // lists.
        dao.delAll();
        ann = new User("ann", 20);
        bob = new User("bob", 30);
        // cat is the only row the IS NULL cases can match.
        cat = new User("cat", null);
        // addForKey sets each user's id, which the later getById, updById and delById calls need.
        for (User user : Arrays.asList(ann, bob, cat)) dao.addForKey(user);
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toList());
    }

    @Test
    public void insert() {
        assertEquals("cat", dao.getById(cat.getId()).getUserName());
        assertTrue(dao.add(new User("dan", 40)));
        assertTrue(dao.adds(Arrays.asList(new User("eve", 50), new User("fay", 60))));
        assertEquals(Arrays.asList("ann", "bob", "cat", "dan", "eve", "fay"), names(dao.getAll()));
        assertEquals(Integer.valueOf(60), dao.getOneByKv("userName", "fay").getAge());
    }

    @Test
    public void read() {
        assertEquals("bob", dao.getById(bob.getId()).getUserName());
        assertEquals(3, dao.getAll().size());
        assertEquals(Arrays.asList("ann"), names(dao.getByKv("age", 20)));
        assertEquals(bob.getId(), dao.getOneByKv("userName", "bob").getId());
        assertEquals(Arrays.asList("cat"), names(dao.getByMap(Collections.singletonMap("userName", "cat"))));
        assertEquals(2, dao.getBySql("SELECT * FROM `user` WHERE `age` IS NOT NULL").size());
        assertEquals("bob", dao.getMapBySql("SELECT `user_name` FROM `user` WHERE `age` = 30").get(0).get("user_name"));
        // The alias userName lets the row map onto the User property.
        assertEquals("cat", dao.getOneBySql("SELECT `user_name` userName FROM `user` WHERE `age` IS NULL").getUserName());
    }

    @Test
    public void readAndDeleteByConditions() {
        // Each row holds an operator, the expected count among the three users, then its operands;
        // e.g. GTE 20 counts ann (20) and bob (30), while cat's null age never matches a
        // comparison.
        Object[][] ops = {{Op.EQ, 1, 20}, {Op.NEQ, 1, 20}, {Op.GT, 1, 20}, {Op.GTE, 2, 20}, {Op.LT, 1, 30}, {Op.LTE, 2, 30},
            {Op.IN, 2, 20, 30}, {Op.NIN, 1, 20}, {Op.ISNULL, 1}, {Op.NISNULL, 2}, {Op.BETWEEN, 2, 20, 30}};
        for (Object[] op : ops)
            assertEquals(op[0].toString(), op[1], dao.countByWhere(Cnds.of().and("age", (Op) op[0], Arrays.copyOfRange(op, 2, op.length))));
        assertEquals(Integer.valueOf(1), dao.countByWhere(Cnds.of().or("userName", Op.LIKE, "a%")));
        assertEquals(Integer.valueOf(2), dao.countByWhere(Cnds.of().or("userName", Op.NLike, "a%")));
        assertEquals(Arrays.asList("bob", "ann"), names(dao.getByWhere(Cnds.of().andIsNotNull("age").desc("age"))));
        // The first condition matches cat, but OR IS NOT NULL widens it to all three; in ascending
        // age order MariaDB puts cat's NULL first, so limit(1, 2) skips cat and keeps ann and bob.
        assertEquals(Arrays.asList("ann", "bob"), names(dao.getByWhere(Cnds.of("userName", "cat").orIsNotNull("age").asc("age").limit(1, 2))));
        assertEquals("cat", dao.getOneByWhere(Cnds.of().andIsNull("age")).getUserName());

        Cnds wrap = Cnds.of("userName", "bob").orWrap(Cnds.of().andEq("age", 20).orEq("age", 40));
        // toSql binds values as #{tp.name_index} parameters, with the index counting on through
        // the wrapped group, while toPlainSql(true) inlines them and quotes strings.
        assertEquals("WHERE `user_name` = #{tp.userName_0} OR (`age` = #{tp.age_1} OR `age` = #{tp.age_2})", wrap.toSql().trim());
        assertEquals("WHERE `user_name` = 'bob' OR (`age` = 20 OR `age` = 40)", wrap.toPlainSql(true).trim());
        assertEquals(Arrays.asList("ann", "bob"), names(dao.getByWhere(wrap)));
        // Only bob is between 10 and 35 and also matches the wrapped group, through age 30.
        wrap = Cnds.of("age", Op.GT, 10).andLT("age", 35).andWrap(Cnds.of().andEq("userName", "dan").orEq("age", 30).orIn("age", 99, 98));
        assertEquals("WHERE `age` > 10 AND `age` < 35 AND (`user_name` = 'dan' OR `age` = 30 OR `age` IN (99,98))", wrap.toPlainSql(true).trim());
        assertEquals(Arrays.asList("bob"), names(dao.getByWhere(wrap)));

        assertTrue(dao.delByWhere(Cnds.of().andIsNull("age").orEq("userName", "ann")));
        assertEquals(Arrays.asList("bob"), names(dao.getAll()));
    }

    @Test
    public void update() {
        bob.setAge(31);
        assertTrue(dao.updById(bob));
        ann.setUserName("anna");
        assertTrue(dao.updByKv("id", ann));
        assertTrue(dao.updBySql("UPDATE `user` SET `age` = 5 WHERE `age` IS NULL"));
        assertEquals("[User(" + ann.getId() + ", anna, 20), User(" + bob.getId() + ", bob, 31), User(" + cat.getId() + ", cat, 5)]",
            dao.getAll().toString());
    }

    @Test
    public void delete() {
        assertTrue(dao.delById(ann.getId()));
        assertTrue(dao.delByKv("age", 30));
        assertEquals(Arrays.asList("cat"), names(dao.getAll()));
        assertTrue(dao.delByMap(Collections.singletonMap("userName", "cat")));
        dao.adds(Arrays.asList(ann, bob));
        assertTrue(dao.delBySql("DELETE FROM `user` WHERE `age` = 20"));
        assertEquals(Arrays.asList("bob"), names(dao.getAll()));
        assertTrue(dao.delAll());
        assertEquals(Integer.valueOf(0), dao.count());
    }

    @Test
    public void count() {
        assertEquals(Integer.valueOf(3), dao.count());
        assertEquals(Integer.valueOf(1), dao.countByKv("userName", "bob"));
        assertEquals(Integer.valueOf(1), dao.countByMap(Collections.singletonMap("age", 20)));
        assertEquals(Integer.valueOf(2), dao.countBySql("SELECT COUNT(1) FROM `user` WHERE `age` > 10"));
    }

    @Test
    public void tableAndColumnsFromTheMappersModel() throws Exception {
        assertEquals(User.class, ClzUtils.interGeneric(UserDao.class));
        // ##selCols## expands to every column, with a camelCase alias where the snake_case name
        // differs, and ##table## to the model's table name.
        assertEquals("SELECT `id`,`user_name` userName,`age` FROM `user`",
            DaoAdapterHelper.buildSql("SELECT ##selCols## FROM `##table##`", UserDao.class.getName() + ".getAll"));
        // PlainDao has no model type, so buildSql returns null and the interceptor leaves its SQL
        // as written.
        assertNull(DaoAdapterHelper.buildSql("SELECT 1", PlainDao.class.getName() + ".count"));
        session.getConfiguration().addMapper(PlainDao.class);
        assertEquals(Integer.valueOf(3), session.getMapper(PlainDao.class).count());
        // Because style is static and shared, the test ends by setting it to snake, the form the
        // other tests' expected SQL uses.
        SqlHelper.style = SqlHelper.Style.camel;
        assertEquals("`userName`", SqlHelper.spacer("user_name"));
        SqlHelper.style = SqlHelper.Style.snake;
        assertEquals("`user_info`", SqlHelper.spacer("UserInfo"));
    }
}
