/*
 * Shows a bar of file-action buttons for the current selection and reports each tap to an
 * ActionListener as an integer action code together with the selected list. A caller chooses which
 * buttons exist through setActions, whose codes applyActionVisibility maps to views; more than
 * four codes trades the property button for a "more" button that opens a popup of extra items. The
 * selection list is kept here: addSelect, addSelects, removeSelect and clearSelects each change it
 * and then call updateButtons, which sets the bar's visibility, enables buttons by count and
 * folder content, and notifies the CountChangeListener. Every action tap passes through one shared
 * Throttle before reaching the listener.
 */
package com.ralrilor.app.filemanager.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.Throttle;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.util.ArrayList;
import java.util.List;

public class BottomActionView extends LinearLayout implements View.OnClickListener {

    private TextView shareView;
    private TextView deleteView;
    private TextView moveView;
    private TextView propertyView;
    private TextView moreView;
    private TextView cloudShareView;
    private TextView renameView;
    private TextView uncompressView;
    private TextView renamePhotoView;
    private TextView decryptView;
    /**
     * Codes given to setActions; null until then, in which case applyActionVisibility does
     * nothing.
     */
    private int[] actionTypes;
    /**
     * When true, updateButtons sets the bar GONE whatever the selection; setHidden only stores it,
     * so it takes effect at the next update.
     */
    private boolean hidden = false;

    /**
     * Read each time the popup is built, so a change shows at the next tap on more.
     */
    private boolean showEncryptInPop = false;
    /**
     * Live selection; getSelects and onAction hand out this same list object.
     */
    private List<DocumentInfo> selects;
    private ActionListener actionListener;
    /**
     * Replaced by a new PopupWindow on each showMorePopup; onClick uses the latest one to toggle
     * and dismiss.
     */
    private PopupWindow morePopup;
    private CountChangeListener countChangeListener;
    private Context context;
    /**
     * Shared by every action button, so whatever tryPass decides applies across buttons, not per
     * button.
     */
    private Throttle clickThrottle;
    private int[] popupLocation;

    public BottomActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public BottomActionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Attaches wrap_bottom_action_view to the activity's android.R.id.content frame and looks the
     * bar up by bav_action, so that layout must contain a view of this type with that id.
     */
    public static BottomActionView inflateInto(Activity root) {
        View.inflate(root, R.layout.wrap_bottom_action_view, (ViewGroup)root.findViewById(android.R.id.content));
        return root.findViewById(R.id.bav_action);
    }

    /**
     * Unlike the plain setEnabled calls in updateButtons, this also drops focusability and dims to
     * half opacity; it is used only for popup items.
     */
    private void setViewsEnabled(boolean enabled, View... views) {
        for (View v : views) {
            v.setEnabled(enabled);
            v.setFocusable(enabled);
            v.setAlpha(enabled ? 1 : 0.5f);
        }
    }

    /**
     * Called from both constructors; creates the throttle and the selection list so updateButtons
     * and onClick can rely on them.
     */
    private void initViews() {
        clickThrottle = new Throttle(800);
        selects = new ArrayList<>();
        // Inflates the button row into this LinearLayout; every findViewById below expects its id
        // in wrap_action_view.
        inflate(getContext(), R.layout.wrap_action_view, this);
        renameView = findViewById(R.id.tv_rename);
        uncompressView = findViewById(R.id.tv_uncompress);
        shareView = findViewById(R.id.tv_share);
        cloudShareView = findViewById(R.id.tv_cloud_share);
        deleteView = findViewById(R.id.tv_delete);
        moveView = findViewById(R.id.tv_move);
        renamePhotoView = findViewById(R.id.tv_rename_photo);
        propertyView = findViewById(R.id.tv_property);
        moreView = findViewById(R.id.tv_more);
        decryptView = findViewById(R.id.tv_decrypt);
        cloudShareView.setOnClickListener(this);
        renameView.setOnClickListener(this);
        uncompressView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        moveView.setOnClickListener(this);
        renamePhotoView.setOnClickListener(this);
        propertyView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        decryptView.setOnClickListener(this);
    }

    /**
     * This method only ever sets buttons VISIBLE, so a later setActions never hides buttons shown
     * earlier. For example setActions(0, 1, 2, 3, 6) has five codes: share, delete, move and
     * rename are shown, property is left as it was, and more becomes VISIBLE.
     */
    private void applyActionVisibility() {
        if (actionTypes != null) {
            for (int i : actionTypes) {
                switch (i) {
                    case 0:
                        shareView.setVisibility(VISIBLE);
                        break;
                    case 1:
                        deleteView.setVisibility(VISIBLE);
                        break;
                    case 2:
                        moveView.setVisibility(VISIBLE);
                        break;
                    case 3:
                        // With more than four codes the property action is reached through the
                        // popup instead.
                        if (actionTypes.length <= 4) {
                            this.propertyView.setVisibility(VISIBLE);
                        }
                        break;
                    case 6:
                        renameView.setVisibility(VISIBLE);
                        break;
                    case 5:
                        uncompressView.setVisibility(VISIBLE);
                        break;
                    case 7:
                        cloudShareView.setVisibility(VISIBLE);
                        break;
                    case 8:
                        renamePhotoView.setVisibility(VISIBLE);
                        break;
                    case 9:
                        decryptView.setVisibility(VISIBLE);
                        break;
                    default:
                        break;
                }
            }
            moreView.setVisibility(actionTypes.length > 4 ? VISIBLE : GONE);
        }
    }

