/*
 * Copies one cursor row into a map from column name to string value when it is built, so it stays
 * usable after the cursor moves on or closes.
 */
package com.bratavik.framework.swordfish.db.table;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/** 查询结果的一行: 列名 -> 值 */
public class DbModel {
    private final Map<String, String> values = new HashMap<String, String>();

    public DbModel(Cursor c) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            values.put(c.getColumnName(i), c.getString(i));
        }
    }

    public String getString(String column) {
        return values.get(column);
    }

    public int getInt(String column) {
        // A missing column or SQL NULL gives null, which parseInt rejects with
        // NumberFormatException.
        return Integer.parseInt(values.get(column));
    }
}
