/*
 * Shows a centered dialog of six encryption sources and reports the pick to OnEncryptTypeListener
 * as an int code. Media categories map to 0 to 3 and storage locations to 4 and 5. Choosing
 * removable storage when FileHelper finds none writable shows a toast and leaves the dialog open
 * instead.
 */
package com.ralrilor.app.filemanager.view;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;

public class EncryptFileDialog implements View.OnClickListener {

    private OnEncryptTypeListener listener;
    private ComnDialog dialog;

    public EncryptFileDialog(FragmentActivity context, OnEncryptTypeListener listener) {
        this.listener = listener;
        dialog = new ComnDialog(context, R.layout.dialog_select_encrypt_file, Gravity.CENTER, false);
        View mTvPhoneSpace = dialog.findView(R.id.tv_phone_space);
        View mTvSdSpace = dialog.findView(R.id.tv_sd_space);
        View mTvImage = dialog.findView(R.id.tv_image);
        View mTvMusic = dialog.findView(R.id.tv_music);
        View mTvDoc = dialog.findView(R.id.tv_doc);
        View mTvVideo = dialog.findView(R.id.tv_video);
        mTvPhoneSpace.setOnClickListener(this);
        mTvSdSpace.setOnClickListener(this);
        mTvImage.setOnClickListener(this);
        mTvMusic.setOnClickListener(this);
        mTvDoc.setOnClickListener(this);
        mTvVideo.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Mapping: image 0, music 1, doc 2, video 3, phone space 4, sd space 5. Because image is
        // also 0, a click from an unlisted view reports the same code as image.
        int type = 0;
        switch (v.getId()){
            case R.id.tv_phone_space:
                type = 4;
                break;
            case R.id.tv_sd_space:
                // The early return skips both dismiss and the listener, so the dialog stays up and
                // the user can choose another entry.
                if(!FileHelper.hasWritableRemovableStorage(dialog.getActivity())){
                    ToastUtils.showShort(R.string.no_sd_card);
                    return;
                }
                type = 5;
                break;
            case R.id.tv_music:
                type = 1;
                break;
            case R.id.tv_image:
                type = 0;
                break;
            case R.id.tv_video:
                type = 3;
                break;
            case R.id.tv_doc:
                type = 2;
                break;
        }
        // Reached for every accepted choice. With a null listener the dialog just closes.
        dialog.dismiss();
        if (listener != null) {
            listener.onEncryptTypeSelected(type);
        }
    }

    public interface OnEncryptTypeListener {
        void onEncryptTypeSelected(int encryptType);
    }
}
