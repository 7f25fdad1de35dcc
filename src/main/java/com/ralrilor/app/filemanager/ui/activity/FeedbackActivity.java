/*
 * Collects an optional contact string and a required feedback text, then sends both through
 * NetCenter.feedback. The send button is enabled only while the trimmed feedback text is
 * non-empty. While a request is pending, the button is disabled and a loading indicator is shown.
 * On success both fields are cleared, a success toast appears and the screen closes. On error a
 * failure toast appears and the typed text stays for another try.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.net.BaseCallBack;
import com.ralrilor.app.filemanager.net.NetCenter;

import retrofit2.Call;
import retrofit2.Response;

@LayoutId(R.layout.activity_feedback)
public class FeedbackActivity extends ComnActivity implements View.OnClickListener {

    private TextView sendView;
    private EditText contactInfo;
    private EditText feedbackInfo;

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        feedbackInfo = (EditText) findViewById(R.id.et_feedback_info);
        feedbackInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty, so typing only spaces keeps send
                // disabled. sendView is assigned later in this method, but it is only read here
                // once text changes, which happens after setup has finished.
                sendView.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        contactInfo = (EditText) findViewById(R.id.et_contact_info);
        sendView = (TextView) findViewById(R.id.tv_send);
        sendView.setOnClickListener(this);
    }

    /**
     * Paired with enableSend, which both callbacks call, so a second tap cannot start a duplicate
     * request while one is pending.
     */
    private void disableSend() {
        sendView.setEnabled(false);
        showLoading();
    }

    private void enableSend() {
        sendView.setEnabled(true);
        hideLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                String contact = contactInfo.getText().toString().trim();
                String advise = feedbackInfo.getText().toString().trim();
                // An empty contact is still sent; only empty feedback skips the request entirely.
                if (!TextUtils.isEmpty(advise)) {
                    disableSend();
                    NetCenter.feedback(contact, advise, new BaseCallBack() {

                        @Override
                        public void onSuccess(Call call, Response response, Object result) {
                            contactInfo.setText("");
                            feedbackInfo.setText("");
                            ToastUtils.showShort(R.string.submit_success);
                            enableSend();
                            finish();
                        }

                        @Override
                        public void onError(Call call, Response response, String error) {
                            ToastUtils.showShort(R.string.submit_failed);
                            enableSend();
                        }
                    });
                }
                break;
        }
    }
}
