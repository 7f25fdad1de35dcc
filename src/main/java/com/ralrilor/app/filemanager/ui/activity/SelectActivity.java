/*
 * Tracks a selection mode (NORMAL, MANAGE, SELECT_ALL) for a file list screen and makes the title
 * bars, item clicks and a bottom action bar follow it. bindAdapter wraps the adapter's click
 * listener: in NORMAL mode clicks reach the original listener, in other modes they toggle the
 * row's check box and the bottom action's selection, and a long press in NORMAL mode enters
 * MANAGE. setMode changes the mode and calls refreshActions, which restyles both title bars and
 * redraws the list. A data observer hides the right title button while the list is empty. Back
 * presses leave a selection mode before navigating back, and both back and touches are blocked
 * while the bottom action reports a running task.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.graphics.drawable.Drawable;
import android.support.annotation.IntDef;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.Throttle;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectActivity extends ComnActivity {
    /**
     * Replaced by a new dialog on every getMoreMenu call.
     */
    private PropertyDialog propertyDialog;

    public static final int NORMAL = 0;
    public static final int MANAGE = 1;
    public static final int SELECT_ALL = 2;
    protected ComnAdapter adapter;
    private BottomAction bottomAction;
    /**
     * Starts in NORMAL; setMode and applyMode change it only when the new value differs.
     */
    @Mode
    private int mode = NORMAL;
    private FileActionPopup.ActionListener sortListener;
    private PermissionDialog dialog;
    /**
     * Only full changes, moves and removals re-check emptiness; insertions and range changes leave
     * the right title button as it is.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() {
            super.onChanged();
            setRightVisible(adapter.getItems().size() == 0);
        }
        @Override public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
        }
        @Override public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
        }
        @Override public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
        }
        @Override public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            setRightVisible(adapter.getItems().size() == 0);
        }
        @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            setRightVisible(adapter.getItems().size() == 0);
        }
    };
    /**
     * Removes every existing decoration, walking from the last index down so the remaining indices
     * stay valid, then adds one vertical divider drawn with the given drawable.
     */
    private void applyDivider(RecyclerView recyclerView, int dividId) {
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
            recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(i));
        }
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(dividId));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }
    /**
     * Returns the item at pos, or null when pos is at or past the item count, so callers must
     * handle null.
     */
    public DocumentInfo get(View itemView, RecyclerView.ViewHolder holder, int pos) {
        if (pos >= getAdapter().getItems().size()) {
            return null;
        } else {
            return (DocumentInfo) getAdapter().getItems().get(pos);
        }
    }

    /**
     * Both the older titleBar and the newer newTitleBar may be present; each one is wired only
     * when it is non-null.
     */
    @Override protected void initTitleBars() {
        super.initTitleBars();
        if (titleBar != null) {
            titleBar.setLeftText(getTitleText());
            titleBar.setLeftClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    handleBack();
                }
            });
            titleBar.setRightText(R.string.select);
            titleBar.setRightClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onSelectAction();
                }
            });
        }
        if (newTitleBar != null) {
            newTitleBar.setLeftText(getTitleText());
            newTitleBar.setLeftClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    handleBack();
                }
            });
            newTitleBar.setRightClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onSelectAction();
                }
            });
            newTitleBar.setCheckBoxClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SWITCH_LAYOUT);
                    if (getAdapter() != null) {
                        RecyclerView v2 = getAdapter().getRecyclerView();
                        if (v2 != null) {
                            // The cast also holds for a grid, because GridLayoutManager extends
                            // LinearLayoutManager.
                            LinearLayoutManager layoutManager = (LinearLayoutManager) v2.getLayoutManager();
                            // The position is read before the layout switch so that the list can
                            // be scrolled back to the same item afterwards.
                            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                            toggleLayout(v2, true);
                            getAdapter().notifyDataSetChanged();
                            v2.scrollToPosition(pos);
                        }
                    }
                }
            });
            newTitleBar.setMoreClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (getAdapter() != null) {
                        // The second argument is true when the list has no items.
                        getBottomAction().showMenu(v, !FileHelper.isNotEmpty(getAdapter().getItems()));
                    }
                }
            });
            newTitleBar.setSortClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (getAdapter() != null) {
                        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_SORT);
                        // Action 12 is first offered to the bottom action's listener; the sort
                        // popup is shown only when that listener returns false.
                        if (!getBottomAction().getActionListener().onAction(v, 12, getAdapter().getItems())) {
                            FileActionPopup popup = new FileActionPopup(SelectActivity.this, "FLAG_SORT");
                            popup.show();
                        }
                    }
                }
            });
        }
    }

    @IntDef({NORMAL, MANAGE, SELECT_ALL})
    public @interface Mode {
    }

    /**
     * Unlike setMode, this restyles only newTitleBar and does not call refreshActions. When
     * refresh is true, the adapter is notified even if the mode did not change. Example:
     * applyMode(MANAGE, false) from NORMAL puts the selected count, such as "0", in the left text
     * and hides the layout and more views.
     */
    public void applyMode(@Mode int mode, boolean refresh) {
        if (this.mode != mode) {
            this.mode = mode;
            if (mode == NORMAL) {
                getBottomAction().clearSelection();
                if (newTitleBar != null) {
                    newTitleBar.
                            setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).
                            setLeftText(newTitleBar.getTitle()).
                            showMoreView().setTvLayoutVisiable(true);
                    newTitleBar.setRightVisiable(false);
                }
            } else if (mode == MANAGE) {
                if (newTitleBar != null) {
                    newTitleBar.setRightText(R.string.select_all).
                            setLeftText(String.format(getString(R.string.selected_num), "" + getSelectedItems().size())).
                            setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).
                            setTitle(newTitleBar.getTitle());
                    newTitleBar.setTvLayoutVisiable(false);
                    newTitleBar.setTvMoreVisiable(false);
                }
            } else if (mode == SELECT_ALL) {
                // The selection is filled before the title bar changes, so SELECT_ALL always
                // starts with every item selected.
                selectAllItems();
                if (newTitleBar != null) {
                    newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                    newTitleBar.setTvLayoutVisiable(false);
                    newTitleBar.setTvMoreVisiable(false);
                    newTitleBar.setRightText(R.string.cancle_select_all);
                }
            }
        }
        if (refresh) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The selection is cleared first, so selecting all leaves a single entry per item however
     * often this runs.
     */
    protected void selectAllItems() {
        if (adapter != null) {
            getBottomAction().getSelects().clear();
            getBottomAction().selectAll(adapter.getItems());
        }
    }

    // Switches between list and grid when save is set, then syncs the title bar check box
    public void toggleLayout(RecyclerView recyclerView, boolean save) {
        // With save false, the layout is left as it is and only the check box is synced. Layout
        // mode 0 is the list and 1 is the grid.
        if (save) {
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                applyDivider(recyclerView, R.drawable.shape_devider_file_list);
                getAdapter().setLayoutMode(0);
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(this, getAdapter().getSpanCount()));
                applyDivider(recyclerView, R.drawable.shape_devider_grid_file_list);
                getAdapter().setLayoutMode(1);
            }
        }
        newTitleBar.setCbChecked(recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    /**
     * Refreshes the adapter's entry for info; subclasses may override this with a full reload.
     */
    public void removeItem(DocumentInfo info) {
        if (getAdapter() != null) {
            getAdapter().refreshItem(info);
        }
    }

    /**
     * Performs the same refresh as removeItem.
     */
    public void removeItemWithPaths(DocumentInfo info, String from, String to) {
        if (getAdapter() != null) {
            getAdapter().refreshItem(info);
        }
    }

    /**
     * Every adapter set this way starts in NORMAL mode.
     */
    public void setAdapter(ComnAdapter adapter) {
        bindAdapter(adapter, NORMAL);
    }

    /**
     * setMode runs first, so a mode change still redraws the old adapter. The observer is moved
     * from the old adapter to the new one. RecyclerView throws IllegalStateException when an
     * observer is registered twice or is unregistered while not registered, and those exceptions
     * are swallowed here.
     */
    public void bindAdapter(ComnAdapter newAdapter, @Mode int mode) {
        setMode(mode);
        if (adapter != null) {
            try {
                adapter.unregisterAdapterDataObserver(dataObserver);
            } catch (Exception ignored) {

            }
        }
        adapter = newAdapter;
        try {
            adapter.registerAdapterDataObserver(dataObserver);
        } catch (Exception ignored) {

        }
        // The original listener is captured before it is replaced, so the wrapper can delegate to
        // it.
        final OnItemClickListener listener = adapter.getListener();
        adapter.setListener(new OnItemClickListener() {
            // Each wrapper has its own 800 ms throttle, which limits NORMAL-mode clicks only.
            private Throttle throttle = new Throttle(800L);
            @Override public void onItemClick(View itemView, RecyclerView.ViewHolder holder, int pos) {
                if (getMode() == NORMAL) {
                    if (listener != null) {
                        if (throttle.tryPass()) {
                            listener.onItemClick(itemView, holder, pos);
                        }
                    }
                } else {
                    // In selection modes a click toggles the item's check box
                    DocumentInfo info = get(itemView, holder, pos);
                    if (info != null) {
                        // If the holder has no cb_select view, the click changes nothing.
                        CheckBox cb = (CheckBox) ((ComnHolder) holder).findView(R.id.cb_select);
                        if (cb != null) {
                            if (cb.isChecked()) {
                                cb.setChecked(false);
                                getBottomAction().deselect(info);
                            } else {
                                cb.setChecked(true);
                                getBottomAction().select(info);
                            }
                        }
                    }
                }
            }

            // The original listener runs first, and its result is returned. In NORMAL mode the
            // switch to MANAGE happens before onItemClick is called again, so that call takes the
            // selection branch and the long-pressed item becomes the first selected.
            @Override public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder holder, int pos) {
                boolean handled = false;
                if (listener != null) {
                    handled = listener.onItemLongClick(itemView, holder, pos);
                }
                if (getMode() == NORMAL) {
                    setMode(MANAGE);
                    onItemClick(itemView, holder, pos);
                }
                return handled;
            }
        });
    }

    /**
     * Unlike bindAdapter, this moves only the observer and leaves the mode and the click listener
     * untouched.
     */
    public void attachAdapter(ComnAdapter adapter, boolean handleMode) {
        if (this.adapter != null) {
            try {
                this.adapter.unregisterAdapterDataObserver(dataObserver);
            } catch (Exception ignored) {

            }
        }
        this.adapter = adapter;
        try {
            this.adapter.registerAdapterDataObserver(dataObserver);
        } catch (Exception ignored) {

        }
    }

    public void setSortListener(FileActionPopup.ActionListener sortListener) {
        this.sortListener = sortListener;
    }
    /**
     * Example: three successes remove those three items and show the success toast. An empty
     * success list shows the failure toast and removes nothing.
     */
    public void showDeleteResult(ArrayList<DocumentInfo> success, long failedCount) {
        if (getAdapter() != null) {
            if (success.size() > 0) {
                getAdapter().removeItems(success);
                ToastUtils.showShort(R.string.delete_success);
            } else {
                ToastUtils.showShort(R.string.file_delete_failed);
            }
        }
    }

    /**
     * An empty list hides the right button; this applies to titleBar only.
     */
    protected void setRightVisible(boolean empty) {
        if (titleBar != null) {
            titleBar.setRightVisiable(!empty);
        }
    }

    /**
     * Styles titleBar and then newTitleBar for the current mode, and ends by redrawing the whole
     * list. In SELECT_ALL, selectAllItems runs in both blocks, but because it clears first, each
     * item is still selected once.
     */
    protected void refreshActions() {
        if (mode == NORMAL) {
            getBottomAction().clearSelection();
            if (titleBar != null) {
                titleBar.
                        setRightText(R.string.select).
                        setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).
                        setLeftText(titleBar.getTitle()).
                        setLeftTextSize(16).
                        setTitle("");
            }
        } else if (mode == MANAGE) {
            if (titleBar != null) {
                // In MANAGE, the old left text becomes the title and the left side shows cancel
                // with no icon.
                titleBar.
                        setRightText(R.string.select_all).
                        setLeftIcon((Drawable) null).
                        setTitle(titleBar.getLeftText()).
                        setLeftTextSize(14).
                        setLeftText(R.string.cancel);
            }
        } else if (mode == SELECT_ALL) {
            selectAllItems();
        }
        if (mode == NORMAL) {
            getBottomAction().clearSelection();
            if (newTitleBar != null) {
                newTitleBar.
                        setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).
                        setLeftText(newTitleBar.getTitle()).
                        showMoreView().setTvLayoutVisiable(true);
                newTitleBar.setRightVisiable(false);
            }
        } else if (mode == MANAGE) {
            if (newTitleBar != null) {
                // Example: with two selected items, the left text is selected_num formatted with
                // "2".
                newTitleBar.setRightText(R.string.select_all).
                        setLeftText(String.format(getString(R.string.selected_num), "" + getSelectedItems().size())).
                        setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel)).
                        setTitle(newTitleBar.getTitle());
                newTitleBar.setTvLayoutVisiable(false);
                newTitleBar.setTvMoreVisiable(false);
            }
        } else if (mode == SELECT_ALL) {
            selectAllItems();
            if (newTitleBar != null) {
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                newTitleBar.setTvLayoutVisiable(false);
                newTitleBar.setTvMoreVisiable(false);
                newTitleBar.setRightText(R.string.cancle_select_all);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * refreshActions runs only on a real change, so setting the current mode again does nothing.
     */
    public void setMode(@Mode int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            refreshActions();
        }
    }

    abstract protected BottomAction createBottomAction();
    abstract protected String getTitleText();

    /**
     * Replaces the adapter reference without moving the observer or wrapping the click listener.
     */
    public void assignAdapter(ComnAdapter adapter) {
        this.adapter = adapter;
    }

    // Cycles NORMAL -> MANAGE -> SELECT_ALL, and back to MANAGE with an empty selection
    protected void onSelectAction() {
        if (getMode() == NORMAL) {
            setMode(MANAGE);
        } else if (getMode() == MANAGE) {
            setMode(SELECT_ALL);
        } else if (getMode() == SELECT_ALL) {
            // Returning from SELECT_ALL to MANAGE happens only when newTitleBar exists. The bottom
            // buttons are updated with the emptied selection before the mode changes.
            if (newTitleBar != null) {
                getBottomAction().clearSelection();
                getBottomAction().getActionView().updateButtons(getBottomAction().getSelects());
                setMode(MANAGE);
            }
        }
    }

    /**
     * The back key is always consumed and routed through handleBack.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * While a task is running, back only shows a toast. Otherwise a selection mode is left first,
     * and only from NORMAL does the screen navigate back.
     */
    protected void handleBack() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
        } else {
            if (getMode() != NORMAL) {
                setMode(NORMAL);
            } else {
                navigateBack();
            }
        }
    }

    protected void navigateBack() {
        // The last back stack entry is never popped; at that point the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Mode
    public int getMode() {
        return mode;
    }

    /**
     * Selection lives in the bottom action, so this is read from it.
     */
    public List<DocumentInfo> getSelectedItems() {
        return getBottomAction().getSelects();
    }

    // Touches are swallowed while a file task is running
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event without passing it to any view.
        if (getBottomAction().isTaskRunning()) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public PermissionDialog getDialog() {
        if (dialog == null) {
            dialog = new PermissionDialog(this);
        }
        return dialog;
    }

    /**
     * Created on first use by the subclass's createBottomAction, which can therefore run as early
     * as initTitleBars.
     */
    public BottomAction getBottomAction() {
        if (bottomAction == null) {
            bottomAction = createBottomAction();
        }
        return bottomAction;
    }
    public ComnAdapter getAdapter() {
        return adapter;
    }
    public PropertyDialog getMoreMenu() {
        propertyDialog = new PropertyDialog(this);
        return propertyDialog;
    }

    public FileActionPopup.ActionListener getSortListener() {
        return sortListener;
    }
}
