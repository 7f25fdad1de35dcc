/*
 * Shows five tool entries and routes each tap to HomeActivity by posting on EventBus a CacheKey
 * with HomeActivity.fileManageEvent and the tapped view's id. The receiver of that event decides
 * what each tool opens.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.view.View;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.ui.activity.HomeActivity;

import org.greenrobot.eventbus.EventBus;

@LayoutId(value = R.layout.fragment_file_tools)
public class FileToolsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected void initViews() {
        super.initViews();
        findView(R.id.ll_photo_settle).setOnClickListener(this);
        findView(R.id.ll_file_encrypt).setOnClickListener(this);
        findView(R.id.ll_file_uncompress).setOnClickListener(this);
        findView(R.id.ll_cloud_storage).setOnClickListener(this);
        findView(R.id.ll_remote_manage).setOnClickListener(this);
    }

    /**
     * The view id is the only payload, so receivers must compare it against these five R.id
     * values.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        EventBus.getDefault().post(new CacheKey(HomeActivity.fileManageEvent, id));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
