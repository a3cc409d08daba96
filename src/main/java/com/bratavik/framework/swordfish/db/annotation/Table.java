/*
 * Annotation on an entity class, read at runtime; TableInfo takes name() as the table name.
 */
package com.bratavik.framework.swordfish.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 实体类对应的表名 (没有此注解时用类名) */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();
}
