/*
 * Sets the encrypted-file password in two passes on a custom on-screen keyboard. The first
 * complete entry of at least four characters is held in memory, and the keyboard is cleared. The
 * second entry must equal it, and a match stores the password through EncryptFileManager. In
 * first-time setup, where the "isresetpwd" extra is false or absent, saving then opens
 * EncryptFileActivity if an email is already stored, or the email screen if not. A mismatch clears
 * the input and shakes an error but keeps the first entry, so the user retries only the
 * confirmation.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.view.CustomerKeyboardView;
import com.ralrilor.app.filemanager.view.PasswordEditText;

@LayoutId(R.layout.activity_encryptfilesetting)
public class EncryptFileSettingActivity extends ComnActivity {
    private PasswordEditText passwordInput;
    private TextView hintText;
    private TextView errorText;
    private CustomerKeyboardView keyboard;
    private Animation shakeAnimation;
    /**
     * An empty string marks the first pass. Once set, it is never cleared in this class, so every
     * later completion is checked as a confirmation.
     */
    private String firstPassword = "";
    private boolean isResetPwd = false;

    public static void start(Context context, boolean z) {
        Intent intent = new Intent(context, EncryptFileSettingActivity.class);
        intent.putExtra("isresetpwd", z);
        context.startActivity(intent);
    }

    /**
     * On a reset the activity only finishes, returning to whichever screen launched it.
     */
    private void savePassword(String str) {
        EncryptFileManager.getInstance().setPwd(str);
        if (!isResetPwd) {
            if (!TextUtils.isEmpty(EncryptFileManager.getInstance().getEmail())) {
                ActivityUtils.startActivity(EncryptFileActivity.class);
            } else {
                ActivityUtils.startActivity(EncryptFileSetEmailActivity.class);
            }
        }
        finish();
    }

    /**
     * Trace: "12" fails the length check and the first pass stays open. "1234" becomes
     * firstPassword. "1243" then shows the inconsistent tip and clears the input. Entering "1234"
     * again saves it.
     */
    private void onPasswordChanged() {
        String charSequence = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(firstPassword)) {
            // A trimmed entry shorter than four characters is rejected without storing anything,
            // so the user stays on the first pass.
            if (TextUtils.isEmpty(charSequence) || charSequence.length() < 4) {
                hintText.setText(getString(R.string.set_pwd));
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.pwd_incorrect_tip));
                shakeError();
                return;
            }
            firstPassword = charSequence;
            hintText.setText(getString(R.string.confirm_password));
            errorText.setVisibility(View.INVISIBLE);
            keyboard.clear();
        } else {
            hintText.setText(getString(R.string.confirm_password));
            if (firstPassword.equals(charSequence)) {
                savePassword(charSequence);
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.pwd_inconsistent_tip));
                keyboard.clear();
                shakeError();
            }
        }
    }

    private void shakeError() {
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        }
        errorText.startAnimation(shakeAnimation);
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        passwordInput = findViewById(R.id.et_pwd);
        // TYPE_NULL keeps the system soft keyboard from supplying text. Input then comes only
        // through the CustomerKeyboardView bound to this field below.
        passwordInput.setInputType(InputType.TYPE_NULL);
        keyboard = findViewById(R.id.keyboard_view);
        keyboard.setInputField(passwordInput);
        hintText = findViewById(R.id.tv_size_summary);
        errorText = findViewById(R.id.tv_error_info);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("isresetpwd")) {
            isResetPwd = intent.getBooleanExtra("isresetpwd", false);
        }
        // Only onComplete acts. Partial input is ignored, so validation runs once PasswordEditText
        // reports a complete entry.
        passwordInput.setTextChangedListener(new PasswordEditText.TextChangedListener() {
            @Override
            public void onIncomplete(CharSequence charSequence) {
            }

            @Override
            public void onComplete(CharSequence charSequence) {
                onPasswordChanged();
            }
        });
    }
}
