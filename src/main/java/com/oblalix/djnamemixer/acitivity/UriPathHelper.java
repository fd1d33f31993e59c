/*
 * Turns a Uri into a filesystem path. A file Uri gives its own path, and an external storage
 * document on the primary volume is rebuilt under the external storage directory. Any other
 * content Uri is looked up through its _data column; anything else, including a secondary volume,
 * gives null.
 */
package com.oblalix.djnamemixer.acitivity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/** Finds the file path behind a Uri that an audio picker hands back. */
public class UriPathHelper {

    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // A document of the external storage provider: its id is "primary:relative/path"
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // Splitting at the first colon only keeps any colons inside the relative path, e.g.
            // "primary:Music/a:b.mp3" gives "Music/a:b.mp3".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
            }
        }
        return null;
    }
}
