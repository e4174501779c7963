/*
 * Backup joins the string records of every table exporter, in a fixed order, into one UTF-8 file
 * named backup_<millis>.txt in the configured folder. Restore reads such a file whole and rejects
 * it unless it starts with the ltt marker. It then empties all seven tables and walks sections and
 * records, sending each record to the importer chosen by its section name. Both sides depend on
 * one layout: ltt, a name and nltt start a section; dr, an id and gt start a record; records are
 * separated by ndr; each field ends with nlt, digits and gt.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.absence.AbsenceDb;
import app.absence.DatabaseHelper;
import app.absence.DbSetup;
import app.absence.EmployeeDb;
import app.absence.HistoryDao;
import app.absence.ReservationRepository;
import app.absence.ServantDao;
import app.absence.ServiceDao;
import app.absence.TodoTaskDb;

/**
 * Backup and restore of the data: every table's exporter writes its records into one file in the
 * backup folder; restore splits such a file into sections, records and fields by the marker
 * strings and hands each record to its table's importer under its id.
 */
public class BackupRestore
{
    /** Returns the written file, or null when it could not be written. */
    public static File backup(Activity activity, DatabaseHelper db)
        {
        StringBuilder out = new StringBuilder();
        List<ArrayList<String>> parts = new ArrayList<>();
        parts.add(ReservationRepository.serializeAll(activity, db));
        parts.add(ServantDao.exportServants(activity, db));
        parts.add(ServiceDao.exportServices(activity, db));
        parts.add(EmployeeDb.exportEntries(activity, db));
        parts.add(AbsenceDb.getAbsenceStrings(activity, db));
        parts.add(TodoTaskDb.serializeTodoTasks(activity, db));
        parts.add(HistoryDao.exportAsStrings(activity, db));
        // Null lists are skipped, and records are appended with no separator, so each exporter's
        // strings must carry their own markers.
        for (ArrayList<String> records : parts)
            if (records != null)
                for (String record : records) out.append(record);

        // The folder comes from the backup-path config row. If the folder cannot be made, the
        // write below fails and null is returned.
        File dir = new File(DbSetup.readConfigValue(activity, activity.getString(R.string.app_cfg_param_bcp_path)));
        dir.mkdirs();
        // The millisecond stamp in the name lets newestBackup order files by name, which matches
        // time order while the stamps have equal digit counts.
        File file = new File(dir, "backup_" + System.currentTimeMillis() + ".txt");
        try (FileOutputStream os = new FileOutputStream(file)) {
            // The whole backup is built in memory and written in one call.
            os.write(out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return file;
        }

    /** The newest backup file in the backup folder, or null. */
    public static File newestBackup(Activity activity)
        {
        // listFiles returns null when the folder is missing or unreadable, which leads to a null
        // result.
        File[] files = new File(DbSetup.readConfigValue(activity, activity.getString(R.string.app_cfg_param_bcp_path)))
                .listFiles((d, name) -> name.startsWith("backup_") && name.endsWith(".txt"));
        File newest = null;
        if (files != null)
            for (File f : files)
                if (newest == null || f.getName().compareTo(newest.getName()) > 0) newest = f;
        return newest;
        }

    public static boolean restore(Activity activity, DatabaseHelper db, File file)
        {
        String text;
        try (FileInputStream is = new FileInputStream(file)) {
            // The whole file is read into one array sized by its length.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) n += is.read(data, n, data.length - n);
            text = new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return false;
        }
        String ltt = activity.getString(R.string.ltt), nltt = activity.getString(R.string.nltt);
        String dr = activity.getString(R.string.dr), ndr = activity.getString(R.string.ndr);
        // Matches a field's end: nlt, one or more digits, then gt, with each marker quoted so it
        // matches literally. split drops these terminators, and it also drops trailing empty
        // strings, so empty fields at the end of a record are lost.
        Pattern fieldEnd = Pattern.compile(Pattern.quote(activity.getString(R.string.nlt)) + "\\d+" + Pattern.quote(activity.getString(R.string.gt)));
        String gt = activity.getString(R.string.gt);
        // A file that does not start with ltt is rejected before anything is deleted.
        if (!text.startsWith(ltt)) return false;

        // The tables are replaced, not merged: a table with no section in the file ends up empty.
        ReservationRepository.deleteAll(activity, db);
        ServantDao.deleteAll(activity, db);
        ServiceDao.deleteAll(activity, db);
        EmployeeDb.deleteAll(activity, db);
        AbsenceDb.deleteAll(activity, db);
        TodoTaskDb.deleteAllTodoTasks(activity, db);
        HistoryDao.deleteAll(activity, db);

        // Splitting the text after the first ltt gives one string per section. For "ltt A nltt …
        // ltt B nltt …", the sections are "A nltt …" and "B nltt …". A section without nltt is
        // skipped.
        for (String section : text.substring(ltt.length()).split(Pattern.quote(ltt))) {
            int nameEnd = section.indexOf(nltt);
            if (nameEnd < 0) continue;
            String name = section.substring(0, nameEnd);
            for (String record : section.substring(nameEnd + nltt.length()).split(Pattern.quote(ndr))) {
                // Pieces that do not start with dr, such as empty leftovers around separators, are
                // skipped.
                if (!record.startsWith(dr)) continue;
                // The id is the text between dr and the first gt; everything after that gt is
                // split into fields.
                long id = Long.parseLong(record.substring(dr.length(), record.indexOf(gt)));
                String[] fields = fieldEnd.split(record.substring(record.indexOf(gt) + gt.length()));
                importRecord(activity, db, name, id, fields);
            }
        }
        return true;
        }

    private static void importRecord(Activity activity, DatabaseHelper db, String section, long id, String[] fields)
        {
        // Section names are compared with string resources, and a name that matches none is
        // ignored. Reservations are passed true, the other importers false, and HistoryDao takes
        // no flag.
        if (section.equals(activity.getString(R.string.a15f)))
            ReservationRepository.saveFromStrings(activity, db, id, fields, true);
        else if (section.equals(activity.getString(R.string.a2f)))
            ServantDao.importServant(activity, db, id, fields, false);
        else if (section.equals(activity.getString(R.string.a21f)))
            ServiceDao.importServices(activity, db, id, fields, false);
        else if (section.equals(activity.getString(R.string.a23f)))
            EmployeeDb.importEntries(activity, db, id, fields, false);
        else if (section.equals(activity.getString(R.string.a24f)))
            AbsenceDb.insertFromStrings(activity, db, id, fields, false);
        else if (section.equals(activity.getString(R.string.a17f)))
            TodoTaskDb.importTodoTask(activity, db, id, fields, false);
        else if (section.equals(activity.getString(R.string.a40f)))
            HistoryDao.importFromStrings(activity, db, id, fields);
        }
}
