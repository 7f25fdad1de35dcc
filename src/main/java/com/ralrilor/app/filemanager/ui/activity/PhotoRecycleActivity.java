/*
 * Lists deleted photos in a single PhotoRecycleFragment. The user can select items and either
 * restore them, by writing isDelete back as "0", or remove them for good through
 * BottomAction.DeleteTask. On creation, items whose days-left count has reached zero are purged.
 * onSelectionChanged switches the title bar between an arrow-with-title state and a
 * cancel-with-recover state. Both the back key and the left button clear a selection first and
 * finish only when nothing is selected. The current fragment is found through the adapter's
 * RecyclerView tag, so fragment updates are skipped while no adapter or view is attached.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.fragment.PhotoRecycleFragment;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(R.layout.activity_photo_recycle)
public class PhotoRecycleActivity extends SelectActivity implements BottomAction.SelectionListener, BottomActionView.ActionListener {

    private Context context;
    private ContentResolver contentResolver;
    private TextView tvHint;
    private ArrayList<DocumentInfo> items = new ArrayList<>();
    private PhotoProvider photoProvider = new PhotoProvider();
    public TextView tvSave;
    /**
     * allowCoreThreadTimeOut in onCreate lets even the core threads end after 2 idle seconds. Only
     * the expiry purge submits work to this pool.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS, new LinkedBlockingDeque<>());

    /**
     * The select-all box is ticked only when every adapter item is selected and there is at least
     * one. For example, 3 of 3 ticks it, while 2 of 3 or 0 of 0 unticks it.
     */
    private void updateCheckState(int selectedSize) {
        if (getAdapter() == null) {
            return;
        }
        if (selectedSize == getAdapter().getItems().size() && selectedSize != 0) {
            if (currentFragment() != null) {
                currentFragment().selectCheckBox.setChecked(true);
            }
        } else {
            if (currentFragment() != null) {
                currentFragment().selectCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Runs on the main thread from onCreate. A record expires when
     * DateFormatter.daysLeft(dateDelete) is zero or less, e.g. 0 or -2. Expired records go to the
     * provider's deleteImages and are then handed to a DeleteTask on the activity's pool. When
     * nothing has expired, nothing is done.
     */
    private void deleteExpiredPhotos() {
        List deletedImages = photoProvider.loadDeletedImages(this);
        List<DocumentInfo> needDeletedItems = new ArrayList<>();
        for (int i = 0; i < deletedImages.size(); i++) {
            DocumentInfo info=(DocumentInfo)deletedImages.get(i);
            if (DateFormatter.daysLeft(info.dateDelete) <= 0) {
                needDeletedItems.add((DocumentInfo) deletedImages.get(i));
            }
        }
        if (needDeletedItems.size() > 0) {
            photoProvider.deleteImages(context, needDeletedItems);
            new BottomAction.DeleteTask(PhotoRecycleActivity.this, needDeletedItems).executeOnExecutor(executor);
        }
    }

    /**
     * Returns false when there is nothing to clear, meaning no adapter or an empty selection, and
     * both callers then finish. Otherwise it unticks select-all, returns to MANAGE mode, empties
     * the selection and redraws the list.
     */
    private boolean clearSelection() {
        if (getAdapter() == null || getBottomAction().getSelects().size() <= 0) {
            return false;
        }
        if (currentFragment() != null) {
            currentFragment().selectCheckBox.setChecked(false);
        }
        setMode(SelectActivity.MANAGE);
        getBottomAction().clearSelection();
        getAdapter().notifyDataSetChanged();
        titleBar.setLeftText(getTitleText());
        return true;
    }

    /**
     * The fragment is read from the RecyclerView's tag. The result is null when there is no
     * adapter or no RecyclerView.
     */
    private PhotoRecycleFragment currentFragment() {
        if (getAdapter() == null || getAdapter().getRecyclerView() == null) return null;
        return (PhotoRecycleFragment) getAdapter().getRecyclerView().getTag();
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
        tvHint=findViewById(R.id.text_hint);
        tvSave = findViewById(R.id.tv_save);
        ViewStub viewStub = findViewById(R.id.vs_other);
        viewStub.inflate();
        // The fragment is added only while the activity is not finishing, and the ViewStub above
        // is inflated first.
        if (!isFinishing())
            showFragment(PhotoRecycleFragment.newInstance());

        // Recover: for each selected item, isDelete is set to "0" and the record is updated with
        // its rootId as the _id, one update per item on the main thread. The title bar is then
        // reset and the fragment reloads its list.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_SETTLE_RECOVER);
                List<DocumentInfo> selects = getSelectedItems();
                for (int i = 0; i < selects.size(); i++) {
                    DocumentInfo info = selects.get(i);
                    info.isDelete = "0";
                    contentResolver.update(PhotoProvider.imageUri, PhotoProvider.toContentValues(info), "_id=?", new String[]{info.rootId});
                }
                getBottomAction().clearSelection();
                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
                titleBar.setLeftText(getTitleText());
                titleBar.setRightVisiable(false);
                if (currentFragment() != null) {
                    currentFragment().loadPhotos();
                }

            }
        });
        // Same behaviour as the back key: clear the selection if there is one, otherwise close the
        // screen.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clearSelection())
                    finish();
            }
        });
        // Deletes the selection permanently. It uses AsyncTask's default executor, not the
        // activity pool, and does nothing when no item is selected.
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectedItems().size() != 0) {
                    new BottomAction.DeleteTask(PhotoRecycleActivity.this, getSelectedItems()).execute();
                }
            }
        });
        tvSave.setEnabled(true);
        // The left text ends up empty, and both right buttons stay hidden until a selection
        // appears.
        titleBar.setLeftText(getTitleText());
        titleBar.setLeftText("");
        titleBar.setRightSubVisiable(false);
        titleBar.setRightVisiable(false);

    }

    /**
     * Replaces the content of fl_container and pushes the change onto the back stack. Slide
     * animations apply only when the back stack already has an entry, so the first fragment
     * appears without one. commitAllowingStateLoss can commit after state has been saved, and any
     * exception it throws is discarded.
     */
    public void showFragment(PhotoRecycleFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0) {
            transaction.setCustomAnimations(R.anim.anim_enter_right_to_left,
                    R.anim.anim_exit_right_to_left, R.anim.anim_enter_left_to_right,
                    R.anim.anim_exit_left_to_right);
        }
        transaction.replace(R.id.fl_container, fragment).addToBackStack(null);
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {

        }
    }


    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> items, long extraSize) {
        super.showDeleteResult(items, extraSize);
        getBottomAction().clearSelection();
        tvSave.setVisibility(View.GONE);
        titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
        titleBar.setLeftText(getTitleText());
        titleBar.setRightVisiable(false);
        ToastUtils.showShort(R.string.delete_success);
        if (getAdapter() != null) {
            if (currentFragment() != null) {
                currentFragment().loadPhotos();
            }
        }
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> selectedResult) {
        if (selectedResult.size() > 0) {
            tvSave.setVisibility(View.VISIBLE);
            tvSave.setEnabled(true);
            tvSave.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_blue));
            titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
            titleBar.setRightVisiable(true);
            titleBar.setRightText(getString(R.string.recover));
        } else {//取消选中
            tvSave.setVisibility(View.GONE);
            titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
            titleBar.setRightVisiable(false);
            titleBar.setLeftText(getString(R.string.deleted));
        }
        updateCheckState(selectedResult.size());
    }

    @Override
    protected void setRightVisible(boolean visible) {
        // Showing the right button hides the hint, but hiding the button does not bring the hint
        // back.
        super.setRightVisible(visible);
        if(visible)
            tvHint.setVisibility(View.GONE);

    }

    @Override
    public boolean onAction(View view, int item, List<DocumentInfo> selects) {
        return false;
    }

    /**
     * MANAGE clears the selection and resets the title bar. SELECT_ALL selects every item and
     * shows the recover button. Any other mode only redraws the adapter.
     */
    @Override
    public void refreshActions() {
        if (getMode() == SelectActivity.MANAGE) {
            getBottomAction().clearSelection();
            if (titleBar != null) {
                titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
                titleBar.setLeftText("");
                titleBar.setRightSubVisiable(false);
                titleBar.setRightVisiable(false);
            }
        } else if (getMode() == SelectActivity.SELECT_ALL) {
            selectAllItems();
            if (titleBar != null) {
                titleBar.setLeftText("");
                titleBar.setRightSubVisiable(false);
                titleBar.setRightVisiable(true);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create((SelectActivity) this);
        // Action ids 6, 1 and 3 are registered, but the action view is hidden. Selection changes
        // still reach onSelectionChanged through the selection listener.
        action.setActions(new int[]{6, 1, 3});
        action.setActionListener(this);
        action.setSelectionListener(this);
        action.getActionView().setHidden(true);
        return action.show();
    }

    @Override
    public String getTitleText() {
        return getString(R.string.deleted);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be set before deleteExpiredPhotos, which passes it to the provider.
        context = this;
        contentResolver = getContentResolver();
        executor.allowCoreThreadTimeOut(true);
        deleteExpiredPhotos();
    }

    /**
     * The back key is always consumed: it either clears a selection or finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!clearSelection()) {
                finish();
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
}
