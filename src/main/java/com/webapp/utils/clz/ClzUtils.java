package com.webapp.utils.clz;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ClzUtils {

    // The model class of a mapper such as `interface UserDao extends BaseDao<User>`, or null
    public static Class interGeneric(final Class clz) {
        for (Type inter : clz.getGenericInterfaces()) {
            if (inter instanceof ParameterizedType) {
                // The first direct interface whose first type argument is a concrete class wins;
                // type variables and nested generics are skipped.
                Type model = ((ParameterizedType) inter).getActualTypeArguments()[0];
                if (model instanceof Class) return (Class) model;
            }
        }
        return null;
    }
}
