/*
 * Checks the SQL text that Sqls and Cnds build without a database: select, update, delete, count,
 * insert for single and batch models, and plain-SQL rendering of conditions with placeholders or
 * inlined values.
 */
package com.webapp.mybatis.helper;

import com.webapp.mybatis.helper.Cnds.Op;

import demo.User;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SqlsTest {

    /**
     * A model whose static serialVersionUID must not become a column.
     */
    public static class Tag implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private String tagName;
    }

    @Test
    public void buildSqlByHand() {
        // Table and column names become backquoted snake_case, and limit(10) becomes LIMIT 0,10.
        assertEquals("SELECT `user_name`,`age` FROM `user_info` WHERE `age` > #{tp.age_0} ORDER BY `age` DESC LIMIT 0,10",
            Sqls.select("UserInfo", "userName", "age").where(Cnds.of("age", Op.GT, 18).desc("age").limit(10)));
        assertEquals("UPDATE `user` SET `age` = #{age} WHERE `id` = 1", Sqls.update("user", Collections.singletonMap("age", 3)).where("`id` = 1"));
        // An empty Cnds adds no WHERE clause.
        assertEquals("DELETE FROM `user`", Sqls.delete("user").where(Cnds.of()));
        assertEquals("SELECT COUNT(1) FROM `user` WHERE `age` IS NOT NULL", Sqls.count("user").where(Cnds.of().andIsNotNull("age")).trim());
        assertEquals("INSERT INTO `user`(`id`,`user_name`,`age`) VALUES (#{id},#{userName},#{age})", Sqls.insert(new User("ann", 20)));
        // A list insert indexes each row's parameters as key[i].
        assertEquals("INSERT INTO `user`(`id`,`user_name`,`age`) VALUES (#{key[0].id},#{key[0].userName},#{key[0].age}),"
            + "(#{key[1].id},#{key[1].userName},#{key[1].age})", Sqls.insert(Arrays.asList(new User(), new User())));
        Cnds cnds = Cnds.of("userName", "ann").andBetween("age", 20, 30).orNotIn("age", 1, 2);
        // toPlainSql(false) writes ? for every value, one per operand for BETWEEN and NOT IN.
        assertEquals("WHERE `user_name` = ? AND `age` BETWEEN ? AND ? OR `age` NOT IN (?,?)", cnds.toPlainSql(false).trim());
        assertEquals("WHERE `user_name` = 'ann' AND `age` BETWEEN 20 AND 30 OR `age` NOT IN (1,2)", cnds.toPlainSql(true).trim());
    }

    @Test
    public void staticFieldsAreNoColumns() {
        assertEquals("INSERT INTO `tag`(`tag_name`) VALUES (#{tagName})", Sqls.insert(new Tag()));
        assertEquals("INSERT INTO `tag`(`tag_name`) VALUES (#{key[0].tagName})", Sqls.insert(Collections.singletonList(new Tag())));
    }
}
