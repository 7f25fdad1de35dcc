/*
 * Robolectric tests of the encrypted-file vault. They cover setting, checking and changing the
 * PIN, the lockout after repeated wrong PINs, encrypting files from phone storage or a category
 * page, opening and decrypting them, and renaming them. They also cover resetting a forgotten PIN
 * with a mailed code and repairing interrupted work at start. Each test begins with fresh a.txt
 * and b.txt on external storage, EncryptFileManager's static state emptied and FakeMediaStore
 * installed. A locked file appears as a hidden copy named "." + name + ".noxlck" in the same
 * folder, and NativeScanService's pushFiles, viewFiles and pullFiles are also called directly to
 * lock, view and unlock files without the screens.
 */
package com.ralrilor.app.filemanager.encrypt;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.FakeMediaStore;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.Steps;
import com.ralrilor.app.filemanager.net.NetBase;
import com.ralrilor.app.filemanager.ui.activity.EncryptFileActivity;
import com.ralrilor.app.filemanager.ui.activity.EncryptFileSetEmailActivity;
import com.ralrilor.app.filemanager.ui.activity.EncryptFileSettingActivity;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;
import com.ralrilor.app.filemanager.ui.activity.InputEncryptPwdActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectEncryptTypeActivity;
import com.ralrilor.app.filemanager.ui.activity.StorageManageActivity;
import com.ralrilor.app.filemanager.ui.encrypt.DecryptController;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.ui.service.NativeScanService;
import com.ralrilor.app.filemanager.ui.service.ScanEncryptService;
import com.ralrilor.app.filemanager.view.CustomerKeyboardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.ralrilor.app.filemanager.Steps.follow;
import static com.ralrilor.app.filemanager.Steps.text;
import static com.ralrilor.app.filemanager.Steps.names;
import static com.ralrilor.app.filemanager.Steps.read;
import static com.ralrilor.app.filemanager.Steps.row;
import static com.ralrilor.app.filemanager.Steps.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vault of encrypted files, from the home drawer on. */
@RunWith(RobolectricTestRunner.class)
public class EncryptJobsTest {
    /**
     * Root of the emulated external storage, reassigned in every setUp; the static helpers and the
     * tests build expected paths under it.
     */
    static File SD;
    /**
     * Plain files written by setUp, holding "alpha" and "bravo!"; tests check these exact bytes
     * after decryption.
     */
    File a, b;
    /**
     * Set only by the forgotten-PIN test; stopBackend destroys it when present.
     */
    Process backend;

    @Before
    public void setUp() throws Exception {
        SD = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Steps.grantStorage();
        Steps.forgetEarlierTests();
        // the manager keeps the vault's state in statics; each test has a new storage
        EncryptFileManager.pwdBean = null;
        EncryptFileManager.fileBeans = new ArrayList<>();
        DecryptController.processingPaths.clear();
        FakeMediaStore.install();
        a = write("a.txt", "alpha");
        b = write("b.txt", "bravo!");
    }

    static void idle() {
        Steps.idle(400);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        Steps.waitFor(condition, 400);
    }

