/*
 * Lets the JavaScript side pick a photo from the system album, optionally crop it, and receive the
 * file path plus a Base64 JPEG through a cc.director.emit('OpenPhotoAlbumCB', path, base64) call.
 * useSystemAlbum reads needClip, clipX and clipY from a JSON string, pickImage checks storage
 * permissions, and goPhotoAlbum starts the picker. The host activity forwards results to
 * onActivityResult, which either launches gotoCrop (request 1002) or resolves the picked URI to a
 * path and sends it. All state is static and shared between these calls, and init must run before
 * any call that uses the activity.
 */
package org.cocos2dx.sdk;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class CommonSDKUtils {
    /**
     * Request code for the album picker; pickImage also reuses it as the permission request code.
     */
    public static final int REQUEST_CODE_ALBUM = 1001;
    /**
     * Request code used by both crop launchers; onActivityResult reads any successful 1002 result
     * from imageCropFile or FileUtils.uri.
     */
    public static final int REQUEST_CODE_CROP = 1002;
    /**
     * 1 sends the picked image through gotoCrop before it reaches JS; the static block makes 1 the
     * default, and useSystemAlbum overwrites it from JSON.
     */
    public static int needClip;
    static Cocos2dxActivity activity;
    /**
     * Requested crop size, read only by startPhotoZoom; a zero in either one skips the output size
     * extras.
     */
    static int clipX;
    static int clipY;
    /**
     * Crop target set by gotoCrop and read when the 1002 result arrives, so it has to persist
     * between the two calls.
     */
    static File imageCropFile;
    private static CommonSDKUtils instance;
    static Uri uriClipUri;

    static {
        CommonSDKUtils.needClip = 1;
    }

    /**
     * Compresses as JPEG at quality 30 and returns the bytes as single-line Base64 (NO_WRAP, so no
     * newlines land inside the JS string), or null for a null bitmap or an IOException.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String base64 = null;
        ByteArrayOutputStream bos = null;
        if(bitmap == null) {
            return null;
        }

        try {
            bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
            bos.flush();
            bos.close();
            base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        }
        catch(IOException e) {
            e.printStackTrace();
            Log.i("pickImg", "io exception111");
        }
        finally {
            // Closing a ByteArrayOutputStream has no effect, so repeating it after the try is
            // harmless.
            if(bos != null) {
                try {
                    bos.flush();
                    bos.close();
                }
                catch(IOException e) {
                    Log.i("pickImg", "io exception222");
                    e.printStackTrace();
                }
            }
        }

        return base64;
    }

    /**
     * Maps a document, content or file URI to a filesystem path through the _data column; returns
     * null below API 19, for document URIs from other providers, and for other schemes.
     */
    private static String changeUriToPath(Uri uri) {
        String imagePath = null;
        String docId;
        if(Build.VERSION.SDK_INT >= 19) {
            if(DocumentsContract.isDocumentUri(CommonSDKUtils.activity, uri)) {
                docId = DocumentsContract.getDocumentId(uri);
                if("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // Media document IDs have the form type:id, so the part after the colon, e.g.
                    // 42 from image:42, becomes the _id selection.
                    imagePath = CommonSDKUtils.getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + docId.split(":")[1]);
                }
                else if("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // Download document IDs are parsed as a plain number; a non-numeric ID throws
                    // NumberFormatException.
                    imagePath = CommonSDKUtils.getImagePath(ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId).longValue()), null);
                }
            }
            else if("content".equalsIgnoreCase(uri.getScheme())) {
                imagePath = CommonSDKUtils.getImagePath(uri, null);
            }
            else if("file".equalsIgnoreCase(uri.getScheme())) {
                imagePath = uri.getPath();
            }
        }

        return imagePath;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file, and closes both files.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        // The input is opened before the try, so a failure there leaves nothing to close; the
        // finally always closes the input and closes the output only once it exists.
        FileInputStream input = new FileInputStream(sourceFile);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(targetFile);
            byte[] buff = new byte[1024];
            while(true) {
                int len = input.read(buff);
                if(len <= 0) {
                    break;
                }
                output.write(buff, 0, len);
            }
        }
        finally {
            input.close();
            if(output != null) {
                output.close();
            }
        }
    }

    /**
     * Returns the _data value of the first matched row, or null when the query gives no cursor or
     * no rows.
     */
    private static String getImagePath(Uri uri, String selection) {
        Cursor cursor = CommonSDKUtils.activity.getContentResolver().query(uri, null, selection, null, null);
        String path = null;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex("_data"));
            }

            cursor.close();
        }

        return path;
    }

    /**
     * Lazily creates the shared instance on first call; init is an instance method, so callers
     * reach it through this.
     */
    public static CommonSDKUtils getInstance() {
        if(CommonSDKUtils.instance == null) {
            CommonSDKUtils.instance = new CommonSDKUtils();
        }

        return CommonSDKUtils.instance;
    }

    public static void goPhotoAlbum() {
        // Opens a picker over images in the internal media store; the result comes back to
        // onActivityResult with request code 1001.
        Intent intent = new Intent("android.intent.action.PICK", null);
        intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
        CommonSDKUtils.activity.startActivityForResult(intent, CommonSDKUtils.REQUEST_CODE_ALBUM);
    }

    private static void gotoCrop(Uri imageUri) {
        Log.i("图片裁剪 uri=====", "" + imageUri);
        // On API 30 and above this also refreshes FileUtils.uri, which then becomes the crop
        // output instead of the file; if no file is returned, no crop starts and nothing reaches
        // JS.
        CommonSDKUtils.imageCropFile = FileUtils.createImageFile(CommonSDKUtils.activity, true);
        if(CommonSDKUtils.imageCropFile != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // The cropper is asked for a 1:1, 256x256 image written to the output location rather
            // than returned in the intent.
            intent.putExtra("outputX", 256);
            intent.putExtra("outputY", 256);
            intent.putExtra("scale ", true);
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("output", Build.VERSION.SDK_INT >= 30 ? FileUtils.uri : Uri.fromFile(CommonSDKUtils.imageCropFile));
            CommonSDKUtils.activity.startActivityForResult(intent, CommonSDKUtils.REQUEST_CODE_CROP);
        }
    }

    private static String handleImageBeforeKitkat(Intent data) {
        return CommonSDKUtils.getImagePath(data.getData(), null);
    }

    private static String handleImageOnKitkat(Intent data) {
        return CommonSDKUtils.changeUriToPath(data.getData());
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeForJs(String value) {
        if(value == null) {
            return null;
        }

        // Backslashes are doubled first so the ones added before quotes are not doubled again;
        // e.g. a\'b becomes a\\\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The activity must forward its results here. -1 is RESULT_OK. When needClip is 1, the album
     * branch only launches the crop, and the path reaches JS later through the 1002 branch. A
     * picked URI that resolves to no path sends nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath = null;
        if(requestCode == CommonSDKUtils.REQUEST_CODE_ALBUM && resultCode == Activity.RESULT_OK) {
            Log.i("pickImg ", "调用相册回调");
            if(data == null) {
                return;
            }

            if(CommonSDKUtils.needClip == 1) {
                CommonSDKUtils.gotoCrop(data.getData());
                return;
            }

            if(resultCode == Activity.RESULT_OK) {
                // API 19 and above resolve document URIs through changeUriToPath; older versions
                // query the URI's _data column directly.
                if(Build.VERSION.SDK_INT >= 19) {
                    imagePath = CommonSDKUtils.handleImageOnKitkat(data);
                }
                else {
                    imagePath = CommonSDKUtils.handleImageBeforeKitkat(data);
                }
            }

            if(imagePath == null) {
                return;
            }

            // If the file cannot be decoded, bitmapToBase64 returns null and %s renders it as the
            // text null in the JS call.
            final String callFuncStr = String.format("cc.director.emit(\'OpenPhotoAlbumCB\', \'%s\',\'%s\')", CommonSDKUtils.escapeForJs(imagePath), CommonSDKUtils.bitmapToBase64(BitmapFactory.decodeFile(imagePath)));
            // The JS call is posted with runOnGLThread rather than evaluated on the thread
            // delivering this result.
            CommonSDKUtils.activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString(callFuncStr);
                    Log.i("pickImg", "返回path,base64,callFuncStr = " + callFuncStr);
                }
            });
            return;
        }

        if(requestCode == CommonSDKUtils.REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
            Log.i("pickImg", "裁剪完成" + (data == null ? null : data.getData()));
            if(resultCode == Activity.RESULT_OK) {
                // On API 30 and above the crop was written through the MediaStore URI, so its
                // _data path is read back to find the file; below 30 the file from gotoCrop is
                // used as is.
                if(Build.VERSION.SDK_INT >= 30) {
                    if(FileUtils.uri != null) {
                        CommonSDKUtils.imageCropFile = FileUtils.getCropFile(CommonSDKUtils.activity, FileUtils.uri);
                    }
                }

                imagePath = CommonSDKUtils.imageCropFile.getPath();
                Log.i("打印路径相关", imagePath);
                final String callFuncStr = String.format("cc.director.emit(\'OpenPhotoAlbumCB\', \'%s\',\'%s\')", CommonSDKUtils.escapeForJs(imagePath), CommonSDKUtils.bitmapToBase64(BitmapFactory.decodeFile(imagePath)));
                CommonSDKUtils.activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(callFuncStr);
                        Log.i("pickImg", "crop返回path,base64,callFuncStr = " + callFuncStr);
                    }
                });
            }
        }
    }

    /**
     * Collects whichever of the two storage permissions is missing and requests them with code
     * 1001; the album opens here only when both are already granted.
     */
    public static void pickImage() {
        int i;
        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        List<String> mPermissionList = new ArrayList<>();
        for(i = 0; i < 2; ++i) {
            if(ContextCompat.checkSelfPermission(CommonSDKUtils.activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        if(mPermissionList.size() == 0) {
            CommonSDKUtils.goPhotoAlbum();
        }
        else {
            ActivityCompat.requestPermissions(CommonSDKUtils.activity, mPermissionList.toArray(new String[mPermissionList.size()]), CommonSDKUtils.REQUEST_CODE_ALBUM);
        }
    }

    /**
     * Must run before the album and crop methods, since they all use the static activity.
     */
    public void init(Cocos2dxActivity activity) {
        CommonSDKUtils.activity = activity;
    }

    /**
     * Crop launcher that writes clip.jpg at the external storage root and uses clipX and clipY as
     * output size only when both are non-zero.
     */
    public static void startPhotoZoom(Uri uri) {
        Log.i("图片裁剪 uri=====", "" + uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        if(CommonSDKUtils.clipX != 0 && CommonSDKUtils.clipY != 0) {
            intent.putExtra("OutputX", CommonSDKUtils.clipX);
            intent.putExtra("OutputY", CommonSDKUtils.clipY);
        }

        CommonSDKUtils.uriClipUri = Uri.parse(("file:///" + Environment.getExternalStorageDirectory().getPath() + "/clip.jpg"));
        Log.i("pickImg uriClipUri=====", "" + CommonSDKUtils.uriClipUri);
        intent.putExtra("output", CommonSDKUtils.uriClipUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        CommonSDKUtils.activity.startActivityForResult(intent, CommonSDKUtils.REQUEST_CODE_CROP);
    }

    public static void useSystemAlbum(String argument) {
        // Sizes reset first so missing keys do not reuse the last call's values; getInt throws on
        // the first missing or non-integer key, so later keys keep their reset or previous values,
        // and the album opens even when parsing fails.
        CommonSDKUtils.clipX = 0;
        CommonSDKUtils.clipY = 0;
        try {
            JSONObject json = new JSONObject(argument);
            CommonSDKUtils.needClip = json.getInt("needClip");
            CommonSDKUtils.clipX = json.getInt("clipX");
            CommonSDKUtils.clipY = json.getInt("clipY");
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        CommonSDKUtils.pickImage();
    }
}
