/*
 * Runs a PIN lock screen for encrypted files, fed by a custom on-screen keyboard. Each completed
 * entry is checked by EncryptFileManager. A correct entry flips the lock icon and moves on. Wrong
 * entries are counted, and the fifth starts a 30-second lockout. The lockout start time is saved
 * in KeyValueCache so that reopening the screen resumes it. CountdownHandler drives the countdown
 * ticks and the delayed input clearing, and both run on the main thread.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.KeyValueCache;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptFileManager;
import com.ralrilor.app.filemanager.ui.encrypt.FindLockPwdDialog;
import com.ralrilor.app.filemanager.view.CustomerKeyboardView;
import com.ralrilor.app.filemanager.view.PasswordEditText;

@LayoutId(value = R.layout.activity_inputencryptfilepwd)
public class InputEncryptPwdActivity extends ComnActivity {
    /**
     * Uses input type 0 and the custom keyboard, so no system input method appears for this field.
     */
    private PasswordEditText inputPwd;
    private CustomerKeyboardView keyboardView;
    private TextView sizeSummary;
    private TextView errorInfo;
    private TextView forgotPwd;
    private ImageView topIcon;
    private TextView countDown;

    private Animation animShake;
    private CountdownHandler handler;

    /**
     * Counts consecutive wrong entries and goes back to 0 only when a lockout countdown reaches
     * zero.
     */
    private int errorCount = 0;
    private FindLockPwdDialog finderPwdDialog;
    /**
     * Holds the value returned by EncryptFileManager.getEmail(); FindLockPwdDialog receives it,
     * and it controls whether the forgot link is shown.
     */
    private String lockPwd;
    /**
     * Comes from the "justFinish" intent extra and decides where the screen goes after unlock or
     * back.
     */
    private boolean justFinish = false;

    /**
     * Lockout length in milliseconds, which is 30 seconds.
     */
    private final long LOCK_TIME_GAP = 30 * 1000;
    /**
     * Seconds left in the lockout; each countdown tick shows this value and then decrements it.
     */
    private int countDownTime = 0;
    private final int MSG_COUNTDOWN = 100;
    private final int MSG_CLEAR_INPUT = 101;


    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        inputPwd = (PasswordEditText) findViewById(R.id.et_pwd);
        inputPwd.setInputType(0); //auto hide the input methods
        keyboardView = (CustomerKeyboardView) findViewById(R.id.keyboard_view);
        keyboardView.setInputField(inputPwd);
        sizeSummary = (TextView) findViewById(R.id.tv_size_summary);
        errorInfo = (TextView) findViewById(R.id.tv_error_info);
        forgotPwd = (TextView) findViewById(R.id.tv_forgot);
        topIcon = (ImageView) findViewById(R.id.iv_lock_top);
        countDown = (TextView) findViewById(R.id.tv_count_down);
        // Creates the handler, so it must run before any keyboard input can reach onComplete,
        // which posts to the handler.
        restoreLockState();

        titleBar.setLeftClickListener((v -> {
            exitToHome();
        }));

        inputPwd.setTextChangedListener(new PasswordEditText.TextChangedListener() {
            @Override
            public void onIncomplete(CharSequence charSequence) { }

            @Override
            public void onComplete(CharSequence charSequence) {
                boolean result = EncryptFileManager.getInstance().checkPassword(charSequence.toString());
                if (result) {
                    playExitAnimation();
                } else {
                    errorCount++;
                    errorInfo.setVisibility(View.VISIBLE);
                    // Checks for exactly 5, so the lockout starts on the fifth wrong entry;
                    // errorCount is reset to 0 when the countdown ends.
                    if (errorCount == 5) {
                        errorInfo.setText(getString(R.string.try_too_many));
                        countDown.setVisibility(View.VISIBLE);
                        keyboardView.setEnabled(false);
                        startLockout();
                    } else {
                        errorInfo.setText(getString(R.string.input_pwd_error));
                        shakeErrorText();
                    }
                    // Clears the entered digits 300 ms later on every wrong entry, lockout
                    // included, so the error state stays visible briefly.
                    handler.sendEmptyMessageDelayed(MSG_CLEAR_INPUT, 300);
                }
            }
        });
    }

    /**
     * Rotates the lock icon 180 degrees about Y over 300 ms, pivoting 2 dp in from its right edge.
     * When the animation ends, EncryptFileActivity opens unless justFinish is set, and this screen
     * finishes in both cases.
     */
    private void playExitAnimation() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(topIcon, "rotationY", 0.0f, -180.0f);
        topIcon.setPivotX(topIcon.getWidth() - ConvertUtils.dp2px(2));
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!justFinish) {
                    ActivityUtils.startActivity(EncryptFileActivity.class);
                }
                finish();
            }
        });
        animator.start();
    }

    @Override
    public void onBackPressed() {
        exitToHome();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Reads the launch flag, creates the handler and sets up the forgot-password link, which shows
     * only when the stored email is non-empty. It then resumes any unexpired lockout. Example:
     * locked 12,500 ms ago gives (30,000 − 12,500) / 1000 = 17 seconds left. A never-set timestamp
     * makes the gap far larger than 30,000, so no lockout resumes.
     */
    private void restoreLockState() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("justFinish")) {
            justFinish = intent.getBooleanExtra("justFinish", false);
        }
        handler = new CountdownHandler();
        lockPwd = EncryptFileManager.getInstance().getEmail();
        if (!TextUtils.isEmpty(lockPwd)) {
            forgotPwd.setVisibility(View.VISIBLE);
        } else {
            forgotPwd.setVisibility(View.INVISIBLE);
        }
        forgotPwd.setOnClickListener((view-> {
            // Builds the dialog on first tap and reuses it after that; releaseResources releases
            // it.
            if (finderPwdDialog == null) {
                finderPwdDialog = new FindLockPwdDialog(this, lockPwd);
            }
            finderPwdDialog.show();
        }));

        long locktime = KeyValueCache.getInstance().getLongValue("key_pwd_locking_time");
        long gap = System.currentTimeMillis() - locktime;

        if (gap < LOCK_TIME_GAP) {
            countDownTime = (int) ((LOCK_TIME_GAP - gap) / 1000);
            countDown.setVisibility(View.VISIBLE);
            errorInfo.setVisibility(View.VISIBLE);
            errorInfo.setText(getString(R.string.try_too_many));
            // The keyboard is not disabled here directly; each countdown tick disables it.
            handler.sendEmptyMessage(MSG_COUNTDOWN);
        }
    }

    /**
     * shake the error text when input error.
     */
    private void shakeErrorText() {
        if (animShake == null) {
            animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        }
        errorInfo.startAnimation(animShake);
    }

    /**
     * Saves the lockout start time so a relaunch within 30 seconds resumes the countdown, then
     * starts ticking from 30.
     */
    private void startLockout() {
        long lockingTime = System.currentTimeMillis();
        KeyValueCache.getInstance().setLongValue("key_pwd_locking_time", lockingTime);

        countDownTime = 30;
        handler.sendEmptyMessage(MSG_COUNTDOWN);
    }

    /**
     * An inner class bound to the thread that creates it, the main thread here, so it can touch
     * views and the activity's fields directly.
     */
    private class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COUNTDOWN:
                    if (countDownTime > 0) {
                        keyboardView.setEnabled(false);
                        // Shows the current value and then decrements it, so a start of 30
                        // displays "30 S" down to "1 S". The following message finds 0 and
                        // unlocks.
                        countDown.setText((countDownTime--) + " S");
                        sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    } else {
                        errorInfo.setVisibility(View.INVISIBLE);
                        countDown.setVisibility(View.INVISIBLE);
                        keyboardView.setEnabled(true);

                        // Clears any partial entry and resets the error counter so the user gets
                        // five fresh tries.
                        keyboardView.clear();
                        errorCount = 0;
                    }
                    break;
                case MSG_CLEAR_INPUT:
                    keyboardView.clear();
                    break;
            }
        }
    }

    /**
     * With justFinish set, starts HomeActivity without finishing this screen; otherwise it just
     * finishes.
     */
    private void exitToHome() {
        if (justFinish) {
            ActivityUtils.startActivity(HomeActivity.class);
        } else {
            finish();
        }
    }

    private void releaseResources() {
        if (handler != null) {
            // Drops pending countdown and clear messages so none run after the activity is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        if (finderPwdDialog != null) {
            finderPwdDialog.release();
        }
    }
}
