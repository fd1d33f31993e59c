/*
 * Exercises the screen that lists the mp3 files in the app's Merged folder, and the permission
 * screen it hands over to. mix writes empty mp3 files with set modification times so that the list
 * order can be checked, and start builds the activity and lets its posted work run. row and
 * options reach a row's views and its options dialog. The dialog's share, delete and rename
 * actions are then driven and checked against the files on disk and the rows shown.
 */
package com.oblalix.djnamemixer.acitivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.oblalix.djnamemixer.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The saved mixes list (FirstActivity) and the permission screen that guards it. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    File merged;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        merged = new File(TestSupport.appDir(), "Merged");
    }

    /**
     * The file is empty; only its name and modification time matter to the list, and createNewFile
     * fails the test if the name is already taken.
     */
    private File mix(String name, long modified) throws Exception {
        merged.mkdirs();
        File f = new File(merged, name + ".mp3");
        assertTrue(f.createNewFile());
        f.setLastModified(modified);
        return f;
    }

    private FirstActivity start() {
        FirstActivity a = Robolectric.buildActivity(FirstActivity.class).setup().get();
        TestSupport.idle();
        return a;
    }

    private static List<String> rows(FirstActivity a) {
        return TestSupport.rowNames(a.findViewById(R.id.recyleToneList));
    }

    private static View row(FirstActivity a, int position, int id) {
        // Positions are child indexes of the RecyclerView, so position 0 is the first row laid
        // out.
        return ((RecyclerView) a.findViewById(R.id.recyleToneList)).getChildAt(position).findViewById(id);
    }

    private Dialog options(FirstActivity a, int position) {
        row(a, position, R.id.more).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The options dialog must name the file of the tapped row, which is its row text plus
        // .mp3.
        assertEquals(rows(a).get(position) + ".mp3", ((TextView) d.findViewById(R.id.ringtoneName)).getText().toString());
        return d;
    }

    @Test
    public void listsSavedMixesNewestFirstOrSaysThereAreNone() throws Exception {
        FirstActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyView).getVisibility());
        mix("old", 1_000_000L);
        mix("new", 2_000_000L);
        FirstActivity a = start();
        // The list is ordered by modification time, newest first: "new" at 2,000,000 ms comes
        // before "old" at 1,000,000 ms.
        assertEquals(List.of("new", "old"), rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());
    }

    /** Answers the pending permission request as the system does. */
    private static void answer(RequestPermissionsActivity request, String[] asked, int[] results) {
        // The request screen must have started the system's permission activity for a result; the
        // reply carries the names that were asked for and a result for each one, under the package
        // manager's extras.
        Intent ask = shadowOf(request).getNextStartedActivityForResult().intent;
        shadowOf(request).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void missingPermissionHandsOverToTheRequestScreenUntilAllAreGrantedOrOneIsDeniedForGood() {
        // Denying a single permission is enough for the list screen to finish and start
        // RequestPermissionsActivity.
        shadowOf(TestSupport.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        FirstActivity first = start();
        assertTrue(first.isFinishing());
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), next.getComponent().getClassName());
        RequestPermissionsActivity request = Robolectric.buildActivity(RequestPermissionsActivity.class, next).setup().get();
        String[] asked = shadowOf(request).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only index 2 is denied.
        int[] results = new int[asked.length];
        results[2] = PackageManager.PERMISSION_DENIED;
        // the system still asks the user: the request is made again
        shadowOf(TestSupport.app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[2], true);
        answer(request, asked, results);
        assertFalse(request.isFinishing());
        // The second answer grants all five permissions, so the screen finishes and starts the
        // list screen again.
        answer(request, asked, new int[asked.length]);
        assertTrue(request.isFinishing());
        Intent back = shadowOf(request).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), back.getComponent().getClassName());
        // denied for good: the screen closes and nothing starts
        shadowOf(TestSupport.app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[2], false);
        shadowOf(request).clearNextStartedActivities();
        // The same intent opens a fresh request screen for the case where the permission is denied
        // for good.
        request = Robolectric.buildActivity(RequestPermissionsActivity.class, next).setup().get();
        answer(request, asked, results);
        assertTrue(request.isFinishing());
        // (a start of any kind is listed here, with request code -1 when not for a result)
        assertNull(shadowOf(request).getNextStartedActivityForResult());
    }

    @Test
    public void tappingARowPlaysTheMixThroughTheFileProvider() throws Exception {
        mix("party", 1_000_000L);
        FirstActivity a = start();
        row(a, 0, R.id.rel).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mp3", play.getType());
        // Tapping a row opens the mix with ACTION_VIEW through the FileProvider Uri, whose path
        // carries the app folder's name encoded.
        assertEquals(Uri.parse("content://com.oblalix.djnamemixer.provider/external/DJ%20Name%20Mixer/Merged/party.mp3"), play.getData());
    }

    @Test
    public void shareSendsTheMixThroughAChooser() throws Exception {
        mix("party", 1_000_000L);
        FirstActivity a = start();
        Dialog d = options(a, 0);
        d.findViewById(R.id.shareRingtone).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.oblalix.djnamemixer.provider/external/DJ%20Name%20Mixer/Merged/party.mp3"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Share also closes the options dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() throws Exception {
        File keep = mix("keep", 1_000_000L);
        File gone = mix("gone", 2_000_000L);
        FirstActivity a = start();
        // Row 0 is "gone", the newer file: the negative button keeps it, while the positive one
        // deletes it, leaves "keep" in place and shows a toast.
        options(a, 0).findViewById(R.id.deleteRingtone).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(gone.exists());
        options(a, 0).findViewById(R.id.deleteRingtone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertEquals(List.of("keep"), rows(a));
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameRefusesAnEmptyOrExistingNameAndRenamesOtherwise() throws Exception {
        mix("first", 1_000_000L);
        File second = mix("second", 2_000_000L);
        FirstActivity a = start();
        options(a, 0).findViewById(R.id.renameRingtone).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.editText);
        assertEquals("second", name.getText().toString());
        // Three names are refused: an empty name, the other mix's name and the row's own current
        // name; the last of these leaves the already-exists error.
        for (String refused : new String[]{"", "first", "second"}) {
            name.setText(refused);
            name.setError(null);
            rename.findViewById(R.id.okay).performClick();
            assertNotNull(refused, name.getError());
            assertTrue(rename.isShowing());
        }
        assertEquals("A file with this name already exists", name.getError().toString());
        name.setText("third");
        rename.findViewById(R.id.okay).performClick();
        TestSupport.idle();
        assertFalse(rename.isShowing());
        assertFalse(second.exists());
        assertTrue(new File(merged, "third.mp3").exists());
        // After the rename, "third" stays first, ahead of the older "first".
        assertEquals(List.of("third", "first"), rows(a));
    }
}
