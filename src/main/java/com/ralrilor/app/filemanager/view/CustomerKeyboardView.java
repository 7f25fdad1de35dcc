/*
 * A RecyclerView laid out as a three-column grid that acts as a keypad and collects up to four key
 * tags in tap order. Its adapter reports taps back through onKeyClick and onDeleteClick. Each
 * change edits the digits list, then rebuilds the whole string and writes it into the optional
 * EditText. getText reads from the same list, so the field and getText stay in step.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ralrilor.app.filemanager.ui.adapter.PwdKeyboardViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomerKeyboardView extends RecyclerView implements PwdKeyboardViewAdapter.KeyListener {
    /**
     * Holds the entered tags in tap order and never grows past four entries, because onKeyClick
     * checks the size first.
     */
    private List<String> digits = new ArrayList<>();
    private final PwdKeyboardViewAdapter adapter;
    private EditText inputField;

    public CustomerKeyboardView(Context context) {
        this(context, null);
    }

    public CustomerKeyboardView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomerKeyboardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Three columns give a phone-style keypad grid.
        setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new PwdKeyboardViewAdapter(context);
        setAdapter(adapter);
        // The adapter is told about this view only after it is attached, and from then on it sends
        // each key tap to onKeyClick or onDeleteClick.
        adapter.setListener(this);
    }

    /**
     * Joins the tags in order with no separator, and an empty list gives "". For example,
     * ["1","2","3"] gives "123".
     */
    private String joinDigits(List<String> digits) {
        String result = "";
        if (digits.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digits.size(); i++) {
                sb.append(digits.get(i));
            }
            result = sb.toString();
        }
        return result;
    }

    @Override
    public void onKeyClick(String tag) {
        // Taps after the fourth are ignored. With "1","2","3","4" held, a tap on "5" leaves the
        // text as "1234".
        if (digits.size() < 4) {
            digits.add(tag);
            if (inputField != null) {
                inputField.setText(joinDigits(digits));

            }
        }
    }

    @Override
    public void onDeleteClick() {
        // Delete on an empty buffer does nothing. Otherwise it drops the newest tag, so "123"
        // becomes "12".
        if (digits.size() > 0) {
            digits.remove(digits.size() - 1);
            if (inputField != null) {
                inputField.setText(joinDigits(digits));

            }
        }
    }

    public void setInputField(EditText editText) {
        this.inputField = editText;
    }

    /**
     * Empties the buffer and the field together, so later taps start from an empty string.
     */
    public void clear() {
        digits.clear();
        if (inputField != null) {
            inputField.setText("");
        }
    }

    public String getText() {
        return digits.size() > 0 ? joinDigits(digits) : "";
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // adapter is final but is only assigned after super() returns, so this check covers any
        // setEnabled call made while the superclass constructor runs.
        if (adapter != null) {
            adapter.setEnabled(enabled);
        }
    }
}
