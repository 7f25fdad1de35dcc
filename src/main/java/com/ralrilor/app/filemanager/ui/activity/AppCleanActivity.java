/*
 * Shows three tabs (image, video, storage file) over one list of documents and lets the user
 * select items and delete them. The list is picked from the application object by the "app_type"
 * extra. initTitleBars reads that extra before building the pager, because the tab fragments are
 * created from `documents`. Each page change clears the selection and rebinds the activity to the
 * visible tab's adapter, so selection, sorting and deletion act on the current tab. Selection
 * changes switch the delete button on or off; confirming the dialog runs BottomAction.DeleteTask,
 * and showDeleteResult removes the deleted items from the current fragment.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.PagerIndicatorFragmentAdapter;
import com.ralrilor.app.filemanager.ui.fragment.AppCleanFragment;
import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;
import com.ralrilor.app.filemanager.ui.fragment.FileCleanFragment;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.ComnPagerIndicator;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PermissionDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@LayoutId(value = R.layout.activity_select_encrypt_type)
public class AppCleanActivity extends SelectActivity implements View.OnClickListener, BottomAction.SelectionListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {

    /**
     * The "tv_save" view, relabelled as delete; onSelectionChanged enables it only while at least
     * one item is selected.
     */
    public TextView saveButton;
    /**
     * 0, 1 and 2 pick the whatsAppFiles, wechatFiles and lineFiles lists; any other value leaves
     * `documents` null.
     */
    public int appType;

    private String appName;
    /**
     * The same list is handed to all three tab fragments; only the type index passed with it
     * differs.
     */
    private List<DocumentInfo> documents;
    private PermissionDialog bottomDialog;

    @Override
    protected void initTitleBars() {
        super.initTitleBars();

        // The extra defaults to 0, so a missing "app_type" opens the whatsAppFiles list.
        appType = getIntent().getIntExtra("app_type", 0);
        if (appType == 0) {
            documents = DApp.getInstance().whatsAppFiles;
        } else if (appType == 1) {
            documents = DApp.getInstance().wechatFiles;
        } else if (appType == 2) {
            documents = DApp.getInstance().lineFiles;
        }

        appName = getIntent().getStringExtra("app_name");
        newTitleBar.setLeftText(appName);
        // The title bar's left button behaves like the back key: it clears an active selection
        // instead of closing.
        newTitleBar.setLeftClickListener(v -> {
            if (!clearSelection()) {
                finish();
            }
        });
        newTitleBar.setSortVisible(true);
        newTitleBar.setTvLayoutVisiable(true);
        newTitleBar.setTvMoreVisiable(false);

        saveButton = findViewById(R.id.tv_save);
        saveButton.setText(getString(R.string.delete));
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);

        // Must run after `documents` and saveButton are set, since getPagerItems reads the list
        // and the page listener changes the button.
        setupPager();
        setSortListener(this);
    }

    private void setupPager() {
        ComnPagerIndicator pagerStrip = findViewById(R.id.pager_indicator);
        final ViewPager pager = findViewById(R.id.vp_pager);
        final PagerIndicatorFragmentAdapter pagerAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), getPagerItems());
        pager.setAdapter(pagerAdapter);
        pagerStrip.setViewPager(pager);
        // With three pages, a limit of 3 keeps every tab's fragment alive when it is off screen.
        pager.setOffscreenPageLimit(3);

        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets the selection made on the previously bound tab before switching the bound
                // adapter.
                if (getAdapter() != null) {
                    if (getCurrentFragment() != null) {
                        getCurrentFragment().checkBox.setChecked(false);
                    }
                    setMode(SelectActivity.MANAGE);
                    getBottomAction().clearSelection();
                    getAdapter().notifyDataSetChanged();
                    newTitleBar.setLeftText(getTitleText());
                }

                // The cast relies on getPagerItems creating only AppCleanFragment pages.
                ComnAdapter<DocumentInfo> adapter = ((AppCleanFragment) pagerAdapter.getFragment(position)).getAdapter();
                if (adapter != null) {
                    bindAdapter(adapter, 1);
                    // An empty tab hides the layout and sort controls, since there is nothing to
                    // arrange.
                    if (adapter.getItems().size() > 0) {
                        newTitleBar.setTvLayoutVisiable(true);
                        newTitleBar.setSortVisible(true);
                    } else {
                        newTitleBar.setTvLayoutVisiable(false);
                        newTitleBar.setSortVisible(false);
                    }
                }

                // The selection was just cleared, so delete is disabled again.
                saveButton.setEnabled(false);
                saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(pageListener);

        // Open the first tab that has items, or the first tab if none has
        pager.post(new Runnable() {
            @Override
            public void run() {
                // Matches the three pages built by getPagerItems. For example, if tab 0 is empty
                // and tab 1 has items, position becomes 1.
                int count = 3;
                int position = 0;
                for (int i = 0; i < count; i++) {
                    ComnAdapter<DocumentInfo> adapter = ((AppCleanFragment) pagerAdapter.getFragment(i)).getAdapter();
                    if (adapter != null && FileHelper.isNotEmpty(adapter.getItems())) {
                        position = i;
                        break;
                    }
                }
                pager.setCurrentItem(position);
                // ViewPager does not report a page selection when the current item stays 0, so the
                // listener is called by hand to bind tab 0's adapter.
                if (position == 0) {
                    pageListener.onPageSelected(position);
                }
            }
        });

    }

    /**
     * Returns true only if a selection existed and was cleared; false tells the back handlers to
     * finish instead.
     */
    private boolean clearSelection() {
        if (getAdapter() != null
                && getBottomAction().getSelects().size() > 0) {
            if (getCurrentFragment() != null) {
                getCurrentFragment().checkBox.setChecked(false);
            }
            setMode(SelectActivity.MANAGE);
            getBottomAction().clearSelection();
            getAdapter().notifyDataSetChanged();
            newTitleBar.setLeftText(getTitleText());
            return true;
        }
        return false;
    }

    /**
     * The fragment is found through the tag on the bound adapter's RecyclerView; it is null before
     * any adapter is bound.
     */
    private AppCleanFragment getCurrentFragment() {
        return getAdapter() != null && getAdapter().getRecyclerView() != null ? (AppCleanFragment) getAdapter().getRecyclerView().getTag() : null;
    }

    @Override
    protected BottomAction createBottomAction() {
        final BottomAction action = BottomAction.create(this);
        action.setActionListener(this);
        action.setSelectionListener(this);
        // The built-in action view is hidden because deletion goes through saveButton.
        action.getActionView().setHidden(true);
        return action.show();
    }

    @Override
    public String getTitleText() {
        return appName;
    }

    @Override
    public boolean onAction(View view, int action, List<DocumentInfo> selection) {
        return false;
    }

    @Override
    public void refreshActions() {
        // Both modes keep the layout and sort controls shown and the "more" control hidden; only
        // SELECT_ALL also selects every item.
        if (getMode() == SelectActivity.MANAGE) {
            if (newTitleBar != null) {
                newTitleBar.setTvLayoutVisiable(true);
                newTitleBar.setSortVisible(true);
                newTitleBar.setTvMoreVisiable(false);
            }
        } else if (getMode() == SelectActivity.SELECT_ALL) {
            selectAllItems();
            if (newTitleBar != null) {
                newTitleBar.setTvLayoutVisiable(true);
                newTitleBar.setSortVisible(true);
                newTitleBar.setTvMoreVisiable(false);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public PermissionDialog getDialog() {
        // Created on first use and reused for later delete confirmations.
        if (bottomDialog == null) {
            bottomDialog = new PermissionDialog(this);
        }
        return bottomDialog;
    }

    @Override
    public void onActionSelected(int action) {
        // Sorting applies only to the adapter of the tab currently bound.
        FileHelper.sortAdapterItems(action, getAdapter());
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> selection) {
        // Enabled gets the blue background; disabled gets the e0 background, matching the state
        // set on page change.
        if (selection.size() > 0) {
            saveButton.setEnabled(true);
            saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_blue));
        } else {
            saveButton.setEnabled(false);
            saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
        }

        if (getCurrentFragment() != null) {
            getCurrentFragment().updateSelection();
        }
    }

    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> deleteFiles, long deleteSize) {
        if (getAdapter() != null) {
            Log.i("deleteSize", "deleteSize:" + deleteSize);
            // Clears the selection on the bound adapter, then updates the title and disables
            // delete.
            getBottomAction().clearSelection();

            newTitleBar.setLeftText(getTitleText());
            saveButton.setEnabled(false);
            saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));

            if (getCurrentFragment() != null) {
                // Drops the deleted entries from the visible tab's list before redrawing it.
                getCurrentFragment().documents.removeAll(deleteFiles);
                getCurrentFragment().refreshList();
            }
        }

        // An empty result list is reported as a failed deletion.
        if (deleteFiles.size() > 0) {
            ToastUtils.showShort(R.string.delete_success);
            // Posts a CacheKey carrying FileCleanFragment.deleteFinishEvent on the default
            // EventBus.
            EventBus.getDefault().post(new CacheKey(FileCleanFragment.deleteFinishEvent));
        } else {
            ToastUtils.showShort(R.string.file_delete_failed);
        }
    }

    public List<Pair<String, ? extends BaseFragment>> getPagerItems() {
        // The list order fixes the tab positions 0, 1 and 2 that setupPager iterates over.
        List<Pair<String, ? extends BaseFragment>> result = new ArrayList<>();
        result.add(new Pair<>(getString(R.string.image), AppCleanFragment.newInstance(0, documents)));
        result.add(new Pair<>(getString(R.string.video), AppCleanFragment.newInstance(1, documents)));
        result.add(new Pair<>(getString(R.string.storage_file), AppCleanFragment.newInstance(2, documents)));

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // The selection is captured when delete is clicked. The dialog shows its count and
                // total size, and confirming deletes that same list.
                final List<DocumentInfo> selected = getBottomAction().getSelects();
                getDialog().showDeleteDialog(selected.size(), FileHelper.getTotalSize(selected), new PermissionDialog.PermissionDialogListener() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        getDialog().dismiss();
                        new BottomAction.DeleteTask(AppCleanActivity.this, selected).execute();
                    }
                });
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as handled; other keys get the default handling. Back clears a
        // selection first and closes the screen only when nothing was selected.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!clearSelection()) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
