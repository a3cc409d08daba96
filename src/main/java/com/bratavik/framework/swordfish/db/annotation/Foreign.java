package com.bratavik.framework.swordfish.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 引用另一个实体的字段: 列 column 存所指实体 foreign 字段的值,
 * 读出时按这个值 findById 填回该字段。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Foreign {
    String column();

    String foreign();
}
