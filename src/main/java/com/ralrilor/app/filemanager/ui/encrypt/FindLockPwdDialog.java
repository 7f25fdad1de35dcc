/*
 * Lets a user who forgot the lock password prove access to the given email with a four-character
 * code, then clears the stored password. show builds the view once, rebinds the buttons, and
 * either resumes the 60-second resend countdown from the send time kept in KeyValueCache or sends
 * a fresh code at once. A Handler ticks the countdown each second on the code button, and
 * resending works only once its label returns to the request text. Successful verification clears
 * the password through EncryptFileManager, opens EncryptFileSettingActivity and finishes the host
 * activity; release stops pending ticks and closes the dialogs.
 */
package com.ralrilor.app.filemanager.ui.encrypt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.KeyValueCache;
import com.ralrilor.app.filemanager.ui.activity.EncryptFileSettingActivity;
import com.ralrilor.app.filemanager.ui.model.FindPwdCallback;
import com.ralrilor.app.filemanager.ui.model.FindPwdModel;
import com.ralrilor.app.filemanager.view.LoadingDialog;
import com.ralrilor.app.filemanager.view.PasswordEditText;

public class FindLockPwdDialog {
    /**
     * Minimum gap between code emails, in milliseconds.
     */
    private final long sendInterval = 60 * 1000;
    private final String email;
    private final int MSG_COUNTDOWN = 101;
    private final Activity activity;
    private PasswordEditText pwdEdit;
    private TextView resetButton;
    private TextView verifyErrorText;
    private AlertDialog dialog;
    private TextView stateDesc;
    private TextView codeButton;
    /**
     * Seconds left before another code may be requested; each tick decrements it.
     */
    private int countdown = 0;
    private CountdownHandler handler;

    /**
     * Created lazily on the first send or verify and reused afterwards.
     */
    private FindPwdModel verifyCodeRepository;
    private LoadingDialog loadingDialog;

    public FindLockPwdDialog(Activity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    private class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    // Each tick shows the current value and then decrements, so a countdown of 3
                    // shows "3 S", "2 S", "1 S" a second apart, and the fourth tick restores the
                    // request label and color.
                    if (countdown > 0) {
                        codeButton.setText(countdown-- + " S");
                        codeButton.setTextColor(Color.parseColor("#999999"));
                        sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    } else {
                        codeButton.setVisibility(View.VISIBLE);
                        codeButton.setTextColor(activity.getResources().getColor(R.color.color_5067FF));
                        codeButton.setText(activity.getString(R.string.get_email_verificode));
                        stateDesc.setVisibility(View.VISIBLE);
                        verifyErrorText.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void show() {
        if (!isActivityAlive()) {
            return;
        }
        // Views and the cancel listener are set up only on the first show; later calls reuse the
        // same dialog and fields.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activity, R.style.Theme_Custome_Dialog).create();
            View view = View.inflate(activity, R.layout.dialog_find_lock_pwd, null);
            stateDesc = view.findViewById(R.id.tv_state_desc);
            codeButton = view.findViewById(R.id.tv_getverificode);
            verifyErrorText = view.findViewById(R.id.tv_verificode_error);
            TextView cancelButton = view.findViewById(R.id.tv_cancel);
            resetButton = view.findViewById(R.id.tv_reset);
            pwdEdit = view.findViewById(R.id.et_pwd);
            pwdEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)});

