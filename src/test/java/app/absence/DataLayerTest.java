/*
 * Exercises the repositories on a database seeded in the "en" language on a Robolectric activity;
 * setup seeds it and opens one helper that each test reads and writes through, and teardown closes
 * it. Helpers build times relative to now and insert reservations on one fixed resource id. The
 * tests check seed sizes, collisions, the search switches, pruning, list parsing and a serialize,
 * delete and restore round trip.
 */
package app.absence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gmin.app.reservations.dds2.free.R;
import model.SelectedService;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static final long RESOURCE = 9999;
    private Activity act;
    private DatabaseHelper db;

    @Before
    public void seed() {
        // Robolectric gives each test a fresh application, so every test seeds its own database.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(new DbSetup(act).initDatabase("en"));
        db = new DatabaseHelper(act);
    }

    @After
    public void close() {
        db.close();
    }

    private String s(int id) {
        return act.getString(id);
    }

    private long count(String table, String where) {
        // The table and condition are pasted into the SQL; a null condition counts the whole
        // table.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /**
     * Local time on the hour, counted in days from today and negative for the past: day(20, 10) is
     * 20 days ahead at 10:00:00.000.
     */
    private long day(int plusDays, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, plusDays);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * All reservations go on resource RESOURCE; the returned id is the one the repository assigns.
     */
    private long reserve(long from, long durMs, String title, String note) {
        ContentValues cv = new ContentValues();
        cv.put(s(R.string.tc_reservFromTs), from);
        cv.put(s(R.string.tc_reservDurMs), durMs);
        cv.put(s(R.string.tc_reservation_srvc_id), RESOURCE);
        cv.put(s(R.string.tc_reservation_title), title);
        cv.put(s(R.string.tc_reservation_note), note);
        return ReservationRepository.insert(cv, act, db);
    }

    // A locale without a country has no currency; the seed still fills every table.
    @Test
    @Config(qualifiers = "en")
    public void seedFillsEveryTableAndPricesBelongToRealResources() {
        // Expected seed sizes are 38 config rows, 10 resources, 36 reservations and 40 prices, and
        // no price row may point at a missing resource.
        assertEquals(38, count(s(R.string.db_tbl_config), null));
        assertEquals(10, count(s(R.string.db_tbl_resource), null));
        assertEquals(36, count(s(R.string.db_tbl_reservation), null));
        assertEquals(40, count(s(R.string.db_tbl_resourceprice), null));
        assertEquals(0, count(s(R.string.db_tbl_resourceprice), s(R.string.tc_rp_resource_id) + " NOT IN (SELECT _id FROM " + s(R.string.db_tbl_resource) + ")"));
        assertNotNull(DbSetup.readConfigValue(act, s(R.string.appCfg_paymentUnits)));
        assertEquals(6, PersonRepository.listPersons(act, db).size());
    }

    @Test
    public void checkCollisionsRefusesOverlapAndAbsenceButAllowsAdjacent() {
        long h = 3_600_000L;
        reserve(day(20, 10), h, "t", "n");
        // One hour at 10:00 on day 20 is checked against 10:30 to 11:30; the half hour of overlap
        // must give a code other than conflictNone.
        assertNotEquals(ReservationRepository.conflictNone,
                ReservationRepository.checkCollisions(act, db, -1, day(20, 10) + h / 2, day(20, 11) + h / 2, RESOURCE, -1));
        // 11:00 to 12:00 starts exactly where the first reservation ends, so ends that only touch
        // count as no overlap.
        assertEquals(ReservationRepository.conflictNone,
                ReservationRepository.checkCollisions(act, db, -1, day(20, 11), day(20, 12), RESOURCE, -1));

        ContentValues absence = new ContentValues();
        // Employee 777 is away from midnight of day 21 to midnight of day 22, written straight
        // into the absence table.
        absence.put(s(R.string.tc_absence_employee_id), 777L);
        absence.put(s(R.string.tc_absence_from_ts), day(21, 0));
        absence.put(s(R.string.tc_absence_to_ts), day(22, 0));
        db.getWritableDatabase().insert(s(R.string.tbl_absence_cal), null, absence);
        // 09:00 to 10:00 on day 21 lies inside that absence, so passing employee 777 gives
        // conflictAbsence.
        assertEquals(ReservationRepository.conflictAbsence,
                ReservationRepository.checkCollisions(act, db, -1, day(21, 9), day(21, 10), RESOURCE, 777L));
    }

    private void searchSwitches(boolean title, boolean descr) {
        // commit writes synchronously, so the next search already reads the new switches.
        act.getSharedPreferences(act.getPackageName(), 0).edit()
                .putBoolean(s(R.string.appShPref_searchInTitle), title)
                .putBoolean(s(R.string.appShPref_searchInDescr), descr).commit();
    }

    @Test
    public void searchFollowsTitleAndDescriptionSwitches() {
        long id = reserve(day(3, 9), 3_600_000L, "Zebra", "Okapi");
        searchSwitches(true, false);
        assertTrue(ReservationRepository.search(act, db, -1, -1, "Okapi").isEmpty());
        assertEquals(id, (long) ReservationRepository.search(act, db, -1, -1, "Zebra").get(0).getId());
        searchSwitches(false, true);
        assertEquals(id, (long) ReservationRepository.search(act, db, -1, -1, "Okapi").get(0).getId());
        searchSwitches(false, false);
        // With both switches off nothing matches, not even a word that is in the note.
        assertTrue(ReservationRepository.search(act, db, -1, -1, "Okapi").isEmpty());
    }

    @Test
    public void deleteOldKeepsTheLastKeepDays() {
        long old = reserve(day(-40, 9), 3_600_000L, "old", "");
        long recent = reserve(day(-5, 9), 3_600_000L, "recent", "");
        // With 30 days kept, the row from 40 days ago goes and the one from 5 days ago stays.
        ReservationRepository.deleteOld(act, db, 30);
        assertNull(ReservationRepository.loadValues(old, act, db));
        assertNotNull(ReservationRepository.loadValues(recent, act, db));
    }

    @Test
    public void parsesServiceAndIdLists() {
        // "5:2:10.5" gives id 5, quantity 2 and price 10.5; "7:1" has no price and gets -1; "x:3"
        // is dropped because its id is not a number.
        ArrayList<SelectedService> list = ReservationRepository.parseServices("5:2:10.5,7:1,x:3");
        assertEquals(2, list.size());
        assertEquals(5, list.get(0).getServiceId());
        assertEquals(2, list.get(0).getQuantity());
        assertEquals(10.5, list.get(0).getPrice(), 0);
        assertEquals(-1, list.get(1).getPrice(), 0);
        // In the id list -1 is left out, so "3,-1,4" gives 3 and 4.
        assertEquals(List.of(3L, 4L), ReservationRepository.parseIds("3,-1,4"));
    }

    @Test
    public void serializedReservationIsRestoredThroughTextCodec() {
        // Angle brackets, a closing-tag lookalike, quotes, an ampersand, a non-ASCII letter and a
        // newline must all survive the codec.
        String note = "a <b> </3> \"<r\" & ü\nline";
        long id = reserve(day(2, 8), 5_400_000L, "T>i<t", note);
        ContentValues before = ReservationRepository.loadValues(id, act, db);

        String record = null;
        for (String r : ReservationRepository.serializeAll(act, db))
            if (r.contains(s(R.string.dr) + id + s(R.string.gt))) record = r;
        assertNotNull(record);
        ReservationRepository.deleteById(id, act, db);
        assertNull(ReservationRepository.loadValues(id, act, db));

        // Split "<N>value</N>" fields into "<N>value" entries, as a restore does.
        List<String> entries = new ArrayList<>();
        // The backreference makes each closing tag match its own number, and [^<]* only matches
        // values with no raw '<', so the codec must encode that character for all 26 fields to be
        // found.
        Matcher m = Pattern.compile("<(\\d+)>([^<]*)</\\1>").matcher(record.substring(record.indexOf(s(R.string.dr) + id + s(R.string.gt))));
        while (m.find()) entries.add("<" + m.group(1) + ">" + m.group(2));
        assertEquals(26, entries.size());
        ReservationRepository.saveFromStrings(act, db, id, entries.toArray(new String[0]), true);

        // Whole-row equality shows that serialize, delete and restore lost or altered no column.
        assertEquals(before, ReservationRepository.loadValues(id, act, db));
        assertEquals(note, ReservationRepository.loadValues(id, act, db).getAsString(s(R.string.tc_reservation_note)));
    }

    @Test
    public void employeeNameOfMissingEmployeeIsEmpty() {
        // Id -1 matches no employee, and mode 2 then yields an empty string rather than null.
        assertEquals("", EmployeeDb.getNameByMode(act, db, -1, 2));
    }

    @Test
    public void employeeWithNullColumnsGetsNamesAndNoContactFlags() {
        ContentValues cv = new ContentValues();
        cv.putNull(s(R.string.tc_emp_surname));
        cv.put(s(R.string.tc_emp_name), "Ann");
        cv.putNull(s(R.string.tc_emp_tel_no));
        cv.putNull(s(R.string.tc_emp_email));
        long id = db.getWritableDatabase().insert(s(R.string.tbl_employee), null, cv);
        // A null phone and a null mail give no contact flags; mode 0 yields an empty name while
        // the surname is null, but mode 2 and the name map give the first name.
        assertEquals(0, EmployeeDb.contactFlags(id, act, db));
        assertEquals("", EmployeeDb.getNameByMode(act, db, id, 0));
        assertEquals("Ann", EmployeeDb.getNameByMode(act, db, id, 2));
        assertEquals("Ann", EmployeeDb.getNameMap(act, db).get(id));
    }
}
