/*
 * Converts names between camelCase and snake_case.
 */
package com.webapp.utils.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static final Pattern UNDERSCORE = Pattern.compile("_([a-z0-9])");

    public static String toSnake(final String name) {
        // The lookbehind puts an underscore only before a capital that follows a lowercase letter
        // or digit: "UserInfo" gives user_info, "userID" gives user_id.
        return name.replaceAll("(?<=[a-z0-9])([A-Z])", "_$1").toLowerCase();
    }

    public static String toCamel(final String name) {
        Matcher m = UNDERSCORE.matcher(name);
        StringBuffer camel = new StringBuffer();
        while (m.find()) m.appendReplacement(camel, m.group(1).toUpperCase());
        return m.appendTail(camel).toString();
    }
}
