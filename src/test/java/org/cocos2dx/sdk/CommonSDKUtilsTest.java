/*
 * Checks the album bridge in CommonSDKUtils and FileUtils on Robolectric, driving it as the
 * activity and the engine do. useSystemAlbum either opens the album or asks for permissions. The
 * activity's results come back through AppActivity, and each finished pick should reach the engine
 * as one cc.director.emit script, which here is written to the log under Cocos2dxJS and read back
 * by assertEmitted. Each test gets a fresh activity and fresh media and downloads providers. The
 * helpers build real JPEG files, provider rows and document URIs for the bridge to resolve.
 */
package org.cocos2dx.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;

import com.android.providers.media.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CommonSDKUtilsTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String CROP = "com.android.camera.action.CROP";
    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // Each call makes its own provider instance with its own in-memory table, so rows in
        // "media" and "downloads" stay apart.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "downloads");
        activity = Robolectric.setupActivity(AppActivity.class);
        shadow = shadowOf(activity);
    }

    /**
     * Writes a blank JPEG of the given size into the cache dir, so tests can check the size the
     * bridge reports after decoding it.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try(OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private Uri row(Uri table, File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        return activity.getContentResolver().insert(table, values);
    }

    /**
     * Registers a provider under the authority that answers the DocumentsContract provider
     * interface, so DocumentsContract.isDocumentUri recognises the URI built here; no class stands
     * behind that provider, so only the id inside the URI identifies the picked image.
     */
    private Uri document(String authority, String id) throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = activity.getPackageName();
        info.name = authority;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addOrUpdateProvider(info);
        packageManager.addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildDocumentUri(authority, id);
    }

    /** Opens the album with the permissions granted and returns its intent. */
    private IntentForResult openAlbum(String options) {
        // Granted on every call, so these calls never take the permission-request path.
        shadowOf(activity.getApplication()).grantPermissions(WRITE, READ);
        CommonSDKUtils.useSystemAlbum(options);
        // Null when the bridge started nothing for a result.
        return shadow.getNextStartedActivityForResult();
    }

    private void pick(Uri picked) {
        // Opened with needClip 0, so the result should lead straight to an emitted script and not
        // to a crop screen.
        shadow.receiveResult(openAlbum("{\"needClip\":0}").intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private List<ShadowLog.LogItem> scripts() {
        return ShadowLog.getLogsForTag("Cocos2dxJS");
    }

    /** The one script reached the engine with this path and base64 of a JPEG of this size. */
    private void assertEmitted(String escapedPath, int width, int height) {
        // Exactly one script: a second emit or none at all fails here.
        assertEquals(1, scripts().size());
        String script = scripts().get(0).msg;
        // The path sits inside a single-quoted JavaScript string, which is why callers pass it
        // with the apostrophe escaped.
        String prefix = "cc.director.emit('OpenPhotoAlbumCB', '" + escapedPath + "','";
        assertTrue(script, script.startsWith(prefix) && script.endsWith("')"));
        // Drops the prefix and the closing two characters, the quote and bracket, to leave only
        // the base64 text.
        byte[] jpeg = Base64.decode(script.substring(prefix.length(), script.length() - 2), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the payload must be a JPEG.
        assertEquals((byte)0xFF, jpeg[0]);
        assertEquals((byte)0xD8, jpeg[1]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void pickWithoutCropSendsEscapedPathAndImage() throws Exception {
        // The apostrophe in the name checks that the emitted path escapes it; unescaped, it would
        // end the JavaScript string early.
        File photo = jpeg("it's.jpg", 40, 30);
        IntentForResult album = openAlbum("{\"needClip\":0}");
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        // The album uses 1001 and the crop uses 1002; AppActivity passes these codes on unchanged.
        assertEquals(1001, album.requestCode);
        shadow.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEmitted(photo.getParent() + "/it\\'s.jpg", 40, 30);
    }

    @Test
    public void pickAndCropSendsCropFile() throws Exception {
        File photo = jpeg("photo.jpg", 40, 30);
        // The second pick makes crop.jpg's row anew, and its crop screen, which wrote to the
        // output, returns no intent.
        for(boolean again : new boolean[]{false, true}) {
            // Cleared each round so that assertEmitted sees only this round's script.
            ShadowLog.clear();
            shadow.receiveResult(openAlbum("{\"needClip\":1}").intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            IntentForResult crop = shadow.getNextStartedActivityForResult();
            assertEquals(CROP, crop.intent.getAction());
            assertEquals(1002, crop.requestCode);
            // The crop is started on the picked file's own URI.
            assertEquals(Uri.fromFile(photo), crop.intent.getData());
            assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
            assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
            // 256 by 256 is the size asked for when the options give needClip 1 and no clipX or
            // clipY; startPhotoZoom, tested below, uses the capitalised OutputX and OutputY keys
            // instead.
            assertEquals(256, crop.intent.getIntExtra("outputX", 0));
            assertEquals(256, crop.intent.getIntExtra("outputY", 0));
            Uri output = crop.intent.getParcelableExtra("output");
            // Writes a 256x256 JPEG through the output URI, as a crop app would, so the bridge has
            // that file to read back.
            try(OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Null data on the second round means the bridge must find the output without the
            // result intent.
            shadow.receiveResult(crop.intent, Activity.RESULT_OK, again ? null : new Intent().setData(output));
            // Both rounds expect crop.jpg in the public external storage root.
            assertEmitted(new File(Environment.getExternalStoragePublicDirectory(""), "crop.jpg").getPath(), 256, 256);
        }
    }

    @Test
    public void missingPermissionsAreRequestedAndAlbumStaysShut() {
        // No permissions are granted yet, so the bridge should ask for both under request code
        // 1001 and start no album.
        CommonSDKUtils.useSystemAlbum("{\"needClip\":0}");
        assertEquals(1001, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE, READ}, shadow.getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        CommonSDKUtils.useSystemAlbum("{\"needClip\":0}");
        // With WRITE granted, only READ is asked for, so the request holds only the missing
        // permissions.
        assertArrayEquals(new String[]{READ}, shadow.getLastRequestedPermission().requestedPermissions);
        // Drains every started activity; none of them may be an album pick.
        for(Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_PICK.equals(started.getAction()));
        }
    }

    @Test
    public void badOptionsClearClipSizeKeepNeedClipAndOpenAlbum() {
        // Sets clipX and clipY to 5 first, so the loop can see them drop back to 0.
        openAlbum("{\"needClip\":0,\"clipX\":5,\"clipY\":5}");
        for(String options : new String[]{"not json", "{\"clipX\":5,\"clipY\":5}"}) {
            // Both unparsable text and JSON without needClip must still open the album, with
            // needClip left at the 0 from the first call.
            assertEquals(Intent.ACTION_PICK, openAlbum(options).intent.getAction());
            assertEquals(0, CommonSDKUtils.clipX);
            assertEquals(0, CommonSDKUtils.clipY);
            assertEquals(0, CommonSDKUtils.needClip);
        }
    }

    @Test
    public void startPhotoZoomSetsOutputSizeOnlyWhenBothAreGiven() {
        // The URI goes straight to startPhotoZoom without an album result, so only the options
        // stored by openAlbum shape the crop intent.
        Uri image = Uri.parse("content://media/external/images/media/7");
        openAlbum("{\"needClip\":1,\"clipX\":200,\"clipY\":100}");
        CommonSDKUtils.startPhotoZoom(image);
        IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CROP, crop.intent.getAction());
        assertEquals(1002, crop.requestCode);
        assertEquals(image, crop.intent.getData());
        // The 200x100 size is stored under OutputX and OutputY with capital letters, not under the
        // outputX key of the album flow.
        assertEquals(200, crop.intent.getIntExtra("OutputX", 0));
        assertEquals(100, crop.intent.getIntExtra("OutputY", 0));
        Uri output = crop.intent.getParcelableExtra("output");
        // Compared by file path: the output must be clip.jpg in the external storage root.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "clip.jpg"), new File(output.getPath()));

        openAlbum("{\"needClip\":1,\"clipX\":200,\"clipY\":0}");
        CommonSDKUtils.startPhotoZoom(image);
        // With clipY 0 the size extras are left out, so 200 and 0 give no OutputX.
        assertFalse(shadow.getNextStartedActivityForResult().intent.hasExtra("OutputX"));
    }

    @Test
    public void bitmapToBase64GivesUnwrappedJpegAtQuality30() {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 30 with NO_WRAP: any other quality, or line-wrapped base64, would give a
        // different string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, jpeg);
        assertEquals(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), CommonSDKUtils.bitmapToBase64(bitmap));
        // A null bitmap gives null and not an exception.
        assertNull(CommonSDKUtils.bitmapToBase64(null));
    }

    @Test
    public void copyFileCopiesAllBytes() throws Exception {
        // Seeded random bytes keep the content the same on every run, and any byte that is dropped
        // or moved changes the result.
        byte[] bytes = new byte[3000];
        new Random(1).nextBytes(bytes);
        File source = new File(activity.getCacheDir(), "source");
        File target = new File(activity.getCacheDir(), "target");
        Files.write(source.toPath(), bytes);
        CommonSDKUtils.copyFile(source, target);
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void appRootDirIsHeadIconFolder() {
        // Compared as absolute files, so the result must be the app's external files dir for
        // headIcon.
        assertEquals(activity.getExternalFilesDir("headIcon").getAbsoluteFile(), FileUtils.getAppRootDirPath());
    }

    @Test
    public void getCropFileReadsDataColumn() throws Exception {
        File photo = jpeg("row.jpg", 4, 4);
        // The row's _data column comes back as a File, and an id with no row gives null without
        // throwing.
        assertEquals(photo, FileUtils.getCropFile(activity, row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo)));
        assertNull(FileUtils.getCropFile(activity, Uri.parse("content://media/external/images/media/999")));
    }

    @Test
    public void pickedUrisResolveToFilePathsAndOthersEmitNothing() throws Exception {
        File photo = jpeg("photo.jpg", 20, 10);
        Uri media = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        pick(media);
        // A media document id has the form image:<row id>, for example image:1 for the row above
        // in a fresh provider.
        pick(document("com.android.providers.media.documents", "image:" + media.getLastPathSegment()));
        Uri download = row(Uri.parse("content://downloads/public_downloads"), photo);
        // A downloads document id is the bare row id from the downloads table.
        pick(document("com.android.providers.downloads.documents", download.getLastPathSegment()));
        // An id with no row must emit nothing, which is why exactly three scripts are expected.
        pick(Uri.parse("content://media/external/images/media/999"));
        assertEquals(3, scripts().size());
        for(ShadowLog.LogItem script : scripts()) {
            // /9j/ is how the base64 of the JPEG marker bytes FF D8 FF begins.
            assertTrue(script.msg, script.msg.startsWith("cc.director.emit('OpenPhotoAlbumCB', '" + photo.getPath() + "','/9j/"));
        }
    }

    @Test
    public void resultOtherThanOkEmitsNothing() throws Exception {
        IntentForResult album = openAlbum("{\"needClip\":0}");
        // A cancelled result must emit nothing, even though its intent carries a readable image.
        shadow.receiveResult(album.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(jpeg("photo.jpg", 4, 4))));
        assertTrue(scripts().isEmpty());
    }
}