    /**
     * Builds a fresh popup view and PopupWindow on every call and picks its items from actionTypes
     * and showEncryptInPop, so setActions must have run first.
     */
    private void showMorePopup() {
        View morePopView = LayoutInflater.from(getContext()).inflate(R.layout.layout_more_button, null, false);
        TextView popCuttingView = morePopView.findViewById(R.id.tv_pop_cutting);
        TextView popZipShareView = morePopView.findViewById(R.id.tv_pop_zip_share);
        TextView popRenameView = morePopView.findViewById(R.id.tv_pop_rename);
        TextView popEncryptView = morePopView.findViewById(R.id.tv_pop_encrypt);
        TextView popPropertyView = morePopView.findViewById(R.id.tv_pop_property);
        TextView popCopyView = morePopView.findViewById(R.id.tv_pop_copy);
        // Popup items route back into onClick, where each one also dismisses the popup.
        popZipShareView.setOnClickListener(this);
        popRenameView.setOnClickListener(this);
        popEncryptView.setOnClickListener(this);
        popPropertyView.setOnClickListener(this);
        popCopyView.setOnClickListener(this);
        //cutting is not offered in the more popwindow
        popCuttingView.setVisibility(GONE);
        popZipShareView.setVisibility(GONE);
        popEncryptView.setVisibility(showEncryptInPop ? VISIBLE : GONE);
        //pop item visibility
        for (int action : actionTypes) {
            if (action == 5) {
                popZipShareView.setVisibility(VISIBLE);
            }
            if (action == 21) {
                popCopyView.setVisibility(VISIBLE);
            }
        }
        // Passing focusable true and setting a background lets a tap outside or the back key
        // dismiss it; the width is 180 dp.
        morePopup = new PopupWindow(morePopView, ConvertUtils.dp2px(180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        morePopup.setOutsideTouchable(true);
        morePopup.setTouchable(true);
        popupLocation = FileHelper.computePopupLocation(moreView, morePopView, context);
        // Rename and property act on one item, so with two or more selected they are disabled and
        // dimmed; zero or one leaves them enabled.
        if (selects.size() > 1) {
            setViewsEnabled(false, popRenameView, popPropertyView);
        } else {
            setViewsEnabled(true, popRenameView, popPropertyView);
        }
        // Offsets the location FileHelper computes by 105 dp to the left and 8 dp up, measured
        // from the top-left of this view's window.
        morePopup.showAtLocation(this, Gravity.START | Gravity.TOP, popupLocation[0] - ConvertUtils.dp2px(105), popupLocation[1] - ConvertUtils.dp2px(8));
    }

    /**
     * Empties the list, so updateButtons makes the bar INVISIBLE (or GONE when hidden) and reports
     * a count of 0.
     */
    public BottomActionView clearSelects() {
        selects.clear();
        updateButtons(this.selects);
        return this;
    }

    /**
     * Keys are the same action codes as setActions; keys with no bar button, such as 4 or 21, are
     * ignored, and a null array changes nothing.
     */
    public BottomActionView setButtonTexts(SparseArray<String> texts) {
        if (texts != null) {
            for (int i = 0; i < texts.size(); i++) {
                int key = texts.keyAt(i);
                String text = texts.valueAt(i);
                switch (key) {
                    case 0:
                        shareView.setText(text);
                        break;
                    case 1:
                        deleteView.setText(text);
                        break;
                    case 2:
                        moveView.setText(text);
                        break;
                    case 3:
                        propertyView.setText(text);
                        break;
                    case 6:
                        renameView.setText(text);
                        break;
                    case 5:
                        uncompressView.setText(text);
                        break;
                    case 7:
                        cloudShareView.setText(text);
                        break;
                    case 8:
                        renamePhotoView.setText(text);
                        break;
                    case 9:
                        decryptView.setText(text);
                        break;
                    default:
                        break;
                }
            }
        }
        return this;
    }

    /**
     * Duplicates are not checked; adding the same item twice counts it twice, and removeSelect
     * removes one occurrence.
     */
    public BottomActionView addSelect(DocumentInfo documentInfo) {
        selects.add(documentInfo);
        updateButtons(this.selects);
        return this;
    }

    public BottomActionView setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public BottomActionView addSelects(List<DocumentInfo> selected) {
        selects.addAll(selected);
        updateButtons(this.selects);
        return this;
    }

    /**
     * Stores the array as given and shows the matching buttons at once.
     */
    public BottomActionView setActions(@BottomAction.Action int... actionTypes) {
        this.actionTypes = actionTypes;
        applyActionVisibility();
        return this;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public BottomActionView removeSelect(DocumentInfo documentInfo) {
        selects.remove(documentInfo);
        updateButtons(this.selects);
        return this;
    }

    /**
     * Everything below reads the argument, not the field, so passing another list changes the
     * display without changing the stored selection.
     */
    public void updateButtons(List<DocumentInfo> selects) {
        if (hidden) {
            this.setVisibility(View.GONE);
        } else {
            if (selects.size() > 0) {
                this.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bar's space in the layout while nothing is selected.
                this.setVisibility(View.INVISIBLE);
            }
        }
        // Exactly one item enables the single-item buttons; for zero or several, property, rename,
        // photo rename and uncompress are disabled.
        if (selects.size() == 1) {
            cloudShareView.setEnabled(true);
            moreView.setEnabled(true);
            propertyView.setEnabled(true);
            renameView.setEnabled(true);
            renamePhotoView.setEnabled(true);
            uncompressView.setEnabled(true);
        } else {
            propertyView.setEnabled(false);
            renameView.setEnabled(false);
            renamePhotoView.setEnabled(false);
            uncompressView.setEnabled(false);
        }
        // Counts items that are folders by mime type or have fileType 1; an item with a null
        // mimeType is skipped before fileType is checked. Any counted item disables share and
        // cloud share, overriding the enabling above: one selected folder leaves cloud share
        // disabled.
        int shareLimit = 0;
        for (DocumentInfo documentInfo : selects) {
            if (documentInfo.mimeType == null) {
                continue;
            }
            if (documentInfo.mimeType.contains("folder") || documentInfo.fileType == 1) {
                shareLimit++;
            }
        }
        if (shareLimit > 0) {
            shareView.setEnabled(false);
            cloudShareView.setEnabled(false);
        } else {
            shareView.setEnabled(true);
            cloudShareView.setEnabled(true);
        }
        // Fires on every update, including when the count has not changed.
        if (countChangeListener != null) {
            countChangeListener.onCountChanged(selects.size());
        }

    }

    /**
     * Returns the live list; changing it directly bypasses updateButtons.
     */
    public List<DocumentInfo> getSelects() {
        return selects;
    }

    /**
     * Bar buttons and popup items both arrive here and are dispatched by view id. An action
     * reaches the listener only when one is set and clickThrottle.tryPass() returns true; the
     * listener's boolean result is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cloud_share:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 7, selects);
                }
                break;
            case R.id.tv_decrypt:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 9, selects);
                }
                break;
            case R.id.tv_delete:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 1, selects);
                }
                break;
            case R.id.tv_move:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 2, selects);
                }
                break;
            case R.id.tv_more:
                // A second tap on more closes the open popup instead of building another.
                if (morePopup != null && morePopup.isShowing()) {
                    morePopup.dismiss();
                } else {
                    showMorePopup();
                }
                break;
            case R.id.tv_pop_copy:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 21, selects);
                }
                // Popup items close the popup even when no listener is set or the throttle refuses
                // the tap.
                if (morePopup != null && morePopup.isShowing()) {
                    morePopup.dismiss();
                }
                break;
            case R.id.tv_pop_encrypt:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 10, selects);
                }
                if (morePopup != null && morePopup.isShowing()) {
                    morePopup.dismiss();
                }
                break;
            // Property from the bar and from the popup both report code 3.
            case R.id.tv_pop_property:
            case R.id.tv_property:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 3, selects);
                }
                if (morePopup != null && morePopup.isShowing()) {
                    morePopup.dismiss();
                }
                break;
            // Popup rename reports code 4, while the bar rename button reports code 6.
            case R.id.tv_pop_rename:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 4, selects);
                }
                if (morePopup != null && morePopup.isShowing()) {
                    morePopup.dismiss();
                }
                break;
            // Zip share reports code 0, the same as the bar share button; the listener can tell
            // them apart only by the view passed in.
            case R.id.tv_pop_zip_share:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 0, selects);
                }
                if (morePopup != null && morePopup.isShowing()) {
                    morePopup.dismiss();
                }
                break;
            case R.id.tv_rename:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 6, selects);
                }
                break;
            case R.id.tv_rename_photo:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 8, selects);
                }
                break;
            case R.id.tv_share:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 0, selects);
                }
                break;
            case R.id.tv_uncompress:
                if (actionListener != null && clickThrottle.tryPass()) {
                    actionListener.onAction(v, 5, selects);
                }
                break;
            default:
                break;

        }
    }

    public void setCountChangeListener(CountChangeListener countChangeListener) {
        this.countChangeListener = countChangeListener;
    }

    public void setShowEncryptInPop(boolean showEncryptInPop) {
        this.showEncryptInPop = showEncryptInPop;
    }

    /**
     * Shows more and hides property, or the reverse, without consulting actionTypes; a later
     * setActions can override it.
     */
    public void setTvMoreVisible(boolean visible) {
        if (moreView != null) {
            moreView.setVisibility(visible ? VISIBLE : GONE);
            if (propertyView != null) propertyView.setVisibility(visible ? GONE : VISIBLE);
        }
    }

    /**
     * Receives the tapped view, an action code and the live selection list.
     */
    public interface ActionListener {
        boolean onAction(View view, @BottomAction.Action int action, List<DocumentInfo> selected);
    }

    public interface CountChangeListener {
        void onCountChanged(int count);
    }
}