    /** Taps the digits on the app's keypad. */
    static void pin(Activity activity, String digits) {
        CustomerKeyboardView keypad = activity.findViewById(R.id.keyboard_view);
        for (char digit : digits.toCharArray()) {
            // Maps digits to keypad positions: '1' to '9' become 0 to 8 and '0' becomes 10, so
            // "1204" touches 0, 1, 10 and 3; position 9 is never reached here.
            View key = keypad.getLayoutManager().findViewByPosition(digit == '0' ? 10 : digit - '1');
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        idle();
    }

    /** Opens phone storage in encrypt mode from the vault's add button and encrypts the names. */
    static void encryptFromStorage(EncryptFileActivity vault, String... files) throws Exception {
        vault.findViewById(R.id.fab).performClick();
        idle();
        // In the add dialog, tv_phone_space picks phone storage and starts StorageManageActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_phone_space).performClick();
        idle();
        StorageManageActivity storage = follow(vault, StorageManageActivity.class);
        waitFor(() -> names(storage).containsAll(Arrays.asList(files)));
        // A long click starts selection with the first name; plain clicks then add each further
        // name.
        row(storage, files[0]).performLongClick();
        idle();
        for (int i = 1; i < files.length; i++) {
            row(storage, files[i]).performClick();
            idle();
        }
        storage.findViewById(R.id.tv_save).performClick();
        idle();
        // tv_encrypt in the dialog that follows saving starts the encryption.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_encrypt).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * A first PIN asks for confirmation; a mismatching second entry shows pwd_inconsistent_tip and
     * stores no PIN, and 1234 entered again completes it. An invalid email is refused and a valid
     * one stored before the vault opens. Later the drawer asks for the PIN, refuses 9999 and
     * accepts 1234, and the vault menu changes the PIN to 5678, after which only 5678 checks.
     */
    @Test
    public void setPinBindEmailUnlockAndChangePin() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.dtv_encode_file).performClick();
        idle();
        EncryptFileSettingActivity setting = follow(home, EncryptFileSettingActivity.class);
        pin(setting, "1234");
        assertEquals(setting.getString(R.string.confirm_password), text(setting, R.id.tv_size_summary));
        pin(setting, "1235");
        assertEquals(setting.getString(R.string.pwd_inconsistent_tip), text(setting, R.id.tv_error_info));
        assertFalse(EncryptFileManager.getInstance().hasPwd());
        pin(setting, "1234");
        // Finishing right after the matching entry shows that the PIN was accepted.
        assertTrue(setting.isFinishing());

        EncryptFileSetEmailActivity email = follow(setting, EncryptFileSetEmailActivity.class);
        ((TextView) email.findViewById(R.id.et_email)).setText("not an address");
        email.findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.VISIBLE, email.findViewById(R.id.tv_error_info).getVisibility());
        ((TextView) email.findViewById(R.id.et_email)).setText("me@example.com");
        email.findViewById(R.id.btn_confirm).performClick();
        assertEquals("me@example.com", EncryptFileManager.getInstance().getEmail());
        follow(email, EncryptFileActivity.class);

        // the drawer item now asks for the PIN: a wrong one is refused, the right one opens the vault
        home.findViewById(R.id.dtv_encode_file).performClick();
        idle();
        InputEncryptPwdActivity unlock = follow(home, InputEncryptPwdActivity.class);
        pin(unlock, "9999");
        assertEquals(unlock.getString(R.string.input_pwd_error), text(unlock, R.id.tv_error_info));
        pin(unlock, "1234");
        EncryptFileActivity vault = follow(unlock, EncryptFileActivity.class);

