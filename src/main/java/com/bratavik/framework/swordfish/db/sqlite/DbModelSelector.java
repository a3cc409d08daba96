/*
 * Limits a Selector to named columns for queries that return DbModel rows. Each builder call is
 * forwarded to the wrapped Selector, and toString renders that selector's SQL with the stored
 * column list.
 */
package com.bratavik.framework.swordfish.db.sqlite;

import android.text.TextUtils;

/** 只取部分列的查询, 由 Selector.select(...) 得到 */
public class DbModelSelector {
    private final Selector selector;
    private final String columns;

    DbModelSelector(Selector selector, String[] columns) {
        this.selector = selector;
        // The columns are joined once here, so {"id", "name"} becomes "id,name".
        this.columns = TextUtils.join(",", columns);
    }

    public DbModelSelector where(String column, String op, Object value) {
        selector.where(column, op, value);
        return this;
    }

    public DbModelSelector orderBy(String columns) {
        selector.orderBy(columns);
        return this;
    }

    public DbModelSelector orderBy(String column, boolean desc) {
        selector.orderBy(column, desc);
        return this;
    }

    public DbModelSelector limit(int limit) {
        selector.limit(limit);
        return this;
    }

    public Class<?> getEntityType() {
        return selector.getEntityType();
    }

    @Override
    public String toString() {
        return selector.toSql(columns);
    }
}
