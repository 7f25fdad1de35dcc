/*
 * Collects an email address for the encrypted-file feature. On confirm, a trimmed, valid address
 * is stored through EncryptFileManager, a bind event is reported, and the screen finishes. The
 * "isShowIgnore" extra, set by start, decides two things: whether the title bar's right action is
 * shown, and where a successful confirm leads. When the extra is true, success opens
 * EncryptFileActivity; when it is false, success shows a toast. An invalid address keeps the
 * screen open, reveals the error text and shakes it.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ActivityUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.view.ComnTitle;

@LayoutId(R.layout.activity_setemail)
public class EncryptFileSetEmailActivity extends ComnActivity {
    private ComnTitle titleBar2;
    private EditText emailInput;
    private TextView confirmButton;
    private TextView errorInfo;
    private Animation shakeAnimation;
    /**
     * Defaults to true, so a launch without the extra behaves as if skipping were allowed.
     */
    private boolean ignoreEnabled = true;

    public static void start(Context context, boolean z) {
        Intent intent = new Intent(context, EncryptFileSetEmailActivity.class);
        intent.putExtra("isShowIgnore", z);
        context.startActivity(intent);
    }

    private void onConfirm() {
        String email = emailInput.getText().toString().trim();
        if (FileHelper.isValidEmail(email)) {
            EncryptFileManager.getInstance().setEmail(email);
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_ENCRYPT_FILE_BIND_EMAIL);
            if (ignoreEnabled) {
                ActivityUtils.startActivity(EncryptFileActivity.class);
            } else {
                Toast.makeText(this, getString(R.string.bind_email_suc), Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }
        errorInfo.setVisibility(View.VISIBLE);
        shakeError();
    }

    /**
     * Loads the shake animation on the first error and reuses it, so each later failure restarts
     * the same Animation.
     */
    private void shakeError() {
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        }
        errorInfo.startAnimation(shakeAnimation);
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        titleBar2 = findViewById(R.id.ct_title);
        emailInput = findViewById(R.id.et_email);
        confirmButton = findViewById(R.id.btn_confirm);
        errorInfo = findViewById(R.id.tv_error_info);
        Intent intent = getIntent();
        // Reads the extra only when it is present; otherwise the field keeps its default of true.
        if (intent != null && intent.hasExtra("isShowIgnore")) {
            ignoreEnabled = intent.getBooleanExtra("isShowIgnore", true);
        }
        titleBar2.setRightVisiable(ignoreEnabled);
        // Skipping leaves any stored email unchanged and goes straight to EncryptFileActivity.
        titleBar2.setRightClickListener(view -> {
            ActivityUtils.startActivity(EncryptFileActivity.class);
            finish();
        });
        confirmButton.setOnClickListener(view -> onConfirm());
    }
}
