/*
 * Drives the file manager's storage screens end to end under Robolectric. Each test builds the
 * next activity from the intent the previous screen started, taps views found by id or by row
 * name, then waits for the listing or the files on disk to change. setUp lays out a fixed tree
 * under external storage (a.txt, b.txt, Docs/inner.txt and an empty Dest) that every test checks
 * against. The helpers follow one pattern: trigger a click, then idle or poll with a 900 budget
 * before the next step. Dialogs and popups are reached as the latest one opened, so each step must
 * act on the one its click just showed.
 */
package com.ralrilor.app.filemanager.files;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.FakeMediaStore;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.Steps;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.InternalStorageActivity;
import com.ralrilor.app.filemanager.ui.activity.OperateFileActivity;
import com.ralrilor.app.filemanager.ui.activity.ComnFileOperateActivity;
import com.ralrilor.app.filemanager.ui.activity.RecentFileActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageManageActivity;
import com.ralrilor.app.filemanager.view.PathItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static com.ralrilor.app.filemanager.Steps.findOfType;
import static com.ralrilor.app.filemanager.Steps.names;
import static com.ralrilor.app.filemanager.Steps.read;
import static com.ralrilor.app.filemanager.Steps.row;
import static com.ralrilor.app.filemanager.Steps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing storage and acting on files, from the home drawer on. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    /**
     * External storage root, reassigned in every setUp so tests build expected paths under the
     * same root the app lists.
     */
    static File SD;

    @Before
    public void setUp() throws Exception {
        // The root is read first because the writes below are relative to it.
        SD = Environment.getExternalStorageDirectory();
        Steps.grantStorage();
        Steps.forgetEarlierTests();
        FakeMediaStore.install();
        // a.txt holds 5 characters and b.txt holds 6. The size sort in browsePhoneStorage and the
        // "6 B" property check rely on that difference.
        write("a.txt", "alpha");
        write("b.txt", "bravo!");
        write("Docs/inner.txt", "inner");
        // Dest starts empty so move and copy have a target whose listing changes only when
        // something arrives.
        new File(SD, "Dest").mkdirs();
    }

    /**
     * Every idle in these tests passes the same 900 budget to Steps.idle.
     */
    static void idle() {
        Steps.idle(900);
    }

    /**
     * Polls the condition through Steps.waitFor with the same 900 budget used by idle.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        Steps.waitFor(condition, 900);
    }

    /** Opens phone storage from the home drawer. */
    static StorageManageActivity openPhoneStorage() throws Exception {
        // Starting from HomeActivity means the page receives the intent the drawer entry actually
        // sends. The assert checks that this intent targets StorageManageActivity before that
        // activity is built from it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.tv_phone_open).performClick();
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(StorageManageActivity.class.getName(), intent.getComponent().getClassName());
        StorageManageActivity activity = Robolectric.buildActivity(StorageManageActivity.class, intent).setup().get();
        // Returns only once a.txt is listed, so callers can look up rows and names straight away.
        waitFor(() -> names(activity).contains("a.txt"));
        return activity;
    }

    /**
     * Acts on the most recent dialog, which must be an AlertDialog. A non-null input is typed into
     * its first EditText; null skips typing, as the delete confirmation does. Then the positive
     * button is pressed.
     */
    static AlertDialog confirm(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            findOfType(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText(input);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void browsePhoneStorage() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        // containsAll rather than equals, because the order is not checked here.
        assertTrue(names(activity).containsAll(java.util.Arrays.asList("Docs", "Dest", "a.txt", "b.txt")));
        row(activity, "Docs").performClick();
        waitFor(() -> names(activity).equals(java.util.Arrays.asList("inner.txt")));
        // tv_left on the title bar goes back up from Docs, so the root listing with a.txt returns.
        activity.titleBar.findViewById(R.id.tv_left).performClick();
        waitFor(() -> names(activity).contains("a.txt"));
        // list/grid toggle
        activity.newTitleBar.findViewById(R.id.cb_layout).performClick();
        idle();
        assertTrue(activity.getAdapter().getRecyclerView().getLayoutManager() instanceof GridLayoutManager);
        // sort by size: folders, then the larger file first
        activity.newTitleBar.findViewById(R.id.tv_sort).performClick();
        idle();
        popup().findViewById(R.id.tv_sort_size).performClick();
        idle();
        // b.txt (6 characters) must come before a.txt (5) once sorting is by size.
        assertTrue(names(activity).indexOf("b.txt") < names(activity).indexOf("a.txt"));
        // "select", then "select all"
        activity.newTitleBar.findViewById(R.id.tv_right).performClick();
        activity.newTitleBar.findViewById(R.id.tv_right).performClick();
        idle();
        // After select all, the selected count equals the full listing, folders included.
        assertEquals(names(activity).size(), activity.getSelectedItems().size());
    }

    /** Long-presses the first row, taps the others: they end up selected. */
    static void select(SelectActivity activity, String... names) {
        // The long press on the first name starts selection; the later plain clicks add to it.
        row(activity, names[0]).performLongClick();
        idle();
        for (int i = 1; i < names.length; i++) {
            row(activity, names[i]).performClick();
            idle();
        }
        // The count check catches a tap that missed or toggled off a row that was already
        // selected.
        assertEquals(names.length, activity.getSelectedItems().size());
    }

    /** Taps a bottom-bar button (or, for popup entries, More then the entry). */
    static void bottom(SelectActivity activity, int id) {
        // The id is looked up only inside the bav_action bar. A null result means the button is
        // not on the bar and sits in the More popup instead.
        View bar = activity.findViewById(R.id.bav_action);
        View button = bar.findViewById(id);
        if (button == null) {
            bar.findViewById(R.id.tv_more).performClick();
            idle();
            button = popup().findViewById(id);
        }
        button.performClick();
        idle();
    }

    /**
     * Returns the content of the most recent popup window in the whole application, so it must be
     * called right after the click that opened the wanted popup.
     */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Throws if the id is missing from the dialog or is not a TextView.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void createFolderAndDocFromTemplate() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        // Each row holds the R.id field name of the create option, the text typed as the name, and
        // the expected resulting name. For example, "Plan" with the Word option is expected to
        // become Plan.doc. The last row types an empty name for a text file.
        String[][] creates = {{"tv_add_folder", "Reports", "Reports"}, {"tv_add_word", "Plan", "Plan.doc"},
                {"tv_add_txt", "", ".txt"}};
        for (String[] create : creates) {
            activity.newTitleBar.findViewById(R.id.tv_more).performClick();
            idle();
            popup().findViewById(R.id.tv_create).performClick();
            idle();
            // The option's id is read by reflection from the static R.id field named in the row,
            // hence getInt(null).
            ShadowDialog.getLatestDialog().findViewById(R.id.class.getField(create[0]).getInt(null)).performClick();
            idle();
            confirm(create[1]);
        }
        assertTrue(new File(SD, "Reports").isDirectory());
        waitFor(() -> names(activity).contains("Plan.doc"));
        File doc = new File(SD, "Plan.doc");
        // The new document must match the bundled asset templet/doc_templet.doc byte for byte, not
        // merely exist.
        byte[] template = org.apache.commons.io.IOUtils.toByteArray(activity.getAssets().open("templet/doc_templet.doc"));
        assertTrue(java.util.Arrays.equals(template, java.nio.file.Files.readAllBytes(doc.toPath())));
        // the empty name is refused
        assertEquals(activity.getString(R.string.file_unable_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(SD, ".txt").exists());
    }

    @Test
    public void deleteSelectionAfterConfirm() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        select(activity, "a.txt", "Docs");
        bottom(activity, R.id.tv_delete);
        // The delete confirmation can appear after the bottom-bar tap returns, so the test polls
        // until an AlertDialog is showing before pressing its positive button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        confirm(null);
        waitFor(() -> !names(activity).contains("a.txt") && !names(activity).contains("Docs"));
        assertTrue(!new File(SD, "a.txt").exists() && !new File(SD, "Docs").exists());
        // b.txt was not selected and must survive the delete.
        assertTrue(new File(SD, "b.txt").exists());
    }

    @Test
    public void moveIntoFolderWithNameConflict() throws Exception {
        // A Dest/b.txt holding "old" makes moving b.txt into Dest collide by name.
        write("Dest/b.txt", "old");
        StorageManageActivity activity = openPhoneStorage();
        select(activity, "b.txt", "Docs");
        bottom(activity, R.id.tv_move);
        // The move opens OperateFileActivity, which the test builds from the started intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        OperateFileActivity operate = Robolectric.buildActivity(OperateFileActivity.class, intent).setup().get();
        waitFor(() -> names(operate).contains("Dest"));
        // In move mode the save button reads move_to_here.
        assertEquals(operate.getString(R.string.move_to_here), ((TextView) operate.findViewById(R.id.tv_save)).getText().toString());
        row(operate, "Dest").performClick();
        // Entering Dest shows its existing b.txt, which confirms the picker is now inside Dest.
        waitFor(() -> names(operate).contains("b.txt"));
        operate.findViewById(R.id.tv_save).performClick();
        // The conflict dialog is recognised by having a tv_skip view, and it may appear after the
        // save tap returns, so the test polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_skip) != null);
        // Choosing rename keeps both files. The moved b.txt lands as b(1).txt still holding
        // "bravo!", the old b.txt is untouched, and Docs moves without conflict.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_rename).performClick();
        waitFor(() -> new File(SD, "Dest/Docs/inner.txt").exists() && new File(SD, "Dest/b(1).txt").exists());
        assertEquals("bravo!", read(new File(SD, "Dest/b(1).txt")));
        assertEquals("old", read(new File(SD, "Dest/b.txt")));
        assertTrue(!new File(SD, "b.txt").exists() && !new File(SD, "Docs").exists());
    }

    @Test
    public void renameKeepsTheExtension() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        select(activity, "a.txt");
        bottom(activity, R.id.tv_pop_rename);
        // The rename dialog is prefilled with "a", without ".txt". Confirming "alpha" must
        // therefore yield alpha.txt.
        assertEquals("a", findOfType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class).getText().toString());
        confirm("alpha");
        waitFor(() -> new File(SD, "alpha.txt").exists());
        assertTrue(!new File(SD, "a.txt").exists());
    }

    @Test
    public void shareSelectionThroughChooser() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        select(activity, "a.txt", "b.txt");
        bottom(activity, R.id.tv_share);
        // Two selected files are shared as one ACTION_SEND_MULTIPLE wrapped in a chooser, typed
        // text/plain, with one stream per file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void propertiesThenOpen() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        select(activity, "b.txt");
        bottom(activity, R.id.tv_pop_property);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // b.txt holds 6 characters, shown as "6 B".
        assertEquals("6 B", text(dialog, R.id.tv_size));
        // The dialog's open button starts SimpleEditActivity for the text file.
        dialog.findViewById(R.id.tv_open).performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.ralrilor.app.filemanager.SimpleEditActivity.class.getName(), open.getComponent().getClassName());
    }

    /** A properties dialog open during a rotation is closed, not brought back empty. */
    @Test
    public void propertiesCloseOnRotation() throws Exception {
        // A second page is built from the first page's intent, through a controller so that
        // recreate can be called on it; it then waits for its own listing.
        ActivityController<StorageManageActivity> controller = Robolectric.buildActivity(StorageManageActivity.class, openPhoneStorage().getIntent()).setup();
        waitFor(() -> names(controller.get()).contains("b.txt"));
        select(controller.get(), "b.txt");
        bottom(controller.get(), R.id.tv_pop_property);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // recreate tears the activity down and builds it again the way a rotation does.
        controller.recreate();
        idle();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            // Any DialogFragment the fragment manager still holds after recreation must not be
            // showing its dialog.
            assertFalse(fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog().isShowing());
        }
    }

    @Test
    public void openFilesByType() throws Exception {
        // A file without an extension, to reach the "open as" choice.
        write("notes", "no extension");
        StorageManageActivity activity = openPhoneStorage();
        row(activity, "a.txt").performClick();
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.ralrilor.app.filemanager.SimpleEditActivity.class.getName(), open.getComponent().getClassName());
        // A .txt row opens SimpleEditActivity with type text/plain.
        assertEquals("text/plain", open.getType());
        // a name without extension asks what to open it as
        Thread.sleep(900);
        row(activity, "notes").performClick();
        idle();
        // Picking audio in the "open as" dialog starts PlayMusicActivity directly, whatever the
        // variable name suggests.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_audio).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.ralrilor.app.filemanager.PlayMusicActivity.class.getName(), chooser.getComponent().getClassName());
    }

    @Test
    public void recentFolderFromHome() throws Exception {
        // inner.txt is dated a minute back, while new.txt is added to the fake media store, so
        // new.txt should come first.
        new File(SD, "Docs/inner.txt").setLastModified(System.currentTimeMillis() - 60_000);
        FakeMediaStore.add("Docs/new.txt", "text/plain", 0, "new".getBytes());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView homeList = home.findViewById(R.id.rv_home);
        waitFor(() -> homeList.getAdapter().getItemCount() > 1);
        // Scrolls to position 1 so that item is laid out before dtv_file_src is looked up.
        homeList.scrollToPosition(1);
        idle();
        home.findViewById(R.id.dtv_file_src).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The recent folder entry passes the Docs folder path in the "look_file_path" extra.
        assertEquals(new File(SD, "Docs").getPath(), intent.getStringExtra("look_file_path"));
        RecentFileActivity recent = Robolectric.buildActivity(RecentFileActivity.class, intent).setup().get();
        waitFor(() -> names(recent).size() == 2);
        // Exact order: new.txt first, then the older inner.txt.
        assertEquals(java.util.Arrays.asList("new.txt", "inner.txt"), names(recent));
        row(recent, "new.txt").performClick();
        idle();
        assertEquals(com.ralrilor.app.filemanager.SimpleEditActivity.class.getName(),
                shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
    }

    /** The item menu's move (ComnFileOperateActivity) moves folders too, not only files. */
    @Test
    public void itemMenuMoveCarriesFolders() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        // Uses the per-row menu of Docs, not the selection bottom bar.
        row(activity, "Docs").findViewById(R.id.action_more).performClick();
        idle();
        popup().findViewById(R.id.tv_move).performClick();
        idle();
        ComnFileOperateActivity operate = Robolectric.buildActivity(ComnFileOperateActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> names(operate).contains("Dest"));
        row(operate, "Dest").performClick();
        // Inside Dest the listing is empty before anything is moved.
        waitFor(() -> names(operate).isEmpty());
        operate.findViewById(R.id.tv_operate_here).performClick();
        waitFor(() -> new File(SD, "Dest/Docs/inner.txt").isFile());
        // The folder is moved with its content, so the source Docs is gone.
        assertTrue(!new File(SD, "Docs").exists());
    }

    /** Copy keeps the source, names the screen "copy to" and its button "copy here". */
    @Test
    public void copyKeepsSourceAndSaysCopy() throws Exception {
        StorageManageActivity activity = openPhoneStorage();
        select(activity, "a.txt");
        bottom(activity, R.id.tv_pop_copy);
        OperateFileActivity operate = Robolectric.buildActivity(OperateFileActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor(() -> names(operate).contains("Dest"));
        // In copy mode the save button reads copy_to_here instead of move_to_here.
        assertEquals(operate.getString(R.string.copy_to_here), ((TextView) operate.findViewById(R.id.tv_save)).getText().toString());
        row(operate, "Dest").performClick();
        waitFor(() -> names(operate).isEmpty());
        operate.findViewById(R.id.tv_save).performClick();
        waitFor(() -> new File(SD, "Dest/a.txt").isFile());
        // The source a.txt still holds "alpha" after the copy.
        assertEquals("alpha", read(new File(SD, "a.txt")));
    }

    /** Mounts a removable SD card and returns its root folder. */
    private static File mountSdCard() {
        // The same id string names both the added external directory and the storage volume, tying
        // them together.
        File card = org.robolectric.shadows.ShadowEnvironment.addExternalDir("3131-3065");
        android.os.storage.StorageManager storage = (android.os.storage.StorageManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.STORAGE_SERVICE);
        // The volume is registered as removable and "mounted" for user 0, so the app can offer it
        // beside phone storage.
        shadowOf(storage).addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("3131-3065", card, "SD card",
                android.os.UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());
        return card;
    }

    /** Picking the SD card in the path bar of a folder page starts the path at the card. */
    @Test
    public void pickAnotherRootInThePathBar() throws Exception {
        File card = mountSdCard();
        new File(card, "Photos").mkdirs();
        // Built directly, without going through the home drawer. Rows are found in its rv_file
        // list through Steps.shownRow.
        InternalStorageActivity list = Robolectric.buildActivity(InternalStorageActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv_file);
        waitFor(() -> Steps.shownRow(rv, "Docs") != null);
        Steps.shownRow(rv, "Docs").performClick();
        waitFor(() -> Steps.shownRow(rv, "inner.txt") != null);
        android.view.ViewGroup cards = list.findViewById(R.id.ll_cards);
        // The last child of ll_cards is taken to be the card just mounted.
        cards.getChildAt(cards.getChildCount() - 1).performClick();
        waitFor(() -> Steps.shownRow(rv, "Photos") != null);
        Thread.sleep(900);
        Steps.shownRow(rv, "Photos").performClick();
        idle();
        // The path bar must now start at the card, ending in card/Photos, not under the phone
        // root.
        assertEquals(new File(card, "Photos").getPath(), ((PathItemView) list.findViewById(R.id.piv_path)).getPath());
    }

    /** With an SD card, the drawer's SD entry opens the storage pager on the card's page. */
    @Test
    public void sdCardPage() throws Exception {
        File card = mountSdCard();
        new File(card, "card.txt").createNewFile();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_sd_open).performClick();
        StorageManageActivity activity = Robolectric.buildActivity(StorageManageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The listing holds only card.txt, so the card's root is shown and not the phone's.
        waitFor(() -> names(activity).equals(java.util.Arrays.asList("card.txt")));
        // The SD entry opens the pager on page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.vp_pager)).getCurrentItem());
    }
}
