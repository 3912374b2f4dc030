package com.drarevio.svip;

import static android.provider.MediaStore.MediaColumns.DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * The media store as the app's target (API 30 and before, legacy storage) has it: it takes
     * the copy's path in _data, one row a path, and deletes by _data. Robolectric's own media
     * store follows scoped storage and refuses _data. A deleted row keeps its id as null.
     */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Rows in insert order; a row's id is its index plus one, and a deleted slot stays in
         * place as null so later ids keep their positions.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // Id 3 reads rows[2]; a deleted id gives back null rather than failing.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override public boolean onCreate() {
            return true;
        }

        int find(String path) {
            for (int n = 0; n < rows.size(); n++) {
                // Null slots are skipped, so a deleted path can be inserted again.
                if (rows.get(n) != null && path.equals(rows.get(n).getAsString(DATA))) {
                    return n;
                }
            }
            return -1;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // A second row for a path already present is refused with a null Uri, as a unique
            // _data column would refuse it.
            if (find(values.getAsString(DATA)) >= 0) {
                return null;
            }
            rows.add(values);
            // The id is the list size after adding, so the first insert returns the given Uri with
            // 1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            // Only a selection of exactly "_data=?" is honoured, matched against the first
            // argument; any other selection deletes nothing and returns 0.
            int n = (DATA + "=?").equals(s) ? find(a[0]) : -1;
            if (n >= 0) {
                rows.set(n, null);
            }
            return n >= 0 ? 1 : 0;
        }
    }

    private MediaStandIn media;
    private Audio592384 activity;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // Mounted by default; withoutMountedStorageItSaysSo removes it after launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Host.launch().get();
        IntentFilter filter = new IntentFilter("com.drarevio.svip.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.drarevio.svip.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the 37-character "com.drarevio.svip.SetRingtoneService." prefix, leaving
                // RINGTONE_SET or ERROR.
                replies.add(intent.getAction().substring(37));
            }
        }, filter);
    }

    /**
     * Gives both grants a set needs: the write-settings switch and the storage permission.
     */
    private void grant() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    /** The system's write-settings switch: MODE_DEFAULT as installed (Robolectric's own default allows). */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService("appops")).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Presses a button of the newest dialog and returns that dialog, so a test can tell a fresh
     * dialog from the one already answered.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        Host.pump();
        return dialog;
    }

    /** The media store row of the default sound of type, or null. */
    private ContentValues defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        return uri == null ? null : media.row(uri);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until end of stream; the stream is closed afterwards, so each caller passes a
        // fresh one.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachItemMakesTheBundledTrackTheDefaultOfItsType() throws IOException {
        grant();
        // The bundled file read from the package, compared byte for byte with each copy.
        byte[] asset = bytes(activity.getAssets().open("Audio592384/playlist_0/morning.wav"));
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, in the same order as
        // folders, flags and names.
        int[] types = {1, 2, 4};
        for (int n = 0; n < 3; n++) {
            // Group n + 1 selects the type; position 0 is the bundled Morning Tone track in each
            // of the three groups.
            Host.contextItem(activity, n + 1, 0);
            ContentValues row = defaultSound(types[n]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[n]), "morning.wav");
            assertEquals(copy.getPath(), row.getAsString(DATA));
            assertArrayEquals(asset, bytes(new FileInputStream(copy)));
            assertTrue(row.getAsBoolean(flags[n]));
            assertEquals("Morning Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("Morning Tone is now the " + names[n], toast());
        }
        Host.contextItem(activity, 1, 1);
        Host.contextItem(activity, 1, 0);
        assertTrue(defaultSound(1).getAsString(DATA).endsWith("/Ringtones/morning.wav"));
        assertEquals("Morning Tone is now the ringtone", toast());
    }

    @Test
    public void theRemoteTrackIsFetchedFromItsAddress() throws IOException {
        grant();
        Host.contextItem(activity, 2, 2);
        // No server runs yet, so the fetch fails, nothing becomes default and an ERROR broadcast
        // is recorded.
        assertEquals("Unable to set the notification sound", toast());
        assertNull(defaultSound(2));
        StreamServer server = StreamServer.start(8765);
        byte[] served;
        try {
            // The bytes fetched directly here are the expected contents of the copy.
            served = bytes(new URL("http://127.0.0.1:8765/remote.wav").openStream());
            Host.contextItem(activity, 2, 2);
        } finally {
            // Stopped in finally so a failed fetch cannot leave port 8765 bound for later tests.
            server.stop();
        }
        String path = defaultSound(2).getAsString(DATA);
        assertTrue(path.endsWith("/Notifications/remote.wav"));
        assertArrayEquals(served, bytes(new FileInputStream(path)));
        // One broadcast per attempt: the failure first, then the success.
        assertEquals("[ERROR, RINGTONE_SET]", replies.toString());
    }

    @Test
    public void refusingAGrantSetsNothingAndTheNextRequestStartsAfresh() {
        // Write-settings is not yet allowed, so the app has to ask before setting anything.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        Host.contextItem(activity, 1, 1);
        AlertDialog refused = click(DialogInterface.BUTTON_NEGATIVE);
        // Refusing the explanation dialog opens no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Host.contextItem(activity, 1, 1);
        // The second request builds a new dialog rather than showing the refused one again.
        assertNotSame(refused, click(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The switch is turned on first, so returning from settings with result code 0 still leads
        // on to the storage request.
        shadowOf(activity).receiveResult(settings, 0, null);
        answerStorage(-1);
        // Storage is denied (-1, PERMISSION_DENIED): no row is set and no broadcast of either kind
        // is sent.
        assertNull(defaultSound(1));
        assertTrue(replies.isEmpty());
        Host.contextItem(activity, 1, 1);
        // Write-settings is already allowed, so this request goes straight to the storage prompt.
        // Granting it (0) sets evening.wav, position 1 of the ringtone group.
        answerStorage(0);
        assertTrue(defaultSound(1).getAsString(DATA).endsWith("/Ringtones/evening.wav"));
    }

    /** The system's permission screen answers the storage request. */
    private void answerStorage(int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pending request must ask for the storage permission first.
        assertEquals(STORAGE, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Only a grant (0) changes the permission state; a denial leaves it ungranted.
        if (result == 0) {
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        }
        // Result code -1 is RESULT_OK; the outcome for each permission travels in the results
        // extra.
        shadowOf(activity).receiveResult(request, -1,
                new Intent(request).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        Host.pump();
    }

    @Test
    public void aLiveStreamCannotBeSet() {
        grant();
        // Position 3 is the live stream; it is refused with a toast and nothing becomes default.
        Host.contextItem(activity, 2, 3);
        assertEquals("A live stream can't be set as notification sound", toast());
        assertNull(defaultSound(2));
    }

    @Test
    public void withoutAPhoneRadioThereIsNoRingtoneItem() {
        grant();
        // PHONE_TYPE_NONE stands for a device without a phone radio.
        shadowOf((TelephonyManager) activity.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        // Group 1 (ringtone) is left out, while group 2 still offers one item for position 0.
        assertEquals(0, countGroup(menu, 1));
        assertEquals(1, countGroup(menu, 2));
        // Picking a ringtone item anyway is refused with its own toast.
        Host.contextItem(activity, 1, 0);
        assertEquals("This device has no phone, so no ringtone can be set", toast());
        assertNull(defaultSound(1));
    }

    private static int countGroup(ContextMenu menu, int group) {
        int count = 0;
        for (int n = 0; n < menu.size(); n++) {
            count += menu.getItem(n).getGroupId() == group ? 1 : 0;
        }
        return count;
    }

    @Test
    public void withoutMountedStorageItSaysSo() {
        grant();
        // Storage is removed after the grants, so only the mount check can stop the alarm from
        // being set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.contextItem(activity, 3, 0);
        assertEquals("Storage is not available, so no alarm sound can be set", toast());
        assertNull(defaultSound(4));
    }
}