            dialog.setView(view);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            cancelButton.setOnClickListener(v -> {
                dismissDialog();
            });
        }

        // 重新获取验证码
        codeButton.setOnClickListener(v -> {
            // During the countdown the label reads like "12 S", so this text match ignores taps
            // until the tick loop restores the request label.
            if (activity.getString(R.string.get_email_verificode).equals(codeButton.getText().toString().trim())) {
                sendVerifyCode();
            }
        });

        // 重置密码
        resetButton.setOnClickListener(v -> {
            // Checked again on tap because the host activity may have finished since the dialog
            // was shown.
            if (!isActivityAlive()) {
                return;
            }

            String verificode = pwdEdit.getText().toString().trim();
            // The input filters cap the field at four characters and uppercase them; a shorter
            // code shows the inline error without any network call.
            if (TextUtils.isEmpty(verificode)) {
                Toast.makeText(activity, activity.getString(R.string.please_input_code), Toast.LENGTH_SHORT).show();
            } else if (verificode.length() < 4) {
                verifyErrorText.setVisibility(View.VISIBLE);
            } else {
                // Disabled until a callback arrives, so repeated taps cannot start parallel
                // verifications.
                resetButton.setEnabled(false);
                showLoading();
                if (verifyCodeRepository == null) {
                    verifyCodeRepository = new FindPwdModel();
                }
                verifyCodeRepository.verifyEmailCode(verificode, new FindPwdCallback() {
                    @Override
                    public void onFailed(int errCode) {
                        resetButton.setEnabled(true);
                        hideLoading();
                        // Error code 2 shows the inline code error; every other code shows the
                        // network-error toast.
                        if (errCode == 2) {
                            verifyErrorText.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.net_errr_try_again), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(String token) {
                        hideLoading();
                        resetButton.setEnabled(true);
                        Log.d("hj", "AppUnLockActivity.onGetCodeSuccess: ");
                        // 清除密码
                        EncryptFileManager.getInstance().setPwd("");
                        if (isActivityAlive()) {
                            // 进入加密设置页面重新设置密码
                            ActivityUtils.startActivity(EncryptFileSettingActivity.class);

                            dismissDialog();
                            activity.finish();
                        }
                    }
                });
            }
        });

        // Runs on every show and decides between resuming a running countdown and sending a new
        // code.
        updateCountdownState(false);
        if (dialog != null && !dialog.isShowing() && isActivityAlive()) {
            dialog.show();
            Window window = dialog.getWindow();
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard attach to the code field
            // inside the dialog.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 81% of the screen, e.g. 810 px on a screen 1000 px wide.
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.81f);
            window.setAttributes(params);
        }
    }

    private void updateCountdownState(boolean forceSend) {
        if (forceSend) {
            countdown = 60;
            startCountdown();
        } else {
            long lastSendTime = KeyValueCache.getInstance().getLongValue("key_sendcode_time");
            long now = System.currentTimeMillis();
            // Example: last send 45.5 s ago gives interval 45500, under 60000, so countdown =
            // (60000 - 45500) / 1000 = 14 after integer division and the timer resumes; at 60 s or
            // more a new code is sent.
            long interval = now - lastSendTime;
            if (interval < sendInterval) {
                countdown = (int) ((sendInterval - interval) / 1000);
                startCountdown();
            } else {
                pwdEdit.setText("");
                stateDesc.setVisibility(View.VISIBLE);
                stateDesc.setText("");
                codeButton.setVisibility(View.VISIBLE);
                codeButton.setTextColor(activity.getResources().getColor(R.color.color_5067FF));
                verifyErrorText.setVisibility(View.INVISIBLE);
                sendVerifyCode();
            }
        }
    }

    private void sendVerifyCode() {
        // The send time is saved before the request, so reopening the dialog resumes the countdown
        // instead of sending again.
        KeyValueCache.getInstance().setLongValue("key_sendcode_time", System.currentTimeMillis());
        countdown = 60;
        startCountdown();

        // 发送邮件验证码
        codeButton.setEnabled(false);
        if (verifyCodeRepository == null) {
            verifyCodeRepository = new FindPwdModel();
        }
        // The code button stays disabled until either callback re-enables it.
        verifyCodeRepository.sendEmailCode(email, new FindPwdCallback() {
            @Override
            public void onFailed(int errCode) {
                Log.d("hj", "AppUnLockActivity.onGetCodeFail: failState:" + errCode);
                codeButton.setEnabled(true);
                // Error code 1 keeps the countdown running with the already-sent text; any other
                // error stops the ticks and restores the request label at once so the user can
                // retry.
                if (errCode == 1) {
                    stateDesc.setVisibility(View.VISIBLE);
                    stateDesc.setText(activity.getString(R.string.already_send_verificode));
                    codeButton.setVisibility(View.VISIBLE);
                    verifyErrorText.setVisibility(View.INVISIBLE);
                } else {
                    if (handler != null) {
                        handler.removeMessages(MSG_COUNTDOWN);
                    }
                    stateDesc.setVisibility(View.VISIBLE);
                    stateDesc.setText(activity.getString(R.string.get_verificode_fail));
                    codeButton.setVisibility(View.VISIBLE);
                    codeButton.setText(activity.getString(R.string.get_email_verificode));
                    codeButton.setTextColor(activity.getResources().getColor(R.color.color_5067FF));
                    verifyErrorText.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSuccess(String token) {
                Log.d("hj", "AppUnLockActivity.onGetCodeSuccess: ");
                // The returned token is kept in KeyValueCache under "key_verifi_token".
                KeyValueCache.getInstance().setStringValue("key_verifi_token", token);
                codeButton.setEnabled(true);
            }
        });
    }

    private void startCountdown() {
        if (handler == null) {
            handler = new CountdownHandler();
        }
        // Removing queued ticks first keeps a restart from running two tick chains, which would
        // count down twice per second.
        handler.removeMessages(MSG_COUNTDOWN);

        pwdEdit.setText("");
        stateDesc.setVisibility(View.VISIBLE);
        stateDesc.setText(activity.getString(R.string.already_send_verificode));
        codeButton.setVisibility(View.VISIBLE);
        codeButton.setTextColor(activity.getResources().getColor(R.color.color_5067FF));
        verifyErrorText.setVisibility(View.INVISIBLE);
        handler.sendEmptyMessage(MSG_COUNTDOWN);
    }

    private void dismissDialog() {
        if (pwdEdit != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0); //强制隐藏键盘
        }

        // Dismissal is skipped once the activity is finishing or destroyed.
        if (dialog != null && isActivityAlive() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private boolean isActivityAlive() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void showLoading() {
        if (isActivityAlive()) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(activity);
            }
            loadingDialog.create();
            if (isActivityAlive() && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            LoadingDialog loadingPop = loadingDialog;
            // Only the first back press (repeat count 0) dismisses the loading dialog, and it
            // returns false so the event passes on; every other key is consumed while loading.
            loadingDialog.setOnKeyListener((dialog, keyCode, event) -> {
                boolean handled = true;
                // back press dismisses the loading dialog and is passed on
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (isActivityAlive() && loadingPop.isShowing()) {
                        loadingPop.dismiss();
                    }
                    handled = false;
                }
                return handled;
            });
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && isActivityAlive() && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void release() {
        if (dialog != null) {
            dismissDialog();
        }
        if (handler != null) {
            // A null token removes every pending message and callback, so no countdown tick
            // touches the views after release.
            handler.removeCallbacksAndMessages(null);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
