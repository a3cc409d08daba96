/*
 * Accumulates SQL condition text in one StringBuilder, and toString returns everything appended so
 * far. For example b().expr("name", "=", "O'Neil").expr("age", ">", 3) gives "name = 'O''Neil' AND
 * age > 3".
 */
package com.bratavik.framework.swordfish.db.sqlite;

/** WHERE 条件 */
public class WhereBuilder {
    private final StringBuilder sb = new StringBuilder();

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    /** 原样拼入一段 SQL, 前面加一个空格 */
    public WhereBuilder expr(String sql) {
        sb.append(' ').append(sql);
        return this;
    }

    /** col op value, 与已有条件以 AND 连接; 数字原样, 布尔为 1/0 (与存入的一致), 其他值加引号并转义 */
    public WhereBuilder expr(String column, String op, Object value) {
        // Only this overload adds " AND "; raw text from expr(String) is joined with just a space.
        // A null value is quoted as 'null'.
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append(column).append(' ').append(op).append(' ');
        sb.append(value instanceof Number ? value : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : "'" + String.valueOf(value).replace("'", "''") + "'");
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
