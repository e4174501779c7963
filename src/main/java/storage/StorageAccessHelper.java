/*
 * Checks and obtains write access to the backup folder. hasAccess accepts a configured path under
 * getExternalFilesDir, or else any persisted write grant. requestAccess opens the system folder
 * picker, and the activity must pass the result for REQUEST_CODE to onAccessResult, which persists
 * the grant so it is still there after a restart.
 */
package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;

import app.absence.DbSetup;
import gmin.app.reservations.dds2.free.R;

/**
 * Access to the backup folder (config app_cfg_param_bcp_path). A folder inside the app's own
 * external files directory needs no grant; any other folder needs a folder grant, asked for with
 * request code 17032. After a grant the caller moves the backup path (DbSetup.updateBackupPath).
 */
public class StorageAccessHelper {

    public static final int REQUEST_CODE = 17032;

    public boolean hasAccess(Context context) {
        String path = DbSetup.readConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
        File own = context.getExternalFilesDir(null);
        // A prefix test on the absolute path, so any subfolder of the app's own external directory
        // also counts.
        if (path != null && own != null && path.startsWith(own.getAbsolutePath()))
            return true;
        // Any persisted write grant counts, whichever folder it covers.
        for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
            if (p.isWritePermission())
                return true;
        }
        return false;
    }

    public void requestAccess(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onAccessResult(Activity activity, Intent data) {
        // Cancelling the picker gives no data, and then nothing is stored.
        if (data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        // Persisting both read and write lets later backups and restores use the folder, and makes
        // the grant show up in getPersistedUriPermissions for hasAccess.
        activity.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}
