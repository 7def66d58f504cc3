/*
 * Robolectric tests for the differential-source table in its SQLite database. Each test opens the
 * database before it runs and closes it after. Rows are added from a map that is keyed by the
 * column names, then read back through cursors. Updates, deletes and single-row queries all select
 * a row by its user id. The last test checks that generated user ids are 32-digit lowercase MD5
 * strings.
 */
package com.lannerix.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lannerix.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DiffDbTest {

    private DiffDb db;

    @Before
    public void open() {
        // The Robolectric application supplies the context, so the database file lives in the
        // test's sandbox.
        db = new DiffDb(RuntimeEnvironment.getApplication());
        db.Open();
    }

    @After
    public void close() {
        db.Close();
    }

    /**
     * Builds a complete row in which only the address and port vary, and whose user id is always
     * "u1".
     */
    private static HashMap<String, Object> caster(String url, String port) {
        HashMap<String, Object> diff = new HashMap<String, Object>();
        diff.put(DiffDb.TABLE_DIFF_NAME, "base");
        diff.put(DiffDb.TABLE_URL, url);
        diff.put(DiffDb.TABLE_PORT, port);
        diff.put(DiffDb.TABLE_USR, "user");
        diff.put(DiffDb.TABLE_KEY, "pass");
        diff.put(DiffDb.TABLE_ACCESS, "RTCM32_GGB");
        diff.put(DiffDb.TABLE_USR_ID, "u1");
        return diff;
    }

    private static String get(Cursor c, String column) {
        // getColumnIndexOrThrow makes a missing column fail loudly instead of returning index -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void addedRowComesBack() {
        db.AddDiff(caster("127.0.0.1", "2101"));
        try (Cursor all = db.FetchAllData()) {
            // A count of exactly one holds only if each test starts with an empty table.
            assertEquals(1, all.getCount());
            all.moveToFirst();
            assertEquals("127.0.0.1", get(all, DiffDb.TABLE_URL));
            assertEquals("RTCM32_GGB", get(all, DiffDb.TABLE_ACCESS));
        }
        // QueryIdData selects rows by the user-id column, here "u1".
        try (Cursor one = db.QueryIdData("u1")) {
            assertTrue(one.moveToFirst());
            assertEquals("2101", get(one, DiffDb.TABLE_PORT));
            assertEquals("user", get(one, DiffDb.TABLE_USR));
            assertEquals("pass", get(one, DiffDb.TABLE_KEY));
            assertEquals("base", get(one, DiffDb.TABLE_DIFF_NAME));
        }
    }

    @Test
    public void updateAndDeleteByUserId() {
        db.AddDiff(caster("127.0.0.1", "2101"));
        HashMap<String, Object> other = caster("127.0.0.2", "2102");
        // The second row gets its own user id, so the update and delete below can be shown to
        // touch only "u1".
        other.put(DiffDb.TABLE_USR_ID, "u2");
        db.AddDiff(other);

        // The map passed to UpdateDiff carries user id "u1" too, and the second argument chooses
        // which row is updated.
        db.UpdateDiff(caster("127.0.0.3", "2103"), "u1");
        try (Cursor one = db.QueryIdData("u1")) {
            assertTrue(one.moveToFirst());
            assertEquals("127.0.0.3", get(one, DiffDb.TABLE_URL));
            assertEquals("2103", get(one, DiffDb.TABLE_PORT));
        }
        try (Cursor two = db.QueryIdData("u2")) {
            assertTrue(two.moveToFirst());
            assertEquals("127.0.0.2", get(two, DiffDb.TABLE_URL));
        }

        db.DelDiff("u1");
        try (Cursor all = db.FetchAllData()) {
            assertEquals(1, all.getCount());
        }
        try (Cursor one = db.QueryIdData("u1")) {
            // After the delete a query for the removed id returns an empty cursor, not null.
            assertEquals(0, one.getCount());
        }
    }

    @Test
    public void userIdIsFreshMd5() {
        String id = db.GenUsrId();
        // Passing id as the message makes a failed match print the value that was generated.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // Two calls in a row must differ, so the id is not derived from fixed input alone.
        assertNotEquals(id, db.GenUsrId());
        // Known MD5 of "abc", which pins down the digest and its lowercase hex formatting.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new AppUtils(null).toMD5("abc".getBytes()));
    }
}
