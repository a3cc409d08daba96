/*
 * Uses reflection to map an entity class to a SQLite table, producing the table name, the stored
 * fields, the key field and the CREATE TABLE text. Instances are built once per class and cached
 * by get. Fields annotated with Foreign are stored as the key value of the entity they point to:
 * columnType and value both resolve the target field through foreignKey. A field whose resolved
 * type sqlType cannot map is left out of the table entirely.
 */
package com.bratavik.framework.swordfish.db.table;

import com.bratavik.framework.swordfish.db.annotation.Foreign;
import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.framework.swordfish.db.annotation.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实体类与表的对应: 表名取 @Table 或类名; 列为非 static、非 @Transient 且类型可存的字段, 列名即字段名;
 * 主键为 @Id 字段, 没有时为名为 id 的字段。
 */
public class TableInfo {
    /**
     * Built lazily and never evicted, so each class is reflected only once for the life of the
     * process.
     */
    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<Class<?>, TableInfo>();

    public final String name;
    public final Field id;
    /** 整数主键且没有 @NoAutoIncrement 时自增; String 主键从不自增 */
    public final boolean autoIncrement;
    public final List<Field> fields = new ArrayList<Field>();

    /**
     * Being synchronized, concurrent first calls for one class still produce a single cached
     * instance.
     */
    public static synchronized TableInfo get(Class<?> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // Without the Table annotation the fully qualified class name is used, with dots replaced
        // by underscores, for example com.x.User becomes com_x_User.
        name = table != null ? table.name() : type.getName().replace('.', '_');
        Field idField = null;
        // Walks from the class itself up through its superclasses, so the subclass's fields come
        // first in fields and therefore first in the column order.
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Transient.class)
                        || sqlType(columnType(f)) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
                // A field annotated with Id replaces any earlier pick, including one found in a
                // subclass, while a field named "id" is taken only if nothing has been picked yet.
                if (f.isAnnotationPresent(Id.class) || idField == null && f.getName().equals("id")) {
                    idField = f;
                }
            }
        }
        id = idField;
        autoIncrement = id != null && id.getType() != String.class && !id.isAnnotationPresent(NoAutoIncrement.class);
    }

    public Field field(String fieldName) {
        for (Field f : fields) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    public String column(Field f) {
        Id i = f.getAnnotation(Id.class);
        Foreign fk = f.getAnnotation(Foreign.class);
        // A non-empty column() on the Id annotation wins, then the Foreign column, then the Java
        // field name.
        return i != null && i.column().length() > 0 ? i.column() : fk != null ? fk.column() : f.getName();
    }

    /** 列中值的 Java 类型 (@Foreign 字段为所指字段的类型) */
    public static Class<?> columnType(Field f) {
        Field key = foreignKey(f);
        return key != null ? key.getType() : f.getType();
    }

    /** 字段存入库的值 (@Foreign 字段存所指实体的键值) */
    public Object value(Object entity, Field f) throws IllegalAccessException {
        Object v = f.get(entity);
        Field key = foreignKey(f);
        // A null reference is stored as null instead of being dereferenced.
        return key != null && v != null ? key.get(v) : v;
    }

    public String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (Field f : fields) {
            sb.append(column(f)).append(' ').append(sqlType(columnType(f)));
            if (f == id) {
                sb.append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            sb.append(',');
        }
        // Replaces the trailing comma with the closing parenthesis, for example "CREATE TABLE IF
        // NOT EXISTS t (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT)". With no columns, the "("
        // itself becomes ")".
        sb.setCharAt(sb.length() - 1, ')');
        return sb.toString();
    }

    private static Field foreignKey(Field f) {
        Foreign fk = f.getAnnotation(Foreign.class);
        // 所指字段直接从类上找: 引用自身或互相引用的实体此时可能还在构建, 不能再 get()
        for (Class<?> c = f.getType(); fk != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field key = c.getDeclaredField(fk.foreign());
                key.setAccessible(true);
                return key;
            } catch (NoSuchFieldException e) {
                // 在父类中再找
            }
        }
        return null;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        // Only these exact types are mapped, so boxed types such as Long or Boolean return null,
        // and fields of those types are skipped.
        if (t == int.class || t == Integer.class || t == long.class || t == byte.class || t == boolean.class) {
            return "INTEGER";
        }
        return t == float.class || t == double.class ? "REAL" : null;
    }
}
