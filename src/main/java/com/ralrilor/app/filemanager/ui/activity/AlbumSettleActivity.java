/*
 * Shows the documents of one album, given by the "album_title" and "album_root" intent extras, in
 * an AlbumSettleFragment and adds a selection mode with a bottom action bar. In initTitleBars the
 * extras are read, the fragment is shown and the title bar is set to its normal state. Selection
 * changes arrive through onSelectionChanged and switch the mode; refreshActions and
 * cancelSelection bring the bar back to normal. After a delete, showDeleteResult removes the
 * deleted items from the adapter and posts a FileDeleteMessage.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.event.FileDeleteMessage;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.fragment.AlbumSettleFragment;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@LayoutId(value = R.layout.activity_document)
public class AlbumSettleActivity extends SelectActivity implements
        BottomAction.SelectionListener,
        BottomActionView.ActionListener {
    private String albumTitle;

    private DocumentInfo albumRoot;
    private TextView emptyView;


    @Override
    protected void initTitleBars() {
        // The extras are read before super.initTitleBars(), so albumTitle and albumRoot are
        // already set when the superclass setup and the fragment below use them.
        albumTitle = getIntent().getStringExtra("album_title");
        albumRoot = getIntent().getParcelableExtra("album_root");
        super.initTitleBars();
        emptyView = (TextView) findViewById(R.id.tv_empty);
        ViewStub stub_other = (ViewStub) findViewById(R.id.vs_other);
        stub_other.inflate();
        // No fragment transaction is started once the activity is finishing.
        if (!this.isFinishing()) {
            showFragment(AlbumSettleFragment.newInstance(albumRoot));
        }

        newTitleBar.setTvMoreVisiable(false);
        newTitleBar.setTvLayoutVisiable(false);
        newTitleBar.setRightText(getString(R.string.select));
        newTitleBar.setRightVisiable(true);
        newTitleBar.setLeftText(albumTitle);
        // Back first leaves selection mode; the activity finishes only when cancelSelection did
        // not consume the click.
        newTitleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = cancelSelection();
                if (!result) {
                    finish();
                }
            }
        });
    }


    public void showFragment(AlbumSettleFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The slide animations are set only when the back stack already has entries, so the first
        // fragment appears without animation.
        if (fm.getBackStackEntryCount() > 0) {
            ft.setCustomAnimations(R.anim.anim_enter_right_to_left,
                    R.anim.anim_exit_right_to_left,
                    R.anim.anim_enter_left_to_right,
                    R.anim.anim_exit_left_to_right);
        }

        ft.replace(R.id.fl_container, fragment).addToBackStack(null);

        try {
            // commitAllowingStateLoss lets the replace run after state has been saved, and any
            // exception it throws is ignored.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> result, long mills) {
        super.showDeleteResult(result, mills);
        // Here result holds the items that were deleted: 3 of 10 deleted gives a success toast and
        // a posted event and leaves 7 items in the adapter, while an empty result shows the
        // failure toast.
        if (result.size() > 0) {
            ToastUtils.showShort(R.string.delete_success);
            EventBus.getDefault().post(new FileDeleteMessage());
        } else {
            ToastUtils.showShort(R.string.file_delete_failed);
        }
        if (getAdapter() != null) {
            getAdapter().getItems().removeAll(result);
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> docs) {
        // With 5 items and 5 selected the mode is 2; with 3 selected it is 1; an empty list is
        // always 1. The second argument is true when nothing is selected.
        if (getMode() != SelectActivity.NORMAL) {
            int itemCount = getAdapter().getItems().size();
            // 2: everything selected, 1: only part selected
            applyMode(
                    itemCount != 0 && itemCount == getBottomAction().getSelects().size() ?
                            2 : 1,
                    getBottomAction().getSelects().size() == 0);
        }
    }

    @Override
    protected void setRightVisible(boolean isDisplay) {
        // Passing true closes the activity, but the superclass call below still runs.
        if (isDisplay) {
            finish();
        }
        super.setRightVisible(isDisplay);

    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create(this);
        // ids of the actions offered in the bottom bar
        bottomAction.
                setActions(0, 21, 2, 1, 4, 3, 13);
        bottomAction.setActionListener(this);
        bottomAction.setSelectionListener(this);
        return bottomAction.show();
    }

    @Override
    public boolean onAction(View v, int action, List<DocumentInfo> documentInfoList) {
        // Returns false for every action.
        return false;
    }

    @Override
    protected void refreshActions() {
        // In normal mode the selection is cleared and the title bar gets back the arrow, the album
        // title and the "select" text that initTitleBars set.
        if (getMode() == SelectActivity.NORMAL) {
            getBottomAction().clearSelection();
            getAdapter().notifyDataSetChanged();
            newTitleBar.setLeftIcon(
                    getResources().getDrawable(R.drawable.left_black_arrow));
            newTitleBar.setLeftText(albumTitle);
            newTitleBar.setTvMoreVisiable(false);
            newTitleBar.setTvLayoutVisiable(false);
            newTitleBar.setRightText(getString(R.string.select));
            newTitleBar.setRightVisiable(true);
        } else {
            super.refreshActions();
        }
    }


    @Override
    protected String getTitleText() {
        // A missing "album_title" extra gives an empty title instead of null.
        return albumTitle != null ? albumTitle : "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registration is checked first, so unregister is called only for a registered activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // Leaves selection mode; returns true if the click was consumed.
    private boolean cancelSelection() {
        boolean result = false;
        // While a bottom-bar task is running, the click is consumed with a toast and selection
        // mode is kept.
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        }
        if (getMode() != SelectActivity.NORMAL) {
            setMode(SelectActivity.NORMAL);
            result = true;
        }
        return result;
    }

}
