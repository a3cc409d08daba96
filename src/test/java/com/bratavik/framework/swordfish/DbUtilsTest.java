/*
 * Exercises DbUtils against a Robolectric SQLite database, using small annotated model classes.
 * The tests cover saving and replacing by id, reading each column type back, filling a foreign-key
 * object, auto-assigned int ids, selector filters, ordering, paging, column selection,
 * self-reference and rollback of a failed transactional batch. Each test opens the same database
 * name through open. A find on a type whose table does not exist yet returns null, while after
 * deleteAll it returns an empty list.
 */
package com.bratavik.framework.swordfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bratavik.framework.swordfish.db.annotation.Foreign;
import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.framework.swordfish.db.annotation.Transient;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.db.table.DbModel;
import com.bratavik.framework.swordfish.exception.DbException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbUtilsTest {

    @Table(name = "prov")
    public static class Prov {
        @Id
        @NoAutoIncrement
        public String id;
        public String areacode;
        public String xnum;

        public Prov() {
        }

        Prov(String id, String areacode, String xnum) {
            this.id = id;
            this.areacode = areacode;
            this.xnum = xnum;
        }
    }

    /** no @Table and no @Id: table named after the class, key = field "id" */
    public static class Town {
        public String id;
        public String name;
        public int rank;
        public Integer score;
        public long pop;
        public float area;
        public double lat;
        public byte kind;
        public boolean big;
        @Transient
        public String note;
        /**
         * Stored as column pid holding the Prov's id. On load, the Prov row with that id is read
         * back into province.
         */
        @Foreign(column = "pid", foreign = "id")
        public Prov province;
    }

    public static class Msg {
        public int id;
        public String text;
    }

    /** refers to its own type */
    public static class Node {
        public String id;
        public boolean open;
        @Foreign(column = "pid", foreign = "id")
        public Node parent;
    }

    /**
     * A and B map to the same table, but only B has notInTable. The transaction test depends on
     * this.
     */
    @Table(name = "clash")
    public static class A {
        public String id;
    }

    @Table(name = "clash")
    public static class B {
        public String id;
        public String notInTable;
    }

    private static DbUtils open() {
        return DbUtils.create(RuntimeEnvironment.getApplication(), "test.db");
    }

    private static List<String> ids(List<Prov> list) {
        List<String> ids = new ArrayList<String>();
        for (Prov p : list) {
            ids.add(p.id);
        }
        return ids;
    }

    @Test
    public void saveReplacesByIdAndLoadFillsForeign() throws Exception {
        DbUtils db = open();
        assertNull(db.findById(Town.class, "a"));
        assertNull(db.findAll(Selector.from(Town.class)));
        // A DbModel query also returns null, not an empty result, while the table is absent.
        assertNull(db.findDbModelFirst(Selector.from(Town.class).select("id")));

        db.saveOrUpdate(new Prov("32", "10", "1"));
        Town t = new Town();
        t.id = "a";
        t.name = "南京";
        t.rank = 3;
        t.score = 7;
        // 8000000000 is beyond the int range, so this checks that a long column keeps all 64 bits.
        t.pop = 8000000000L;
        t.area = 1.5f;
        t.lat = 32.06;
        t.kind = 2;
        t.big = true;
        t.note = "x";
        // Only the id matters for the foreign key: on load, the stored Prov "32" supplies areacode
        // "10", not this object's null.
        t.province = new Prov("32", null, null);
        db.saveOrUpdate(t);
        t.name = "南京市";
        // The second save with the same id must replace the row, leaving one row that holds the
        // new name.
        db.saveOrUpdate(t);

        assertEquals(1, db.findAll(Selector.from(Town.class)).size());
        Town l = db.findById(Town.class, "a");
        assertEquals("南京市", l.name);
        assertEquals(3, l.rank);
        assertEquals(Integer.valueOf(7), l.score);
        assertEquals(8000000000L, l.pop);
        assertEquals(1.5f, l.area, 0f);
        assertEquals(32.06, l.lat, 0);
        assertEquals(2, l.kind);
        assertTrue(l.big);
        assertNull(l.note);
        assertEquals("10", l.province.areacode);

        // an int id without @NoAutoIncrement is assigned on insert
        Msg m1 = new Msg();
        Msg m2 = new Msg();
        db.saveOrUpdateAll(Arrays.asList(m1, m2));
        // In a fresh table, ids start at 1 and follow insert order.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(m1.id, m2.id));
    }

    @Test
    public void selectorsFilterOrderPageAndSelectColumns() throws Exception {
        DbUtils db = open();
        db.saveOrUpdateAll(Arrays.asList(new Prov("1", "10", "3"), new Prov("2", "10", "1"),
                new Prov("3", "20", "2"), new Prov("4", "30", "5"), new Prov("o'k", "20", "4")));

        // DISTINCT over areacodes 10, 10, 20, 30 and 20 leaves three rows, ordered 10, 20, 30.
        List<DbModel> codes = db.findDbModelAll(
                Selector.from(Prov.class).select("DISTINCT(areacode) as areacode").orderBy("areacode"));
        assertEquals(3, codes.size());
        assertEquals(10, codes.get(0).getInt("areacode"));
        assertEquals(30, codes.get(2).getInt("areacode"));

        // The areacode 10 rows are ids 1 (xnum 3) and 2 (xnum 1), so ordering by xnum puts 2
        // first.
        assertEquals(Arrays.asList("2", "1"),
                ids(db.<Prov>findAll(Selector.from(Prov.class).where("areacode", "=", 10).orderBy("xnum"))));

        WhereBuilder b = WhereBuilder.b().expr("areacode in (20, 30)").expr("id", "<>", "o'k");
        // The quote inside o'k is doubled to o''k, the SQL escape, so the value cannot end the
        // literal early.
        assertEquals(" areacode in (20, 30) AND id <> 'o''k'", b.toString());
        // Areacodes 20 and 30 give ids 3, 4 and o'k. The <> drops o'k, leaving 3 (xnum 2) before 4
        // (xnum 5).
        assertEquals(Arrays.asList("3", "4"),
                ids(db.<Prov>findAll(Selector.from(Prov.class).where(b).orderBy("xnum"))));

        // Descending xnum gives 4 (5), o'k (4), 1 (3), 3 (2) and 2 (1). Offset 1 skips 4, and
        // limit 2 keeps o'k and 1.
        assertEquals(Arrays.asList("o'k", "1"),
                ids(db.<Prov>findAll(Selector.from(Prov.class).orderBy("xnum", true).limit(2).offset(1))));

        // Areacode 20 holds ids 3 and o'k, with xnum 2 and 4, so the top value is 4. limit is
        // called before orderBy, yet the highest row is found, so the builder places ORDER BY
        // ahead of LIMIT.
        DbModel top = db.findDbModelFirst(Selector.from(Prov.class).select("xnum")
                .where("areacode", "=", "20").limit(1).orderBy("xnum", true));
        assertEquals("4", top.getString("xnum"));

        db.deleteAll(Prov.class);
        assertTrue(db.findAll(Selector.from(Prov.class)).isEmpty());
    }

    @Test
    public void selfReferenceAndBooleanFilter() throws Exception {
        DbUtils db = open();
        Node root = new Node();
        root.id = "r";
        Node leaf = new Node();
        leaf.id = "l";
        leaf.open = true;
        leaf.parent = root;
        // root is saved in the same batch as leaf, and the parent reference is stored as root's
        // id.
        db.saveOrUpdateAll(Arrays.asList(root, leaf));

        // The boolean true filter must match how open was stored. Only leaf is open, and its
        // parent loads as root.
        List<Node> open = db.findAll(Selector.from(Node.class).where("open", "=", true));
        assertEquals(1, open.size());
        assertEquals("r", open.get(0).parent.id);
    }

    @Test
    public void failedSaveAllInTransactionKeepsNothing() throws Exception {
        DbUtils db = open().configAllowTransaction(true);
        A a = new A();
        a.id = "1";
        B b = new B();
        b.id = "2";
        try {
            // A is saved first and gives table clash no notInTable column, so saving B then raises
            // DbException.
            db.saveOrUpdateAll(Arrays.asList(a, b));
            fail();
        } catch (DbException expected) {
        }
        // the row and the table made inside the transaction are both gone
        assertNull(db.findAll(Selector.from(A.class)));
    }
}
