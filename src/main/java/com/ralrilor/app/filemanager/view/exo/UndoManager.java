/*
 * Records the edits made to one EditText so that undo can reverse them. A text watcher turns each
 * change into an entry on undoStack. beforeTextChanged saves the removed text, and undo puts it
 * back. onTextChanged saves the inserted text, and undo deletes it. Entries that share a group
 * number are undone together, so replacing a selection reverts in one step. The ignoreChanges flag
 * stops recording while undo or setTextSilently edits the text itself. Any newly recorded edit
 * empties redoStack.
 */
package com.ralrilor.app.filemanager.view.exo;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Stack;

/**
 * [差text编辑历史管理]
 */

public class UndoManager {

    public Stack<TextEdit> undoStack;

    public Stack<TextEdit> redoStack;

    private Editable currentText;
    private EditText editText;
    private boolean ignoreChanges = false;

    int editCounter;
    public UndoManager(@NonNull EditText editText) {
        this.undoStack = new Stack<>();
        this.redoStack = new Stack<>();
        this.currentText = editText.getText();
        this.editText = editText;

        editText.addTextChangedListener(new HistoryWatcher());

    }

    private class HistoryWatcher implements TextWatcher {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!ignoreChanges) {
                int end = start + count;
                // The check is true only when count is positive and the removed range lies inside
                // the current text.
                if (end > start && end <= s.length()) {
                    CharSequence text = s.subSequence(start, end);
                    if (text.length() > 0) {
                        TextEdit edit = new TextEdit(text, start, false);
                        // End is pushed past start when several characters are removed, or when
                        // exactly one character is replaced by one. Undo then reselects the
                        // restored range, for example start 3 and count 2 selects 3 to 5.
                        // Otherwise end stays equal to start and undo puts the cursor after the
                        // restored text.
                        if (count > 1) {
                            edit.extend(count);
                        } else if (count == 1 && count == after) {
                            edit.extend(count);
                        }
                        undoStack.push(edit);
                        redoStack.clear();
                        edit.setGroup(++editCounter);
                    }
                }
            }
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!ignoreChanges) {
                int end = start + count;
                if (end > start) {
                    CharSequence text = s.subSequence(start, end);
                    if (text.length() > 0) {
                        TextEdit edit = new TextEdit(text, start, true);
                        undoStack.push(edit);
                        redoStack.clear();
                        // A replacement fires beforeTextChanged first, which has already taken a
                        // new group number, so the insertion reuses it. For example, typing "x"
                        // over a selected "ab" gives both entries group 7. Undo deletes "x", sees
                        // group 7 on top, and recurses to re-insert "ab".
                        if (before > 0) {
                            edit.setGroup(editCounter);
                        } else {
                            edit.setGroup(++editCounter);
                        }
                    }
                }
            }
        }

        @Override
        public final void afterTextChanged(Editable s) {
            if (!ignoreChanges) {
                // currentText is kept pointing at the Editable that undo modifies.
                if (s != currentText) {
                    currentText = s;
                }
                onEdited(s);
            }
        }
    }

    /**
     * Called after every recorded change. It does nothing here, and subclasses can override it.
     */
    public void onEdited(Editable s) {}

    private class TextEdit {
        CharSequence text;

        int start;
        boolean isDelete;
        int group;
        int end;

        public TextEdit(CharSequence text, int start, boolean isDelete) {
            super();
            this.text = text;
            this.start = start;
            this.end = start;
            this.isDelete = isDelete;
        }

        public void extend(int i) {
            this.end += i;
        }

        public void setGroup(int editCounter) {
            this.group = editCounter;
        }
    }

    /**
     * Replaces the whole text without recording it, then rebinds currentText to the EditText's new
     * Editable.
     */
    public final void setTextSilently(CharSequence text) {
        ignoreChanges = true;
        editText.setText(text);
        currentText = editText.getText();
        ignoreChanges = false;
    }

    public final void undo() {
        try {
            if (!undoStack.empty()) {
                // Editing currentText fires the watcher again, so recording is switched off until
                // this entry has been applied.
                ignoreChanges = true;
                TextEdit edit = undoStack.pop();
                redoStack.push(edit);

                if (edit.isDelete) {
                    currentText.delete(edit.start, edit.start + edit.text.length());
                    editText.setSelection(edit.start, edit.start);
                } else {
                    currentText.insert(edit.start, edit.text);
                    if (edit.end == edit.start) {
                        editText.setSelection(edit.start+edit.text.length());
                    } else {
                        editText.setSelection(edit.start, edit.end);
                    }
                }

                ignoreChanges = false;

                // Call undo recursively until we have undone an 'original' edit.
                if (!undoStack.empty() && undoStack.peek().group == edit.group) {
                    undo();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Resetting here even when an exception was thrown keeps later user edits from going
            // unrecorded.
            ignoreChanges = false;
        }
    }

    /**
     * Drops the undo and redo history but leaves the listener attached.
     */
    public final void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
