/*
 * Drives SetRingtoneService the way a screen would: it starts the service with an Intent carrying
 * an AudioItem, a folder and a RingtoneManager type, then waits for the local broadcast the
 * service answers with. In one case an asset must be copied into the media store under Ringtones,
 * flagged as a ringtone, made the default ringtone and copied in full. In the other, a missing
 * asset must give an error broadcast whose message names the file. Setup grants both write
 * permissions and registers one receiver that collects every answer in order.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action name the service uses starts with its class name; these strings must
     * match the service's exactly.
     */
    private static final String PREFIX = "com.calralix.ins.SetRingtoneService.";
    private final List<Intent> answers = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // The success and error actions both land in answers. CATEGORY_DEFAULT is in the filter so
        // that broadcasts carrying that category still match, since an intent matches only if the
        // filter has all of its categories.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screen does (setTrackAsSound) and waits for its broadcast. */
    private Intent setAsSound(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // startCommand is given flags 0 and start id 1. The service may finish its work later, so
        // the loop below polls for the answer.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times at 20 ms each, about 10 s in all. Each round idles the main
        // looper, which is where LocalBroadcastManager delivers its broadcasts. If nothing
        // arrives, answers.get(0) throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.get(0);
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        AudioItem item = new AudioItem("Audio515067/morning_bells.ogg", "Morning Bells", "", AudioItem.Source.AUDIO);
        Intent answer = setAsSound(item, RingtoneManager.TYPE_RINGTONE);

        // The first argument is the failure message, so a wrong action shows the service's
        // ERROR_MESSAGE.
        assertEquals(answer.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", answer.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Reads the media store row behind the new default ringtone. IS_RINGTONE must be 1, the
        // relative path must start with Ringtones, and the display name must be the bare file name
        // without its asset folder.
        Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertTrue(row.getString(1).startsWith("Ringtones"));
        assertEquals("morning_bells.ogg", row.getString(2));
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        // The number of bytes readable from the copy must equal the asset's length, so the whole
        // file was copied.
        assertEquals(app.getAssets().openFd("Audio515067/morning_bells.ogg").getLength(), copy.available());
        copy.close();
    }

    @Test
    public void aMissingSourceIsReportedAsAnError() throws Exception {
        // A path that does not exist in the assets; the error message must contain its file name.
        AudioItem item = new AudioItem("Audio515067/missing.ogg", "Missing", "", AudioItem.Source.AUDIO);
        Intent answer = setAsSound(item, RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", answer.getAction());
        assertTrue(answer.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.ogg"));
    }
}
