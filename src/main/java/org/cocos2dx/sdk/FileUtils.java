/*
 * Supplies the crop output file for CommonSDKUtils and, on API 30 and above, a matching MediaStore
 * entry whose URI is kept in the static uri. getCropFile later maps that URI back to a file
 * through its _data column once the crop has finished.
 */
package org.cocos2dx.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FileUtils {
    public static Cocos2dxActivity activity;
    /**
     * Written by createImageFile on API 30 and above and read by CommonSDKUtils as both the crop
     * output and the place to look up the result.
     */
    public static Uri uri;

    /**
     * Both branches name crop.jpg at the root of the public external directory. On API 30 and
     * above, each call also deletes any MediaStore row for that path and inserts a new one, whose
     * URI replaces uri.
     */
    public static File createImageFile(Context context, boolean forCompress) {
        File cropPic;
        try {
            if(Build.VERSION.SDK_INT >= 30) {
                cropPic = new File(Environment.getExternalStoragePublicDirectory("") + File.separator + "crop.jpg");
                ContentValues values = new ContentValues();
                values.put("_data", cropPic.getAbsolutePath());
                values.put("_display_name", "crop.jpg");
                values.put("mime_type", "image/jpeg");
                // Deleting any row with the same _data path before inserting keeps repeated calls
                // from adding duplicate entries; insert may return null, which leaves uri null.
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{cropPic.getAbsolutePath()});
                FileUtils.uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            else {
                cropPic = new File(Environment.getExternalStoragePublicDirectory("") + File.separator + "crop.jpg");
            }

            return cropPic;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File getAppRootDirPath() {
        // Uses this class's own static activity, not the one stored in CommonSDKUtils.
        return FileUtils.activity.getExternalFilesDir("headIcon").getAbsoluteFile();
    }

    /**
     * Reads the _data path of the row behind uri and wraps it in a File, or returns null when the
     * query matches no rows.
     */
    public static File getCropFile(Context context, Uri uri) {
        String[] projection = new String[]{"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(cursor.moveToFirst()) {
            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
            cursor.close();
            return new File(filePath);
        }

        cursor.close();
        return null;
    }
}
