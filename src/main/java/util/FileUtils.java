package util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * A folder's path for messages and the settings' summary: the path of a file Uri, the path on the
 * primary storage of a document tree ("primary:DCIM" is its DCIM folder), otherwise the Uri as
 * text.
 */
public class FileUtils {
    public static String getPathFromUri(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isTreeUri(uri)) {
            String[] id = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
            if (id.length == 2 && id[0].equals("primary")) {
                return Environment.getExternalStorageDirectory() + "/" + id[1];
            }
        }
        return uri.toString();
    }
}
