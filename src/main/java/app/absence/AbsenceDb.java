/*
 * Stores and reads absence records in one SQLite table. The table and column names all come from
 * string resources, so every method first resolves them through the passed Context or Activity.
 * Each record holds an employee id, a start and end timestamp and a description, keyed by the _id
 * column. getAbsenceStrings and insertFromStrings form a text round trip: the first writes each
 * record as tagged fields 0 to 3, and the second parses those tags back into a row.
 * markAllUnsynced and deleteUnsynced share the tc_rdb_id column and use -1 as the marker between
 * the two calls.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AbsenceDb {
	/**
	 * Primary key column used by every lookup, update and delete by record id; insertFromStrings
	 * also writes the caller's id into it.
	 */
	static String idColumn 				= "_id";

	/**
	 * With a null where clause the update touches every row. deleteUnsynced later removes rows
	 * whose tc_rdb_id is still -1, so a row survives that pair of calls only if something writes
	 * another value into it in between.
	 */
	public static void markAllUnsynced(Activity activity, DatabaseHelper databaseHelper) {

		String MY_DATABASE_TABLE = activity.getResources().getString(R.string.tbl_absence_cal);
		// Set the RDB id of every record to -1

	    ContentValues contentValues = new ContentValues();
	    contentValues.put(activity.getResources().getString(R.string.tc_rdb_id), -1);

	    databaseHelper.getWritableDatabase().update(MY_DATABASE_TABLE,
	                       		 contentValues, null, null);
	}


	public static boolean deleteAll(Activity activity, DatabaseHelper databaseHelper) {

		String MY_DATABASE_TABLE = activity.getResources().getString(R.string.tbl_absence_cal);

		// A null where clause removes every row of the table, and delete returns the number of
		// rows removed.
		int numberOfDeleted = databaseHelper.getWritableDatabase().delete(MY_DATABASE_TABLE, null, null);
		if (numberOfDeleted == 1) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Removes every absence of one employee through a bound ? argument. The delete count is not
	 * examined, so the result is true even when no row matched.
	 */
	public static boolean deleteByEmployee(long employeeId, Context context, DatabaseHelper databaseHelper) {
		boolean success = false;
		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		String whereClause = context.getResources().getString(R.string.tc_absence_employee_id) + " = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = "" + employeeId;

		databaseHelper.getWritableDatabase().delete(MY_DATABASE_TABLE,
				whereClause, whereArgs);

		success = true;

		return success;
	}

	/**
	 * Same pattern keyed on _id: rows whose _id equals the argument are removed, and true is
	 * returned whether or not any existed.
	 */
	public static boolean deleteById(long _id, Context context, DatabaseHelper databaseHelper) {
		boolean success = false;
		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		String whereClause = "" + idColumn + " = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = "" + _id;

		databaseHelper.getWritableDatabase().delete(MY_DATABASE_TABLE,
				whereClause, whereArgs);

		success = true;

		return success;
	}

	/**
	 * Serialises every stored absence into one string per record, in the order the query returns
	 * rows. It returns null instead of an empty list when the query yields no cursor or no rows.
	 * Only _id is selected here; the field values come from a second query per row through
	 * getAbsenceValues.
	 */
	public static ArrayList<String> getAbsenceStrings(Activity activity, DatabaseHelper databaseHelper) {

		ArrayList<String> values = new ArrayList<>();

		String MY_DATABASE_TABLE = activity.getResources().getString(R.string.tbl_absence_cal);
		String sectionName =  activity.getResources().getString(R.string.a24f);

		String db_column_names[] = { idColumn };

		Cursor cursor = databaseHelper.getWritableDatabase().query(MY_DATABASE_TABLE, db_column_names,
						  null, null, null, null, null, null);


		String LT 	= activity.getResources().getString(R.string.lt);
		String NLT 	= activity.getResources().getString(R.string.nlt);
		String GT 	= activity.getResources().getString(R.string.gt);
		String DR 	= activity.getResources().getString(R.string.dr);
		String NDR 	= activity.getResources().getString(R.string.ndr);

		String data = "";
		long id;

		// The header is built from the ltt and nltt resources around the section name read from
		// a24f.
		data = "" + activity.getResources().getString(R.string.ltt) +
					sectionName + activity.getResources().getString(R.string.nltt);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int record_cntr = 0;

				do {


				 {
					id = cursor.getLong(cursor.getColumnIndex(idColumn));

					// Each record opens with DR, its id and GT. For id 7 with employee 3, the text
					// reads DR 7 GT, then LT 0 GT, the encoded 3, NLT 0 GT, followed in the same
					// way by tags 1, 2 and 3, and it closes with NDR.
					data += DR + id + GT;

					AppointmentRecord record = new AppointmentRecord(id,

								getAbsenceValues(id, activity, databaseHelper));

					// Tags 0 to 3 carry employee id, start, end and description, and
					// insertFromStrings relies on the same numbering to restore the columns. Each
					// value is turned into a string and passed through TextCodec.encode.
					data += LT + '0' + GT +
									TextCodec.encode(""
												   + record.getValues().getAsLong(activity.getResources().
													getString(R.string.tc_absence_employee_id)))
												   + NLT + '0' + GT;


					data += LT + '1' + GT
								   + TextCodec.encode(""
												   + record.getValues().getAsLong(activity.getResources().
													getString(R.string.tc_absence_from_ts)))
												   + NLT + '1' + GT;

					data += LT + '2' + GT
									+ TextCodec.encode(""
												   + record.getValues().getAsLong(activity.getResources().
													getString(R.string.tc_absence_to_ts)))
												   + NLT + '2' + GT;

					data += LT + '3' + GT
									+ TextCodec.encode(""
												   + record.getValues().getAsString(activity.getResources().
													getString(R.string.tc_absence_descr)))
												   + NLT + '3' + GT;

					data += NDR;

				}

					// Elements are added at increasing indexes 0, 1, 2, so list position matches
					// cursor order.
					values.add(record_cntr++, data);

					if (cursor.moveToNext() == false) {
						break;
					}

					// Only the first entry starts with the header
					data = "";

				 } while (true);

			}
			else {
				values = null;
			}

		}
		else {
			values = null;
		}


		if (cursor != null) {
			cursor.close();
		}

		return values;
	}


	/**
	 * Reads one record by _id into a ContentValues keyed by the resource column names: employee
	 * id, start and end as longs, and description as a string. Returns null when no row has that
	 * id. The _id itself is not copied into the result.
	 */
	public static ContentValues getAbsenceValues(long _id, Context context, DatabaseHelper databaseHelper) {

		ContentValues contentValues = new ContentValues();

		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		String db_column_names[] = { "*" };

		String where = idColumn + " = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = "" + _id;

		Cursor cursor = databaseHelper.getWritableDatabase().query(MY_DATABASE_TABLE, db_column_names,
						  where, whereArgs, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {


					contentValues.put(context.getResources().getString(R.string.tc_absence_employee_id),
								cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_employee_id))));

					contentValues.put(context.getResources().getString(R.string.tc_absence_from_ts),
								cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_from_ts))));
					contentValues.put(context.getResources().getString(R.string.tc_absence_to_ts),
								cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_to_ts))));

					contentValues.put(context.getResources().getString(R.string.tc_absence_descr),
								cursor.getString (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_descr))));

            }
			else {
				contentValues = null;
			}

		}
		else {
			contentValues = null;
		}

		if (cursor != null) {
			cursor.close();
		}

		return contentValues ;
	}

	/**
	 * Returns every absence of one employee, ordered by start timestamp ascending, each with
	 * employee id, start, end and description but without _id. Unlike getAbsenceStrings, a query
	 * with no match gives an empty list, not null.
	 */
	public static ArrayList<ContentValues> getAbsencesByEmployee(long employeeId, Context context,
								DatabaseHelper databaseHelper) {

		ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		String db_column_names[] = { "*" };

		String where = "" + context.getResources().getString(R.string.tc_absence_employee_id)
                + " = ?";

		String[] whereArgs = new String[1];
		whereArgs[0] = "" + employeeId;
		String orderBy = context.getResources().getString(R.string.tc_absence_from_ts);

		Cursor cursor = databaseHelper.getWritableDatabase().query(MY_DATABASE_TABLE, db_column_names,
						  where, whereArgs, null, null, orderBy, null);
		ContentValues contentValues;

		if (cursor != null) {
			if (cursor.moveToFirst()) {


				int record_cntr = 0;

				do {


					contentValues = new ContentValues();

					contentValues.put(context.getResources().getString(R.string.tc_absence_employee_id),
						cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_employee_id))));

					contentValues.put(context.getResources().getString(R.string.tc_absence_from_ts),
						cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_from_ts))));
					contentValues.put(context.getResources().getString(R.string.tc_absence_to_ts),
						cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_to_ts))));

					contentValues.put(context.getResources().getString(R.string.tc_absence_descr),
						cursor.getString (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_descr))));


					contentValuesList.add(record_cntr++, contentValues);

					if (cursor.moveToNext() == false) {
						break;
					}

				 } while (true);

			}

			else {
				contentValuesList = new ArrayList<ContentValues>();
			}

		}

		if (cursor != null) {
			cursor.close();
		}


		return contentValuesList;

	}

	/**
	 * Expands each absence of the employee that overlaps the range from_ts to to_ts into one entry
	 * per calendar day. Each entry holds the record _id and the keys y, m and d. Entries are
	 * grouped by record in start order, and days of an absence that fall outside the range are
	 * still included.
	 */
	public static ArrayList<ContentValues> getDailyAbsences(long _employeeId,
				long from_ts, long to_ts,
				Context context, DatabaseHelper databaseHelper) {

		ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		String db_column_names[] = {idColumn,
					context.getResources().getString(R.string.tc_absence_employee_id),
					context.getResources().getString(R.string.tc_absence_from_ts),
					context.getResources().getString(R.string.tc_absence_to_ts)};


		// A row overlaps the range when its start lies inside it, its end lies inside it, or it
		// starts before the range and ends after it. For range 10 to 20: 12 to 30 matches the
		// first test, 5 to 15 the second, 5 to 25 the third, and 21 to 30 none. Bounds are
		// inclusive in the first two tests.
		String where = "" + context.getResources().getString(R.string.tc_absence_employee_id)
			+ " = ? "
			+ "AND " + " ( ( " + context.getResources().getString(R.string.tc_absence_from_ts)
			+ " >= ? " + " AND " + context.getResources().getString(R.string.tc_absence_from_ts)
			+ " <= ? " + " ) OR ( "
			+ context.getResources().getString(R.string.tc_absence_to_ts)
			+ " >= ? " + " AND " + context.getResources().getString(R.string.tc_absence_to_ts)
			+ " <= ? " + " ) OR ( "
			+ context.getResources().getString(R.string.tc_absence_from_ts) + " < ? "
			+ " AND "
			+ context.getResources().getString(R.string.tc_absence_to_ts)
			+ " > ? " + " )" + " )";

		// Seven placeholders are bound in order: the employee, then from_ts and to_ts once for
		// each of the three overlap tests.
		String[] whereArgs = new String[7];
		whereArgs[0] = "" + _employeeId;
		whereArgs[1] = "" + from_ts;
		whereArgs[2] = "" + to_ts;
		whereArgs[3] = "" + from_ts;
		whereArgs[4] = "" + to_ts;

		whereArgs[5] = "" + from_ts;
		whereArgs[6] = "" + to_ts;

		String orderBy = context.getResources().getString(R.string.tc_absence_from_ts);

		Cursor cursor = databaseHelper.getWritableDatabase().query(MY_DATABASE_TABLE, db_column_names,
						  where, whereArgs, null, null, orderBy, null);

		ContentValues contentValues;

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 1);

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				int record_cntr = 0;

				do {
					long end_time = cursor.getLong(cursor.getColumnIndex
								(context.getResources().getString(R.string.tc_absence_to_ts)));
					// Stepping starts at the absence's exact start instant and moves one day at a
					// time at that time of day. A day is emitted while that instant is not after
					// end_time, so an absence from day 1 09:00 to day 3 17:00 yields days 1, 2 and
					// 3.
					cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex
							(context.getResources().getString(R.string.tc_absence_from_ts))));

					// One entry per day of the absence
					while (cal.getTimeInMillis() <= end_time) {
						long id = cursor.getLong(cursor.getColumnIndex(idColumn));


						contentValues = new ContentValues();

						contentValues.put(idColumn, new Long(id));
						contentValues.put("y", cal.get(Calendar.YEAR));
						// Calendar.MONTH is zero-based, so January is stored as 0 under key m.
						contentValues.put("m", cal.get(Calendar.MONTH));
						contentValues.put("d", cal.get(Calendar.DAY_OF_MONTH));



						contentValuesList.add(record_cntr++, contentValues);

						// Adding to DAY_OF_MONTH rolls over month and year ends; 31 January plus
						// one day gives 1 February.
						cal.add(Calendar.DAY_OF_MONTH, 1);

					}

					if (cursor.moveToNext() == false) {
						break;
					}

				 } while (true);

			}

			else {
				contentValuesList = new ArrayList<ContentValues>();
			}

		}

		if (cursor != null) {
			cursor.close();
		}


		return contentValuesList;

	}

	/**
	 * Uses the same overlap query as getDailyAbsences but returns one entry per matching absence,
	 * ordered by start, with _id, start, end and description. The employee id column is selected
	 * but not copied into the entries.
	 */
	public static ArrayList<ContentValues> getAbsencesInRange(long _employeeId,
				long from_ts, long to_ts,
				Context context, DatabaseHelper databaseHelper) {

		ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		String db_column_names[] = {idColumn,
				context.getResources().getString(R.string.tc_absence_employee_id),
				context.getResources().getString(R.string.tc_absence_from_ts),
				context.getResources().getString(R.string.tc_absence_to_ts),
				context.getResources().getString(R.string.tc_absence_descr)};


		String where = "" + context.getResources().getString(R.string.tc_absence_employee_id)
			+ " = ? "
			+ "AND " + " ( ( " + context.getResources().getString(R.string.tc_absence_from_ts)
			+ " >= ? " + " AND " + context.getResources().getString(R.string.tc_absence_from_ts)
			+ " <= ? " + " ) OR ( "
			+ context.getResources().getString(R.string.tc_absence_to_ts)
			+ " >= ? " + " AND " + context.getResources().getString(R.string.tc_absence_to_ts)
			+ " <= ? " + " ) OR ( "
			+ context.getResources().getString(R.string.tc_absence_from_ts) + " < ? "
			+ " AND "
            + context.getResources().getString(R.string.tc_absence_to_ts)
			+ " > ? " + " )" + " )";

		String[] whereArgs = new String[7];
		whereArgs[0] = "" + _employeeId;
		whereArgs[1] = "" + from_ts;
		whereArgs[2] = "" + to_ts;

		whereArgs[3] = "" + from_ts;
		whereArgs[4] = "" + to_ts;

		whereArgs[5] = "" + from_ts;
		whereArgs[6] = "" + to_ts;

		String orderBy = context.getResources().getString(R.string.tc_absence_from_ts);

		Cursor cursor = databaseHelper.getWritableDatabase().query(MY_DATABASE_TABLE, db_column_names,
						where, whereArgs, null, null, orderBy, null);

		long id;
		ContentValues contentValues;

		if (cursor != null) {
			if (cursor.moveToFirst()) {

					int record_cntr = 0;

					do {

							id = cursor.getLong(cursor.getColumnIndex(idColumn));


							contentValues = new ContentValues();

							contentValues.put(idColumn, new Long(id));
							contentValues.put(context.getResources().getString(R.string.tc_absence_from_ts),
								cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_from_ts))));
							contentValues.put(context.getResources().getString(R.string.tc_absence_to_ts),
								cursor.getLong (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_to_ts))));

							contentValues.put(context.getResources().getString(R.string.tc_absence_descr),
									cursor.getString (cursor.getColumnIndex(context.getResources().getString(R.string.tc_absence_descr))));


							contentValuesList.add(record_cntr++, contentValues);

						if (cursor.moveToNext() == false) {
							break;
						}

				 } while (true);

			}

			else {
				contentValuesList = new ArrayList<ContentValues>();
			}

		}

		if (cursor != null) {
			cursor.close();
		}


		return contentValuesList;

	}

	/**
	 * insertOrThrow raises SQLException when the insert fails instead of returning -1; otherwise
	 * it returns the new row id.
	 */
	public static long insertAbsence(ContentValues contentValues, Context context
			, DatabaseHelper databaseHelper) {

		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		return databaseHelper.getWritableDatabase().insertOrThrow(MY_DATABASE_TABLE, null, contentValues);

	}

	/**
	 * Rebuilds one record from the tagged pieces written by getAbsenceStrings and stores unique_id
	 * as its _id. Each piece is matched by its LT n GT prefix, and its value is the text after the
	 * first '>' character, decoded by TextCodec. Pieces with any other prefix are ignored. Any
	 * exception while parsing, such as a value new Long cannot read, drops the whole record and
	 * inserts nothing.
	 */
	public static void insertFromStrings(Activity activity, DatabaseHelper databaseHelper,
			 long unique_id,
			 String[] strings, boolean syncing) {

		ContentValues contentValues = new ContentValues();

		String LT = activity.getResources().getString(R.string.lt);
		String GT = activity.getResources().getString(R.string.gt);

		try {

			contentValues.put(idColumn, unique_id);


			for (int i = 0; i < strings.length; i++) {

				String string = strings[i];

				if (string.startsWith(LT + '0' + GT)) {

					contentValues.put(activity.getResources().getString(R.string.tc_absence_employee_id),
							new Long(TextCodec.decode(string.substring(string.indexOf(">") + 1,
						                    string.length()))));

				}
				else if (string.startsWith(LT + '1' + GT)) {

					contentValues.put(activity.getResources().getString(R.string.tc_absence_from_ts),
							new Long(TextCodec.decode(string.substring(string.indexOf(">") + 1,
						                    string.length()))));

				}
				else if (string.startsWith(LT + '2' + GT)) {

					contentValues.put(activity.getResources().getString(R.string.tc_absence_to_ts),
							new Long(TextCodec.decode(string.substring(string.indexOf(">") + 1,
						                    string.length()))));

				}
				else if (string.startsWith(LT + '3' + GT)) {

					contentValues.put(activity.getResources().getString(R.string.tc_absence_descr),
							TextCodec.decode(string.substring(string.indexOf(">") + 1,
						                    string.length())));

				}

			}
		}

		catch(Exception exc) {
			contentValues = null;

			return;
		}

		if (contentValues != null) {
			// Reached only when parsing finished; insertAbsence can still throw if the row is
			// rejected.
			AbsenceDb.insertAbsence(contentValues, activity, databaseHelper);
		}

	}


	/**
	 * Removes every row whose tc_rdb_id equals -1, the marker written by markAllUnsynced; the -1
	 * is bound as a string argument.
	 */
	public static void deleteUnsynced(Activity activity, DatabaseHelper databaseHelper) {

		String MY_DATABASE_TABLE = activity.getResources().getString(R.string.tbl_absence_cal);
		String where = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = "-1";

		databaseHelper.getWritableDatabase().delete(MY_DATABASE_TABLE, where, whereArgs);

	}

	/**
	 * Writes the given columns onto rows with the matching _id, and columns absent from
	 * contentValues keep their stored values. True is returned even if no row matched.
	 */
	public static boolean updateAbsence(long _id, ContentValues contentValues,
                    Context context, DatabaseHelper databaseHelper) {

		boolean success = false;
		String MY_DATABASE_TABLE = context.getResources().getString(R.string.tbl_absence_cal);

		String where = idColumn + " = ?";
		String[] whereArgs = new String[1];
		whereArgs[0] = "" + _id;

		databaseHelper.getWritableDatabase().update(MY_DATABASE_TABLE, contentValues, where, whereArgs);
		success = true;

		return success;
	}

}
