/*
 * Shows a text file named by the launching intent's file URI in an EditText and lets the user edit
 * and save it, loading the file in chunks of up to 10,240 bytes as the user scrolls to the bottom.
 * onCreate checks storage permissions, then loadIntentFile resolves the path, initViews wires the
 * views, and openFile opens the one RandomAccessFile that every chunk read and every save shares.
 * A source that is not directly writable on the SD card is first copied to a temp file, after
 * authorization if needed. The editor stays read-only until edit mode is entered, and the undo
 * history decides whether undo and save are enabled. A save writes the edited text plus the still
 * unread rest of the file to a new file and moves it over the source; reads, saves and the final
 * close all run on AsyncTask's serial executor.
 */
package com.ralrilor.app.filemanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileOperationUtils;
import com.ralrilor.app.filemanager.common.utils.SdCardFileUtils;
import com.ralrilor.app.filemanager.common.utils.UriUtils;
import com.ralrilor.app.filemanager.ui.activity.SDCardAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.edittext.BorderScrollAdapter;
import com.ralrilor.app.filemanager.ui.activity.edittext.BorderScrollView;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.exo.UndoManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SimpleEditActivity extends AppCompatActivity implements View.OnClickListener {

	private EditText editText;
	private BorderScrollView scrollView;
	private PermissionDialog permissionDialog;
	private final String TAG = SimpleEditActivity.class.getSimpleName();
	/**
	 * False keeps the editor at TYPE_NULL input; enterEditMode sets it and a save clears it.
	 */
	private boolean editing = false;
	/**
	 * Only read in this class, to pick the input-type flags.
	 */
	private boolean wrapText = true;

	private String fileName;
	private String filePath;

	/**
	 * Value 2 selects monospace in setEditorFont and 1 the default typeface.
	 */
	private int fontType = 2;
	private int fontSize = 14;

	/**
	 * Set once a read returns -1, after which reaching the bottom queues no more reads.
	 */
	private boolean reachedEnd = false;
	private Context context;

	private File tempFile;
	private String tempFilePath;
	private Uri fileUri;
	/**
	 * True once openFile has chosen the temp copy; it then decides where reads come from and which
	 * write path a save takes.
	 */
	private boolean usingTempFile;

	/**
	 * Bytes loaded into the editor so far; a save seeks the shared file back here, so the next
	 * chunk continues after the last loaded byte.
	 */
	private long readOffset;
	/**
	 * One pointer for reads and saves: chunk reads advance it, and saves read from it to the end
	 * and then restore it.
	 */
	private RandomAccessFile randomAccessFile;

	/**
	 * Matched against case 0 in onRequestPermissionsResult.
	 */
	final private int requestCode = 0;
	/**
	 * Index 0 is read and index 1 is write; the rationale checks and the result handling rely on
	 * this order.
	 */
	final private String[] permissions = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Its undo stack being empty or not drives whether the undo and save buttons are enabled.
	 */
	private UndoManager editHistory;
	private TextView titleView;
	private Button saveButton;
	private ImageView backImage;
	private Button backButton;
	private RadioButton editRadio;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Light status bar mode needs API 23, so older devices get a semi-transparent bar instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			BarUtils.setStatusBarAlpha(SimpleEditActivity.this, 0, true);
			BarUtils.setStatusBarLightMode(SimpleEditActivity.this, true);
		} else {
			BarUtils.setStatusBarAlpha(SimpleEditActivity.this, 50, true);
		}

		setContentView(R.layout.activity_simple_edit);
		TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_BROWSE_TEXT);
		context = this;
		LinearLayout linearLayout = findViewById(R.id.ll_title);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
		// Moves the title row down by the status bar height, since the bar is drawn transparent
		// over the content.
		layoutParams.topMargin = FileHelper.getStatusBarHeight(this);

		// If a permission is missing, loading waits for onRequestPermissionsResult, which calls
		// loadIntentFile on success.
		if (checkPermissions()) {
			loadIntentFile();
		}
	}

	private void setEditorFont(int preferredSize, int preferredMode) {
		editText.setTextSize(14);

		// Mode 1 gives the default typeface, 2 monospace; any other value leaves the typeface as
		// it is.
		switch (preferredMode) {
			case 1:
				editText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				break;
			case 2:
				editText.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
				break;
		}
	}

	private void openFile(Uri uri) {
		// Edit a temporary copy when the source needs SD card access
		if (!FileOperationUtils.isDirectlyWritable(new File(filePath)) && FileOperationUtils.isOnSdCard(new File(filePath), context)) {
			usingTempFile = true;
			String tempfilePath = getExternalFilesDir(null) + "/temp/";
			File tempargetFile = new File(tempfilePath);
			// Access is checked on the parent directory. Result 2 leads to authorization, while 0
			// and 1 go on to copy the file.
			int authorize = SdCardFileUtils.checkSdCardAccess(new File(new File(filePath).getParent()), context);
			// State 2 opens the authorization screen and stops here. On success openFile runs again
			// with the same uri and re-checks the access state.
			if (authorize == 2) {
				Intent sdCardAuthIntent = new Intent(context, SDCardAuthActivity.class);
				// The callback is stored in a static field of SDCardAuthActivity rather than
				// passed in the intent.
				SDCardAuthActivity.callback = new SDCardAuthActivity.AuthCallback() {
					@Override
					public void onAuthorized() {
						Log.i("auth", "onSuccess");
						openFile(uri);
					}

					@Override
					public void onCancelled() {
						ToastUtils.showShort(getString(R.string.open_file_fail));
						finish();
					}

				};
				context.startActivity(sdCardAuthIntent);
				return;
			} else if (authorize == 0 || authorize == 1) {
				if (!tempargetFile.exists()){
					tempargetFile.mkdir();
				}
				tempFilePath = getExternalFilesDir(null) + "/temp/" + "noxtempfile.txt" ;
				tempFile = new File(tempFilePath);
				// Copies the source into the temp file; a false result is shown as a failed open.
				if (!FileOperationUtils.transferFile(new File(filePath), tempFile, this,false)) {
					ToastUtils.showShort(getString(R.string.open_file_fail));
					finish();
				}

			}
		}

		// Opened "rw" because the same handle serves chunk reads and the remainder copy during a
		// save; the pointer and readOffset both start at 0.
		try {
			if (usingTempFile) {
				randomAccessFile = new RandomAccessFile(tempFilePath, "rw");
			} else {
				randomAccessFile = new RandomAccessFile(filePath, "rw");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showShort(getString(R.string.open_file_fail));
			finish();
		}
		// Loads the first chunk; later chunks come from onReachBottom.
		ReadTextTask readTextTask = new ReadTextTask();
		readTextTask.execute();
	}

	/**
	 * Runs on the serial executor thread. The new file is written in the source's own directory
	 * and then renamed over the source.
	 */
	private void writeContentInPlace(String content) {
		try {
			File originalFile = new File(filePath);

			File tempFile = new File(originalFile.getParent() + File.separator + "anoxtemp.txt");
			// RandomAccessFile in "rw" mode does not truncate, so a leftover file from an earlier
			// save is removed first to avoid stale trailing bytes.
			if (tempFile.exists()) {
				tempFile.delete();
			}
			RandomAccessFile wFile = new RandomAccessFile(originalFile.getParent() + File.separator + "anoxtemp.txt", "rw");

			// Write the edited text followed by the part of the file not loaded yet
			wFile.write(content.getBytes());

			final int CACHE_SIZE = 10240;
			byte[] cache = new byte[CACHE_SIZE];
			int readSize;
			// The pointer sits just after the last loaded chunk, so this copies only the unread
			// rest; for example, with a 25,000-byte file and two full chunks loaded, 4,520 bytes
			// are copied.
			while ((readSize = randomAccessFile.read(cache)) > 0) {
				wFile.write(cache, 0, readSize);

			}
			// The copy left the pointer at end of file; seeking back to readOffset lets the next
			// chunk read resume where loading stopped.
			randomAccessFile.seek(readOffset);
			wFile.close();
			if (tempFile.renameTo(originalFile)) {
				Log.i("file", "重命名成功");
			}

			// Posted to the main thread: clearing the history disables undo and save until the
			// next edit.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
					editHistory.clear();
					setBackOutEnabled(false);
					setSaveEnabled(false);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}


	}

	/**
	 * Used when editing a temp copy. The new file goes into the app's temp directory, created
	 * earlier by openFile, under the source's name, and transferFile then copies it onto the
	 * source.
	 */
	private void writeContentToSource(String content, boolean useTempFile) {
		try {

			File originalFile = new File(filePath);
			File tempFile2 = new File(getExternalFilesDir(null) + "/temp/" + fileName);
			// Deleted first for the same no-truncation reason as in writeContentInPlace.
			if (tempFile2.exists()) {
				tempFile2.delete();
			}
			RandomAccessFile wFile = new RandomAccessFile(getExternalFilesDir(null) + "/temp/" + fileName, "rw");

			// Write the edited text followed by the part of the file not loaded yet
			wFile.write(content.getBytes());

			final int CACHE_SIZE = 10240;
			byte[] cache = new byte[CACHE_SIZE];
			int readSize;
			while ((readSize = randomAccessFile.read(cache)) > 0) {
				wFile.write(cache, 0, readSize);

			}
			randomAccessFile.seek(readOffset);
			wFile.close();
			// On false the success branch is skipped and the history is kept, so save stays
			// enabled for another attempt.
			if (FileOperationUtils.transferFile(tempFile2, originalFile, context, true)) {
				Log.i("SRLog", "Copy Success tempFile: " + tempFile2.length());
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
					editHistory.clear();
					setBackOutEnabled(false);
					setSaveEnabled(false);
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Half alpha shows the disabled state.
	 */
	private void setSaveEnabled(boolean enabled) {
		if (enabled) {
			saveButton.setEnabled(true);
			saveButton.setAlpha(1f);
		} else {
			saveButton.setEnabled(false);
			saveButton.setAlpha(0.5f);
		}
	}

	private void saveInBackground(final Uri uri) {

		// Runs on the executor of the chunk reads, so a save and a read never move the shared file
		// pointer at once.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					// Leaving edit mode here makes chunks loaded afterwards return the editor to
					// read-only in showLoadedText.
					editing = false;
					// View changes are posted to the main thread: the editor becomes read-only,
					// the radio resets, and the current text is recorded with onEdited.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editText.setRawInputType(InputType.TYPE_NULL);
							editText.clearFocus();
							editRadio.setChecked(false);
							editRadio.setText(R.string.edit);
							editHistory.onEdited(editText.getText());
						}
					});
					// A temp copy must be transferred back to the source, while a directly opened
					// file is replaced by rename.
					if (usingTempFile) {
						writeContentToSource(editText.getText().toString(), true);
					} else {
						writeContentInPlace(editText.getText().toString());
					}


				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.save_failed, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	private void setBackOutEnabled(boolean enabled) {
		if (enabled) {
			backButton.setEnabled(true);
			backButton.setAlpha(1f);
		} else {
			backButton.setEnabled(false);
			backButton.setAlpha(0.5f);
		}
	}

	/**
	 * Called by loadIntentFile after fileName is set, since the title shows it.
	 */
	private void initViews() {
		editText = (EditText) findViewById(R.id.edit_text);
		editText.clearFocus();
		backImage = (ImageView) findViewById(R.id.back_image);
		backImage.setOnClickListener(this);
		scrollView = (BorderScrollView) findViewById(R.id.scrollView);
		editRadio = (RadioButton) findViewById(R.id.edit);
		backButton = (Button) findViewById(R.id.back_out);
		backButton.setOnClickListener(this);
		editRadio.setOnClickListener(this);
		saveButton = findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.text_title);
		titleView.setText(fileName);
		editHistory = new UndoManager(editText);
		setBackOutEnabled(false);
		setSaveEnabled(false);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Runs after every text change, so undo and save follow whether the undo stack has
				// entries.
				if (editHistory.undoStack.empty()) {
					setBackOutEnabled(false);
					setSaveEnabled(false);
				} else {
					setBackOutEnabled(true);
					setSaveEnabled(true);
				}

			}
		});
		// Starts read-only: TYPE_NULL raw input keeps the soft keyboard from editing until edit
		// mode.
		if (!editing) {
			editText.setRawInputType(InputType.TYPE_NULL);
		} else if (!wrapText) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		setEditorFont(fontSize, fontType);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the keyboard when focus leaves, such as when a save clears focus.
				if (!hasFocus) {
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		scrollView.setOnScrollChangedListener(new BorderScrollAdapter() {
			@Override
			public void onReachBottom() {
				// Each bottom hit queues one read while the end is not reached; execute() uses the
				// serial executor, so queued reads run one after another and readOffset advances
				// in order.
				if (!reachedEnd) {
					synchronized (SimpleEditActivity.class) {
						ReadTextTask readTextTask = new ReadTextTask();
						readTextTask.execute();
					}
				}
			}
		});
	}

	/**
	 * No-op when already editing. A null layout before the first layout pass throws inside the
	 * try, and editing stays false.
	 */
	private void enterEditMode() {
		try {
			if (!editing) {
				editRadio.setText(R.string.editing);
				int scrollY = scrollView.getScrollY();
				int scrollHeight = scrollView.getHeight();
				int scrollWidth = scrollView.getWidth();
				// The index nearest the centre of the visible area is found; for example, scrollY
				// 1200 and height 800 give middleY 1600, whose line is then searched at x = width
				// / 2.
				int middleY = scrollY + (scrollHeight / 2);
				int middleLineNumber = editText.getLayout().getLineForVertical(middleY);
				int middleX = scrollWidth / 2;
				int middleCharacterIndex = editText.getLayout().getOffsetForHorizontal(middleLineNumber, middleX);
				editText.setSelection(middleCharacterIndex);
				if (!wrapText) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
				editText.setTypeface(fontType == 1 ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
				editText.setTypeface(fontType == 1 ? Typeface.DEFAULT : Typeface.MONOSPACE, Typeface.NORMAL);
				// With this set, chunks loaded later no longer reset the editor to read-only.
				editing = true;
				editText.requestFocus();
				// After focus is requested the selection moves to the end of the text.
				editText.setSelection(editText.getText().length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void askPermissions(String... perms) {
		// Results arrive in onRequestPermissionsResult under requestCode 0.
		ActivityCompat.requestPermissions(this, perms, requestCode);
	}

	public boolean checkPermissions() {
		boolean hasPermissions = true;
		// Stops at the first permission that is not granted.
		for (String s : permissions) {
			if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
				hasPermissions = false;
				break;
			}
		}
		if (!hasPermissions) {
			// shouldShowRequestPermissionRationale is also false before the first request, so the
			// system is asked unless a rationale is due for read alone. A permission denied for
			// good is refused at once, and onRequestPermissionsResult then offers app settings.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
				// The dialog's confirm opens app settings and finishes; cancel just finishes.
				getPermissionDialog().show(true, new PermissionDialog.PermissionDialogListener() {
					@Override
					public void onConfirm() {
						getPermissionDialog().dismiss();
						AppUtils.launchAppDetailsSettings();
						finish();
					}

					@Override
					public void onCancel() {
						finish();
					}
				});
			} else {
				askPermissions(permissions);
			}
		}
		// False while a request or dialog is pending; loading then waits for the result.
		return hasPermissions;
	}

	/**
	 * Lazily creates the same field that ensurePermissionDialog fills, so both return one dialog.
	 */
	public PermissionDialog getPermissionDialog() {
		if (permissionDialog == null) {
			permissionDialog = new PermissionDialog(this);
		}
		return permissionDialog;
	}

	/**
	 * Reached from onCreate or after permissions are granted.
	 */
	protected void loadIntentFile() {
		if (getIntent().getData() != null) {
			fileUri = getIntent().getData();
			// Only file URIs yield a path; for any other URI filePath stays null and the activity
			// closes with a failed-open toast.
			if (UriUtils.isFileUri(fileUri.toString())) {
				filePath = UriUtils.getPathFromUri(context, fileUri);
			}
			if (filePath == null) {
				ToastUtils.showShort(R.string.open_file_fail);
				finish();
			} else {
				// fileName must be set before initViews, which puts it in the title;
				// writeContentToSource also names its temp file with it.
				fileName = FileUtils.getFileName(filePath);
				initViews();
				openFile(fileUri);
			}

		} else {
			ToastUtils.showShort(R.string.open_file_fail);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The back key takes the same path as the back image.
		handleBack();
	}

	public PermissionDialog ensurePermissionDialog() {
		if (permissionDialog == null) {
			permissionDialog = new PermissionDialog(this);
		}
		return permissionDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed on the executor of reads and saves, after a save that back has just queued.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// If the file was never opened, as when permissions were refused, close throws
					// and the exception is only printed.
					randomAccessFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.edit:
				enterEditMode();
				break;
			case R.id.save:
				saveInBackground(fileUri);
				break;
			case R.id.back_out:
				// Undoes one step; afterTextChanged then updates the buttons.
				editHistory.undo();
				break;
			case R.id.back_image:
				handleBack();
				break;
			default:
				break;
		}
	}

	private void handleBack() {

		// Delete tempFile
		if (usingTempFile && tempFile.exists()) {
			tempFile.delete();
		}
		// A non-empty undo stack counts as unsaved changes. Confirm queues a save and finishes at
		// once without waiting for it.
		if (editHistory != null && editHistory.undoStack != null && !editHistory.undoStack.empty()) {
			ensurePermissionDialog().showUnsavedChanges(new PermissionDialog.PermissionDialogListener() {
				@Override
				public void onConfirm() {
					saveInBackground(fileUri);
					finish();
				}

				@Override
				public void onCancel() {
					finish();
				}
			});
		} else {
			finish();
		}

	}

	/**
	 * Raw AsyncTask: doInBackground returns readChunk's builder, and onPostExecute casts it back
	 * for showLoadedText on the main thread.
	 */
	public class ReadTextTask extends AsyncTask {

		// Reads the next chunk of the file, or returns null on error
		protected StringBuilder readChunk(Object... object) {
			try {
				// Reads at most 10,240 bytes per call and advances readOffset by the bytes it
				// keeps.
				final int CACHE_SIZE = 10240;
				byte[] cache = new byte[CACHE_SIZE];
				int readSize;
				StringBuilder builder = new StringBuilder();

				readSize = randomAccessFile.read(cache);
				if (readSize == CACHE_SIZE) {
					// A UTF-8 character cut at the chunk's end is left for the next chunk.
					int lead = readSize - 1;
					// Steps back over at most three continuation bytes (10xxxxxx) to find the lead
					// byte of the last character.
					while (lead > readSize - 4 && (cache[lead] & 0xC0) == 0x80) {
						lead--;
					}
					// The lead byte's high bits give the sequence length. For example, lead at
					// 10,238 with length 3 ends at 10,241, past 10,240, so the pointer moves back
					// 2 bytes and readSize becomes 10,238; an ASCII last byte gives length 1 and
					// keeps all.
					int length = (cache[lead] & 0xE0) == 0xC0 ? 2 : (cache[lead] & 0xF0) == 0xE0 ? 3 : (cache[lead] & 0xF8) == 0xF0 ? 4 : 1;
					if (lead + length > readSize) {
						randomAccessFile.seek(randomAccessFile.getFilePointer() - (readSize - lead));
						readSize = lead;
					}
				}
				// A read of 0 or -1 appends nothing and leaves readOffset unchanged.
				if (readSize > 0) {
					// Decoded with the platform default charset, UTF-8 on Android.
					builder.append(new String(cache, 0, readSize));
					readOffset += readSize;

				}

				// A short read below 10,240 does not set reachedEnd; another bottom hit then reads
				// -1 and sets it.
				if (readSize == -1) {
					reachedEnd = true;
				}

				return builder;
			} catch (Exception e) {
				e.printStackTrace();
				// Null marks an error; showLoadedText ignores null and empty results.
				return null;
			}
		}

		protected void showLoadedText(StringBuilder stringBuilder) {
			super.onPostExecute(stringBuilder);
			if (stringBuilder != null && !TextUtils.isEmpty(stringBuilder)) {
				// The current editor text, edits included, is prepended to the chunk, and the
				// whole text is set through editHistory.setTextSilently.
				editHistory.setTextSilently(stringBuilder.insert(0, editText.getText()));
				if (!wrapText) {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} else {
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
				// Outside edit mode the input type set above is replaced by TYPE_NULL again, so
				// loading a chunk keeps the view read-only.
				if (!editing) {
					editText.setRawInputType(InputType.TYPE_NULL);
					editText.clearFocus();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return readChunk(objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showLoadedText((StringBuilder) o);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 0:
				// Only the first result, read storage, decides whether loading proceeds; an
				// interrupted request has none and counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loadIntentFile();
				} else {
					// True when either permission has no rationale due, which after a denial means
					// the system will not ask again, so confirm opens app settings; otherwise
					// confirm requests both again.
					boolean shouldLieDown = !ActivityCompat.shouldShowRequestPermissionRationale(this, SimpleEditActivity.this.permissions[0]) || !ActivityCompat.shouldShowRequestPermissionRationale(this, SimpleEditActivity.this.permissions[1]);
					getPermissionDialog().show(shouldLieDown, new PermissionDialog.PermissionDialogListener() {
						@Override
						public void onConfirm() {
							getPermissionDialog().dismiss();
							if (shouldLieDown) {
								AppUtils.launchAppDetailsSettings();
								finish();
							} else {
								askPermissions(SimpleEditActivity.this.permissions);
							}
						}

						@Override
						public void onCancel() {
							finish();
						}
					});
				}
				break;
			default:

				break;
		}
	}

}
