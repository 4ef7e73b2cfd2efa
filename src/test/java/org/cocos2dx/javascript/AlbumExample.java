/*
 * Runs one album pick from start to end on Robolectric, as the host app would. It first checks
 * that the given image can be decoded, then registers the media provider and starts AppActivity
 * with storage permissions. It opens the album with the given options and answers it with the
 * image file. If the bridge then starts a crop, the test acts as the crop app and answers that as
 * well. Scripts sent to the engine are read back from the log and printed.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.providers.media.MediaStoreProvider;

import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.cocos2dx.sdk.CommonSDKUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: the host's part of a pick, run as
 * mvn -q test -Dtest=AlbumExample -Dimage=photo.jpg -Doptions='{"needClip":1}'
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumExample {
    @Test
    public void run() throws Exception {
        File image = new File(System.getProperty("image", "photo.jpg")).getAbsoluteFile();
        // ImageIO.read returns null for a file it cannot decode, so a missing or non-image file
        // fails here with a plain message and not later inside the bridge.
        if(!image.canRead() || ImageIO.read(image) == null) {
            System.err.println("Cannot read the image " + image);
            fail("Cannot read the image " + image);
        }
        // Registered under the "media" authority so content URIs there can be opened through the
        // activity's content resolver.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");

        CommonSDKUtils.useSystemAlbum(System.getProperty("options", "{\"needClip\":1}"));
        Intent album = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        if(crop != null) {
            // Acts as a crop app: a centred square of the image, at the asked size, to the output.
            Bitmap source = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(crop.intent.getData()));
            // Worked example: a 400x300 image gives side 300, and the square starts at x 50, y 0.
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            // Falls back to the square's own side when the crop intent names no output size.
            Bitmap scaled = Bitmap.createScaledBitmap(square, crop.intent.getIntExtra("outputX", side), crop.intent.getIntExtra("outputY", side), true);
            Uri output = crop.intent.getParcelableExtra("output");
            try(OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(output));
        }
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJS")) {
            System.out.println(item.msg);
        }
    }
}
