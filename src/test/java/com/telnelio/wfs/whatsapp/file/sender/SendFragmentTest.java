/*
 * Drives MainActivity and its SendFragment under Robolectric as a user would, by tapping views and
 * reading labels, rows, toasts and started intents. Each test starts a new activity and writes its
 * test files into a "picks" folder. Storage permission is granted in each test that picks files.
 * Sending runs the background task inline, so its result can be checked at once.
 */
package com.telnelio.wfs.whatsapp.file.sender;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnelio.wfs.whatsapp.file.sender.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SendFragmentTest {
    private MainActivity activity;
    private SendFragment fragment;
    private File picks;

    @Before
    public void startApp() {
        // setup() runs create, start and resume, so the fragment's view and the start-time icon
        // setup exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (SendFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The chooser opens at the storage root, so "picks" is always the first name tapped.
        picks = new File(Environment.getExternalStorageDirectory(), "picks");
        picks.mkdirs();
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String label() {
        return ((TextView) view(R.id.textViewFileLimit)).getText().toString();
    }

    private int labelColor() {
        return ((TextView) view(R.id.textViewFileLimit)).getCurrentTextColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /**
     * Random content is seeded by the length, so the same call always writes the same bytes.
     * Otherwise setLength makes a file of that length without writing its bytes, which keeps the
     * 100 MB case fast.
     */
    private File file(String name, long length, boolean random) throws IOException {
        File file = new File(picks, name);
        if (random) {
            byte[] bytes = new byte[(int) length];
            new Random(length).nextBytes(bytes);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } else {
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                sparse.setLength(length);
            }
        }
        return file;
    }

    /** Add File, then taps each name in the chooser as a user would. */
    private void pick(String... names) {
        view(R.id.btn_add_file).performClick();
        // Lets the chooser's fragment transaction run before the chooser is looked up by tag.
        shadowOf(getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("FileChooserFragment");
        ListView list = chooser.getDialog().findViewById(android.R.id.list);
        for (String name : names) {
            // The position is looked up again for each name, because each folder tap refills the
            // list.
            int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(name);
            list.performItemClick(null, position, position);
        }
        // Runs whatever the taps posted to the main looper before the test reads views.
        shadowOf(getMainLooper()).idle();
    }

    private SelectedFileAdapter.ViewHolder row(int position) {
        // Gives null when no row holds that position, which the tests use to check a list's
        // length.
        return (SelectedFileAdapter.ViewHolder) ((RecyclerView) view(R.id.recycler_view)).findViewHolderForAdapterPosition(position);
    }

    private Intent send() {
        // Makes AsyncTask work run on the calling thread, so the send work finishes within
        // performClick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        view(R.id.btn_send_files).performClick();
        shadowOf(getMainLooper()).idle();
        // null when nothing was started, as when a send is refused.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void grantStorage() {
        // Without this grant, Add File asks for permission first, as the denied-permission test
        // shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void startShowsEmptyListAndCopiesAssets() {
        // 160 MB is the cap shown in the label, with nothing picked yet.
        assertEquals("0/160MB", label());
        assertEquals(color(R.color.darkgreen), labelColor());
        assertFalse(view(R.id.btn_send_files).isEnabled());
        // The first start clears the first_run flag, and the asset copy leaves a non-empty file in
        // the app folder.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("first_run", true));
        assertTrue(new File(Utils.PATH_APP_FOLDER, "HOW_TO_JOIN.txt").length() > 0);

        // A new view starts the video icon's fade, and destroying the view stops it.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching destroys the view and attaching builds a new one, so exactly one animation
        // runs afterwards.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        assertEquals(1, ValueAnimator.getCurrentAnimationsCount());
        fragments.beginTransaction().detach(fragment).commitNow();
        assertEquals(0, ValueAnimator.getCurrentAnimationsCount());
    }

    @Test
    public void iconsOpenStoreVideoAndShareLinks() {
        // Each icon's click starts an intent at once, except the rate icon, which opens a dialog
        // whose positive button starts it.
        view(R.id.imageViewQuizTime).performClick();
        assertEquals(Uri.parse("market://details?id=com.telnelio.quiz.time.ultimate.trivia"),
                shadowOf(activity).getNextStartedActivity().getData());

        view(R.id.imageViewRate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());

        view(R.id.imageViewEmail).performClick();
        // This icon opens a video link.
        assertEquals(Uri.parse("vnd.youtube:NvB0Haw9XB0"), shadowOf(activity).getNextStartedActivity().getData());

        view(R.id.imageViewShare).performClick();
        // Sharing wraps an ACTION_SEND intent in a chooser, with this app's store link in its
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + activity.getPackageName()));
    }

    @Test
    public void noAdsStartsPurchaseAndHidesOnceBought() {
        View noAds = view(R.id.imageViewNoAds);
        assertEquals(View.VISIBLE, noAds.getVisibility());
        noAds.performClick();
        // purchase() answers not bought, so the toast shows and the icon stays.
        assertEquals("Pro was not bought.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, noAds.getVisibility());

        // Once marked bought, the next purchase answer is true and the icon is hidden.
        activity.billing.markBought(MainActivity.PRODUCT_PRO);
        noAds.performClick();
        assertEquals(View.GONE, noAds.getVisibility());
    }

    @Test
    public void addListsPickedFilesOnce() throws IOException {
        grantStorage();
        file("a.bin", 1024 * 1024, false);
        // 1.5 MB, so the two files add up to the 2.50 shown in the label.
        file("b.bin", 1024 * 1024 * 3 / 2, false);
        pick("picks", "a.bin");
        // Going into picks, up with "..", and back into picks checks that the up entry returns to
        // the root.
        pick("picks", "..", "picks", "b.bin");

        assertEquals("a.bin", row(0).tvFileName.getText().toString());
        assertEquals("1.50 MB", row(1).tvFileSize.getText().toString());
        assertEquals("2.50/160MB", label());
        assertEquals(color(R.color.darkgreen), labelColor());
        assertTrue(view(R.id.btn_send_files).isEnabled());
        assertEquals(View.GONE, view(R.id.tv_send_add_files_info).getVisibility());

        // Picking the same file again is refused with a toast and adds no third row.
        pick("picks", "a.bin");
        assertEquals("a.bin already added", ShadowToast.getTextOfLatestToast());
        assertNull(row(2));
    }

    @Test
    public void deniedPermissionShowsNoChooser() {
        view(R.id.btn_add_file).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Feeds the denial back as the system would after the user refuses.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();

        assertEquals("Storage permission required for WFS to work!", ShadowToast.getTextOfLatestToast());
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("FileChooserFragment"));
    }

    @Test
    public void removeDropsRowsAndEmptyListDisablesSend() throws IOException {
        grantStorage();
        file("a.bin", 1024 * 1024, false);
        file("b.bin", 1024 * 1024 * 2, false);
        pick("picks", "a.bin");
        pick("picks", "b.bin");

        // Removing row 0 moves b.bin up to row 0, and the total drops to its 2 MB.
        row(0).btnRemove.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("b.bin", row(0).tvFileName.getText().toString());
        assertEquals("2.00/160MB", label());

        row(0).btnRemove.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(row(0));
        // An empty list disables Send and brings back the hint text.
        assertFalse(view(R.id.btn_send_files).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.tv_send_add_files_info).getVisibility());
    }

    @Test
    public void sendSharesOnePartThatUnzipsToThePickedFiles() throws IOException {
        grantStorage();
        // 3000 random bytes stay well under one part, so the share is a single ACTION_SEND.
        file("a.bin", 1000, true);
        file("b.bin", 2000, true);
        pick("picks", "a.bin");
        pick("picks", "b.bin");

        Intent share = send().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/mp3", share.getType());
        assertEquals("com.whatsapp", share.getPackage());
        Uri part = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(part.getPath()))) {
            // Entries follow the pick order, and each entry's unzipped byte count matches the file
            // on disk.
            for (String name : new String[]{"a.bin", "b.bin"}) {
                ZipEntry entry = zip.getNextEntry();
                assertEquals(name, entry.getName());
                long size = 0;
                while (zip.read() >= 0) {
                    size++;
                }
                assertEquals(new File(picks, name).length(), size);
            }
        }

        // A finished send clears the list.
        assertNull(row(0));
        assertEquals("0/160MB", label());
        assertFalse(view(R.id.btn_send_files).isEnabled());
    }

    @Test
    public void sendOverOnePartSharesThePartsInOrder() throws IOException {
        grantStorage();
        // 17 MB of random bytes do not compress, so the zip exceeds the 16 MB part size and splits
        // into two parts, sent together with ACTION_SEND_MULTIPLE.
        file("big.bin", 17 * 1024 * 1024, true);
        pick("picks", "big.bin");

        Intent share = send().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> parts = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, parts.size());
        assertTrue(parts.get(0).getPath().endsWith(".001"));
        assertTrue(parts.get(1).getPath().endsWith(".002"));
    }

    @Test
    public void overTheCapIsRefusedAndUpToItIsSent() throws IOException {
        grantStorage();
        // Sparse files totalling 100 + 59 + 11 = 170 MB, over the 160 MB cap.
        file("a.bin", 100L * 1024 * 1024, false);
        file("b.bin", 59L * 1024 * 1024, false);
        file("c.bin", 11L * 1024 * 1024, false);
        pick("picks", "a.bin");
        pick("picks", "b.bin");
        pick("picks", "c.bin");
        assertEquals("170.00/160MB", label());
        assertEquals(color(R.color.darkred), labelColor());
        // A refused send starts no activity and explains the cap in a toast.
        assertNull(send());
        assertEquals("Cannot send files more than 160 MB.\nRemove some files!", ShadowToast.getTextOfLatestToast());

        // Removing the 11 MB file leaves 159 MB, under the cap, so the label turns green and the
        // send goes through.
        row(2).btnRemove.performClick();
        assertEquals("159.00/160MB", label());
        assertEquals(color(R.color.darkgreen), labelColor());
        assertEquals(Intent.ACTION_CHOOSER, send().getAction());
    }
}
