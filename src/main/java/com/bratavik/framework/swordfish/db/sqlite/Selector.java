/*
 * Builds a SQLite SELECT statement for one entity class through chained setters that each return
 * the same instance. toSql takes the table name from TableInfo and then appends WHERE, ORDER BY
 * and LIMIT/OFFSET, each only when it was set. Every setter overwrites its earlier value, so a
 * second where or orderBy call replaces the first rather than combining with it.
 */
package com.bratavik.framework.swordfish.db.sqlite;

import com.bratavik.framework.swordfish.db.table.TableInfo;

/** SELECT 语句: from(实体类) 加条件、排序和分页 */
public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;
    private int limit;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder builder) {
        where = builder;
        return this;
    }

    /**
     * Starts a new WhereBuilder, so any condition given earlier is dropped; chain more conditions
     * on a WhereBuilder and pass that instead.
     */
    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.b().expr(column, op, value);
        return this;
    }

    public Selector orderBy(String columns) {
        orderBy = columns;
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        // For example orderBy("time", true) stores "time DESC" and orderBy("time", false) stores
        // "time".
        orderBy = desc ? column + " DESC" : column;
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** 只取给出的列 (可以是表达式), 结果为 DbModel */
    public DbModelSelector select(String... columns) {
        return new DbModelSelector(this, columns);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    String toSql(String columns) {
        StringBuilder sb = new StringBuilder("SELECT ").append(columns).append(" FROM ")
                .append(TableInfo.get(entityType).name);
        // A builder that has produced no text is treated like no condition, so the SQL never ends
        // in a bare " WHERE ".
        if (where != null && where.toString().length() > 0) {
            sb.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sb.append(" ORDER BY ").append(orderBy);
        }
        // Zero means unset for both values. limit(10) yields " LIMIT 10 OFFSET 0", while
        // offset(20) alone yields " LIMIT -1 OFFSET 20", because SQLite needs a LIMIT before
        // OFFSET and treats a negative limit as no limit.
        if (limit > 0 || offset > 0) {
            sb.append(" LIMIT ").append(limit > 0 ? limit : -1).append(" OFFSET ").append(offset);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toSql("*");
    }
}
