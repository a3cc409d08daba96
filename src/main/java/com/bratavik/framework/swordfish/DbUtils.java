/*
 * Maps annotated entity classes to SQLite tables through reflection and the table metadata from
 * TableInfo. Saves build one INSERT OR REPLACE per entity, creating the table first if needed.
 * Reads run the SQL text from a Selector or DbModelSelector and turn each cursor row into a new
 * entity or a DbModel. A synchronized set caches table names known to exist, so sqlite_master is
 * queried only for tables not yet seen. Every public method wraps failures in DbException.
 */
package com.bratavik.framework.swordfish;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bratavik.framework.swordfish.db.annotation.Foreign;
import com.bratavik.framework.swordfish.db.sqlite.DbModelSelector;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.db.table.TableInfo;
import com.bratavik.framework.swordfish.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 简单的 SQLite ORM: 表在第一次保存时创建; 表还不存在时查询返回 null。
 */
public class DbUtils {
    private final SQLiteDatabase db;
    /**
     * Names of tables confirmed to exist. tableExists and save fill it, and a failed batch empties
     * it so the next call asks sqlite_master again.
     */
    private final Set<String> tables = Collections.synchronizedSet(new HashSet<String>());
    private volatile boolean allowTransaction;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /** 为 true 时 saveOrUpdateAll 在一个事务里完成 */
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    /** 按主键插入或替换 */
    public void saveOrUpdate(Object entity) throws DbException {
        try {
            save(entity);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        // Read once into a local so that a concurrent configAllowTransaction call cannot leave a
        // begun transaction without its matching end, or an end without a begin.
        boolean transaction = allowTransaction;
        if (transaction) {
            db.beginTransaction();
        }
        try {
            for (Object entity : entities) {
                save(entity);
            }
            if (transaction) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            tables.clear(); // 回滚也撤销事务中建的表
            throw new DbException(e);
        } finally {
            if (transaction) {
                db.endTransaction();
            }
        }
    }

    public <T> T findById(Class<T> entityType, Object id) throws DbException {
        TableInfo info = TableInfo.get(entityType);
        // Builds an equality query on the id column, limited to one row. The result is null both
        // when the table does not exist yet and when no row matches.
        List<T> list = findAll(Selector.from(entityType).where(info.column(info.id), "=", id).limit(1));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        return (List<T>) query(selector.getEntityType(), selector.toString(), false);
    }

    public DbModel findDbModelFirst(DbModelSelector selector) throws DbException {
        List<DbModel> list = findDbModelAll(selector);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
        return (List<DbModel>) query(selector.getEntityType(), selector.toString(), true);
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        try {
            TableInfo info = TableInfo.get(entityType);
            if (tableExists(info)) {
                db.execSQL("DELETE FROM " + info.name);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /**
     * Checks the table first, so a missing table gives null, while an existing table with no
     * matching rows gives an empty list. The cursor is closed in finally even when converting a
     * row throws.
     */
    private List<?> query(Class<?> entityType, String sql, boolean models) throws DbException {
        try {
            if (!tableExists(TableInfo.get(entityType))) {
                return null;
            }
            Cursor c = db.rawQuery(sql, null);
            try {
                List<Object> list = new ArrayList<Object>();
                while (c.moveToNext()) {
                    list.add(models ? new DbModel(c) : load(entityType, c));
                }
                return list;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private Object load(Class<?> entityType, Cursor c) throws Exception {
        TableInfo info = TableInfo.get(entityType);
        Constructor<?> constructor = entityType.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object entity = constructor.newInstance();
        for (Field f : info.fields) {
            int i = c.getColumnIndex(info.column(f));
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            Object value = read(c, i, TableInfo.columnType(f));
            f.set(entity, f.isAnnotationPresent(Foreign.class) ? findById(f.getType(), value) : value);
        }
        return entity;
    }

    /**
     * Picks the cursor getter by the column type from TableInfo. Any type not matched here, such
     * as int, is read with getInt, and boolean treats any nonzero integer as true.
     */
    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == String.class) {
            return c.getString(i);
        } else if (type == long.class) {
            return c.getLong(i);
        } else if (type == float.class) {
            return c.getFloat(i);
        } else if (type == double.class) {
            return c.getDouble(i);
        } else if (type == byte.class) {
            return (byte) c.getInt(i);
        } else if (type == boolean.class) {
            return c.getInt(i) != 0;
        }
        return c.getInt(i);
    }

    /**
     * Creates the table on the first save, then writes every mapped field in one INSERT OR
     * REPLACE, so a row with the same primary key is replaced rather than duplicated.
     */
    private void save(Object entity) throws Exception {
        TableInfo info = TableInfo.get(entity.getClass());
        if (!tableExists(info)) {
            db.execSQL(info.createSql());
            tables.add(info.name);
        }
        Object id = info.id == null ? null : info.id.get(entity);
        // A row counts as new only when the id auto-increments and is null or zero; the id column
        // is then left out so SQLite assigns it. Example: id 0 on a class with fields id and name
        // gives INSERT OR REPLACE INTO t (name) VALUES (?).
        boolean newRow = info.autoIncrement && (id == null || ((Number) id).longValue() == 0);
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Field f : info.fields) {
            if (f == info.id && newRow) {
                continue;
            }
            // args.isEmpty() is true only for the first column written, so a comma goes before
            // every later column and never before the first.
            columns.append(args.isEmpty() ? "" : ",").append(info.column(f));
            marks.append(args.isEmpty() ? "?" : ",?");
            args.add(info.value(entity, f));
        }
        SQLiteStatement st = db.compileStatement(
                "INSERT OR REPLACE INTO " + info.name + " (" + columns + ") VALUES (" + marks + ")");
        try {
            for (int i = 0; i < args.size(); i++) {
                // Statement parameters are 1-based, hence i + 1.
                DatabaseUtils.bindObjectToProgram(st, i + 1, args.get(i));
            }
            long rowId = st.executeInsert();
            if (newRow) {
                // Copies the new rowid back into the entity, narrowing it to int unless the id
                // field is a long; for example, rowid 7 sets id to 7.
                info.id.set(entity, info.id.getType() == long.class ? (Object) rowId : (int) rowId);
            }
        } finally {
            st.close();
        }
    }

    /**
     * Only positive answers are cached, so an existing table is looked up in sqlite_master at most
     * once until the cache is cleared, while a missing table is checked again on every call.
     */
    private boolean tableExists(TableInfo info) {
        if (!tables.contains(info.name)) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{info.name});
            try {
                if (c.moveToFirst()) {
                    tables.add(info.name);
                }
            } finally {
                c.close();
            }
        }
        return tables.contains(info.name);
    }
}