        // change the PIN from the vault's menu
        vault.titleBar.findViewById(R.id.tv_right_sub).performClick();
        idle();
        // The vault menu is a popup window, so its tv_modify_pwd is reached through popup().
        popup().findViewById(R.id.tv_modify_pwd).performClick();
        EncryptFileSettingActivity change = follow(vault, EncryptFileSettingActivity.class);
        pin(change, "5678");
        pin(change, "5678");
        assertTrue(change.isFinishing());
        assertTrue(EncryptFileManager.getInstance().checkPassword("5678"));
        assertFalse(EncryptFileManager.getInstance().checkPassword("1234"));
    }

    /**
     * Five wrong PINs show try_too_many and a countdown; the right PIN entered during the lock is
     * cleared and starts nothing, and only after the clock passes 30 seconds does 1234 open the
     * vault.
     */
    @Test
    public void fiveWrongPinsLockTheKeypadFor30Seconds() throws Exception {
        EncryptFileManager.getInstance().setPwd("1234");
        InputEncryptPwdActivity unlock = Robolectric.buildActivity(InputEncryptPwdActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            pin(unlock, "0000");
        }
        assertEquals(unlock.getString(R.string.try_too_many), text(unlock, R.id.tv_error_info));
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.tv_count_down).getVisibility());
        pin(unlock, "1234");
        assertEquals("", text(unlock, R.id.et_pwd));
        assertTrue(shadowOf(unlock).getNextStartedActivity() == null);
        // Advances the main looper's clock by 31 seconds instead of sleeping, one second past the
        // lock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.INVISIBLE, unlock.findViewById(R.id.tv_count_down).getVisibility());
        pin(unlock, "1234");
        follow(unlock, EncryptFileActivity.class);
    }

    /**
     * Stopping and restarting the vault must start InputEncryptPwdActivity with justFinish set to
     * true, so coming back asks for the PIN again.
     */
    @Test
    public void vaultLocksAgainWhenTheAppReturns() throws Exception {
        EncryptFileManager.getInstance().setPwd("1234");
        ActivityController<EncryptFileActivity> vault = Robolectric.buildActivity(EncryptFileActivity.class).setup();
        vault.pause().stop();
        vault.start();
        Intent intent = shadowOf(vault.get()).getNextStartedActivity();
        assertEquals(InputEncryptPwdActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("justFinish", false));
    }

    /**
     * Encrypts both files and checks the hidden copy no longer holds the plain text. A tap then
     * opens a decrypted copy under .bignox/tmp, and decrypting b restores it at its old path with
     * its exact bytes.
     */
    @Test
    public void encryptListOpenAndDecrypt() throws Exception {
        EncryptFileManager.getInstance().setPwd("1234");
        ActivityController<EncryptFileActivity> controller = Robolectric.buildActivity(EncryptFileActivity.class).setup();
        EncryptFileActivity vault = controller.get();
        encryptFromStorage(vault, "a.txt", "b.txt");
        File lockedA = new File(SD, ".a.txt.noxlck");
        // Both plain files must be gone and a's locked copy present before the success toast is
        // awaited.
        waitFor(() -> lockedA.exists() && !a.exists() && !b.exists());
        waitFor(() -> vault.getString(R.string.encrypt_suc).equals(toast()));
        assertFalse(read(lockedA).contains("alpha"));

        // A pause and resume reloads the list, which then names both locked files by their plain
        // names.
        controller.pause().resume();
        waitFor(() -> vault.getAdapter().getItems().size() == 2);
        // a tap opens a decrypted copy
        row(vault, "a.txt").performClick();
        File copy = new File(SD, ".bignox/tmp/a.txt");
        waitFor(copy::exists);
        assertEquals("alpha", read(copy));
        // decrypt b back out of the vault
        row(vault, "b.txt").performLongClick();
        idle();
        vault.findViewById(R.id.bav_action).findViewById(R.id.tv_decrypt).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> b.exists() && !new File(SD, ".b.txt.noxlck").exists());
        assertEquals("bravo!", read(b));
        // One item is left after b leaves the vault: a.txt.
        waitFor(() -> vault.getAdapter().getItems().size() == 1);
    }

    /** A locked file whose plain name has no extension is renamed from its row menu and from the bottom bar. */
    @Test
    public void renameALockedFileWithoutExtension() throws Exception {
        // A name without extension makes the locked file .notes.noxlck, and renames must keep that
        // shape: "memo" gives .memo.noxlck, "memos" gives .memos.noxlck.
        write("notes", "memo");
        EncryptFileManager.getInstance().setPwd("1234");
        ActivityController<EncryptFileActivity> controller = Robolectric.buildActivity(EncryptFileActivity.class).setup();
        EncryptFileActivity vault = controller.get();
        encryptFromStorage(vault, "notes");
        waitFor(() -> vault.getString(R.string.encrypt_suc).equals(toast()));
        controller.pause().resume();
        waitFor(() -> vault.getAdapter().getItems().size() == 1);
        // action_more on the row opens a popup menu whose tv_rename leads to the name prompt.
        row(vault, "notes").findViewById(R.id.action_more).performClick();
        idle();
        popup().findViewById(R.id.tv_rename).performClick();
        Steps.confirmLatestDialog("memo");
        waitFor(() -> new File(SD, ".memo.noxlck").exists() && !new File(SD, ".notes.noxlck").exists());

        // Reloads the list so the row is titled memo before the second rename, made from the
        // bottom bar's more menu.
        controller.pause().resume();
        waitFor(() -> vault.getAdapter().getItems().size() == 1);
        row(vault, "memo").performLongClick();
        idle();
        vault.findViewById(R.id.bav_action).findViewById(R.id.tv_more).performClick();
        idle();
        popup().findViewById(R.id.tv_pop_rename).performClick();
        Steps.confirmLatestDialog("memos");
        waitFor(() -> new File(SD, ".memos.noxlck").exists());
    }

    /**
     * Content view of the most recent popup window shown by the app; the vault's menus are clicked
     * through it.
     */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The vault, after the user has chosen to add documents from its add button. */
    static EncryptFileActivity vaultAddingDocuments() {
        EncryptFileManager.getInstance().setPwd("1234");
        EncryptFileActivity vault = Robolectric.buildActivity(EncryptFileActivity.class).setup().get();
        vault.findViewById(R.id.fab).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_doc).performClick();
        idle();
        return vault;
    }

    /**
     * A text file added to the fake media store appears on the category page; picking it, saving
     * and choosing encrypt must remove the plain file and leave .plan.txt.noxlck in the same
     * Documents folder.
     */
    @Test
    public void categoryPageEncryptsAPickedDocument() throws Exception {
        File plan = FakeMediaStore.add("Documents/plan.txt", "text/plain", 0, "plan".getBytes());
        EncryptFileActivity vault = vaultAddingDocuments();
        SelectEncryptTypeActivity pick = follow(vault, SelectEncryptTypeActivity.class);
        waitFor(() -> names(pick).contains("plan.txt"));
        row(pick, "plan.txt").performClick();
        idle();
        pick.findViewById(R.id.tv_save).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_encrypt).performClick();
        waitFor(() -> !plan.exists() && new File(plan.getParent(), ".plan.txt.noxlck").exists());
    }

    /**
     * After recreate, as on rotation, the category page must show plan.txt again; the text is
     * searched in the whole window rather than by list row.
     */
    @Test
    public void categoryPageShowsItsFilesAfterRotation() throws Exception {
        FakeMediaStore.add("Documents/plan.txt", "text/plain", 0, "plan".getBytes());
        EncryptFileActivity vault = vaultAddingDocuments();
        ActivityController<SelectEncryptTypeActivity> pick = Robolectric.buildActivity(SelectEncryptTypeActivity.class,
                shadowOf(vault).getNextStartedActivity()).setup();
        idle();
        pick.recreate();
        waitFor(() -> Steps.findText(pick.get().getWindow().getDecorView(), "plan.txt") != null);
    }

    /**
     * An empty folder gives nothing to lock, yet the run must still end with the encrypt_suc
     * toast.
     */
    @Test
    public void nothingToEncryptCountsAsDone() throws Exception {
        new File(SD, "Empty").mkdirs();
        EncryptFileManager.getInstance().setPwd("1234");
        EncryptFileActivity vault = Robolectric.buildActivity(EncryptFileActivity.class).setup().get();
        encryptFromStorage(vault, "Empty");
        waitFor(() -> vault.getString(R.string.encrypt_suc).equals(toast()));
    }

    /**
     * Locks a.txt directly with the key derived from PIN 1234, flips the lowest bit of the byte at
     * offset 30 of the locked file, and expects viewFiles to report false for that path and write
     * no a.txt into out.
     */
    @Test
    public void aChangedLockedFileIsNotDecrypted() throws Exception {
        String key = NativeScanService.getStoreKey("1234");
        Map<?, ?> locked = NativeScanService.pushFiles(key, Collections.singletonList(a.getPath()));
        File lockedA = new File(SD, ".a.txt.noxlck");
        // pushFiles maps each locked path to its outcome; true means a.txt was locked.
        assertEquals(true, locked.get(lockedA.getPath()));
        try (RandomAccessFile file = new RandomAccessFile(lockedA, "rw")) {
            file.seek(30);
            // This local b hides the field b until the block ends.
            int b = file.read();
            file.seek(30);
            file.write(b ^ 1);
        }
        File out = new File(SD, "out");
        Map<?, ?> viewed = NativeScanService.viewFiles(key, Collections.singletonList(lockedA.getPath()), out.getPath());
        assertEquals(false, viewed.get(lockedA.getPath()));
        assertFalse(new File(out, "a.txt").exists());
    }

    /**
     * Runs after every test; clearing the API URL property keeps one test's backend address from
     * reaching later tests.
     */
    @After
    public void stopBackend() {
        if (backend != null) backend.destroy();
        System.clearProperty(NetBase.API_URL_SETTING);
    }

    /**
     * The backend writes the mail it sends to mail.log. A wrong code shows tv_verificode_error,
     * the mailed code clears the PIN, and after a new PIN 4321 a file locked with the old key
     * still unlocks. getPwd() is used as the lock key both before and after the change.
     */
    @Test
    public void forgotPinResetThroughEmailCode() throws Exception {
        File data = Files.createTempDirectory("backend").toFile();
        backend = Steps.startBackend(data);
        File mail = new File(data, "mail.log");
        EncryptFileManager.getInstance().setPwd("1234");
        File lockedA = new File(SD, ".a.txt.noxlck");
        NativeScanService.pushFiles(EncryptFileManager.getInstance().getPwd(), Collections.singletonList(a.getPath()));
        EncryptFileManager.getInstance().setEmail("me@example.com");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.dtv_encode_file).performClick();
        idle();
        InputEncryptPwdActivity unlock = follow(home, InputEncryptPwdActivity.class);
        unlock.findViewById(R.id.tv_forgot).performClick();
        waitFor(() -> mail.exists() && read(mail).contains("me@example.com"));
        // Keeps only the digits after "code is " from the mail log; (?s) lets the pattern span
        // lines, so "...your code is 4821\n..." gives "4821".
        String code = read(mail).replaceAll("(?s).*code is (\\d+).*", "$1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView codeInput = dialog.findViewById(R.id.et_pwd);
        // Any value unlike the real code will do; 1111 is typed only when the real code is 0000.
        codeInput.setText(code.equals("0000") ? "1111" : "0000");
        dialog.findViewById(R.id.tv_reset).performClick();
        waitFor(() -> dialog.findViewById(R.id.tv_verificode_error).getVisibility() == View.VISIBLE);
        codeInput.setText(code);
        dialog.findViewById(R.id.tv_reset).performClick();
        waitFor(unlock::isFinishing);
        assertFalse(EncryptFileManager.getInstance().hasPwd());
        EncryptFileSettingActivity setting = follow(unlock, EncryptFileSettingActivity.class);
        pin(setting, "4321");
        pin(setting, "4321");
        assertTrue(EncryptFileManager.getInstance().checkPassword("4321"));
        // files locked under the old PIN still open
        NativeScanService.pullFiles(EncryptFileManager.getInstance().getPwd(), Collections.singletonList(lockedA.getPath()));
        assertEquals("alpha", read(a));
    }

    /**
     * A half-finished run is set up by hand: b fully locked, a renamed to .a.txt.noxenk beside a
     * partial .a.txt.noxlck, and both listed as interrupted. The service the app queues at start
     * must restore a's plain text, delete the partial lock file, clear the interrupted list and
     * keep b's locked copy.
     */
    @Test
    public void startRepairsInterruptedEncryptions() throws Exception {
        // a was cut off while being read (plain copy still .a.txt.noxenk), b finished
        String key = NativeScanService.getStoreKey("1234");
        NativeScanService.pushFiles(key, Collections.singletonList(b.getPath()));
        File inProgress = new File(SD, ".a.txt.noxenk");
        assertTrue(a.renameTo(inProgress));
        write(".a.txt.noxlck", "partial");
        EncryptFileManager.getInstance().addInterruptFiles(Arrays.asList(a.getPath(), b.getPath()));

        // the app starts the repair service at its start
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScanEncryptService.class.getName(), started.getComponent().getClassName());
        // Builds the queued service from its own intent and runs one start command with flags 0
        // and start id 1.
        Robolectric.buildService(ScanEncryptService.class, started).create().startCommand(0, 1);
        waitFor(() -> EncryptFileManager.getInstance().getInterruptFiles() == null);
        assertEquals("alpha", read(a));
        assertFalse(new File(SD, ".a.txt.noxlck").exists());
        EncryptFileManager.fileBeans = new ArrayList<>();
        // The static list is emptied just before, so the first encrypted file reported must be b's
        // hidden copy.
        assertEquals(new File(SD, ".b.txt.noxlck").getPath(), EncryptFileManager.getInstance().getEncryptFiles().get(0).getFilePath());
    }
}
