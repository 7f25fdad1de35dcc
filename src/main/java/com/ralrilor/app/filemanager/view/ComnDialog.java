/*
 * Wraps a reusable DialogFragment around a layout inflated at construction, so callers can look up
 * and fill its views before showing it. The constructors put gravity, outside-touch cancelling,
 * back-key cancelling and a vertical margin into the fragment's arguments, and onStart applies
 * them to the dialog window each time the dialog starts.
 */
package com.ralrilor.app.filemanager.view;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.ScreenUtils;
import com.ralrilor.app.filemanager.DApp;

public class ComnDialog {

    private FragmentActivity activity;
    public ComnDialogFragment fragment;

    public ComnDialog(@NonNull FragmentActivity activity, @LayoutRes int resId, int gravity, boolean outsideCancel) {
        // A vertical margin of 0 leaves the window's own margin untouched.
        this(activity, resId, gravity, outsideCancel, 0);
    }

    public ComnDialog(@NonNull FragmentActivity activity, @LayoutRes int resId, int gravity, boolean outsideCancel, float verticalMargin) {
        // Dialogs built with these shorter constructors can be cancelled with the back key.
        this(activity, resId, gravity, outsideCancel, true, verticalMargin);
    }

    public ComnDialog(@NonNull FragmentActivity activity,@LayoutRes int resId, int gravity,boolean outsideCancel,boolean dialog_is_canback,float verticalMargin) {
        this.activity = activity;
        fragment = ComnDialogFragment.newInstance(View.inflate(activity, resId, null), gravity, outsideCancel, dialog_is_canback, verticalMargin);
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public <T extends View> T findView(int id) {
        return fragment.findView(id);
    }

    public void showDialog(boolean cancelable) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The tag is the fragment's hash code, so each ComnDialog uses its own tag; nothing is
        // shown once the activity is finishing or destroyed.
        fragment.showFragment(activity.getSupportFragmentManager(), fragment.hashCode() + "", cancelable);
    }

    public void show() {
        showDialog(true);
    }

    public void dismiss() {
        fragment.dismiss();
    }

    public static class ComnDialogFragment extends DialogFragment {

        private View contentView;

        /**
         * Cache of findView results by id, filled on first lookup.
         */
        private SparseArray<View> views = new SparseArray<>();


        public static ComnDialogFragment newInstance(View contentView, int gravity, boolean outsideCancel,boolean dialog_is_canback,float verticalMargin) {
            Bundle args = new Bundle();
            args.putInt("dialog_gravity", gravity);
            args.putBoolean("dialog_outside_cancel", outsideCancel);
            args.putBoolean("dialog_is_canback", dialog_is_canback);
            args.putFloat("dialog_vertical_margin", verticalMargin);
            ComnDialogFragment fragment = new ComnDialogFragment();
            fragment.setArguments(args);
            fragment.setContentView(contentView);
            return fragment;
        }

        /**
         * Reads back the arguments set in newInstance. The width is 90 percent of the screen in
         * portrait and 40 percent otherwise: a screen 1080 px wide gives 972 px in portrait.
         */
        private void applyWindowParams() {
            Window window = getDialog().getWindow();
            if (window != null) {
                Bundle args = getArguments();
                getDialog().setCanceledOnTouchOutside(args.getBoolean("dialog_outside_cancel"));
                boolean canback = args.getBoolean("dialog_is_canback");
                // This runs from onStart after the fragment's own setCancelable, so on the dialog
                // itself dialog_is_canback decides whether back cancels.
                getDialog().setCancelable(canback);
                Drawable drawable = new ColorDrawable(DApp.getInstance().getResources().getColor(android.R.color.transparent));
                window.setBackgroundDrawable(drawable);
                WindowManager.LayoutParams wlp = window.getAttributes();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    wlp.width = (int) (ScreenUtils.getScreenWidth() * 0.9f);//设定宽度
                } else {
                    wlp.width = (int) (ScreenUtils.getScreenWidth() * 0.4f);
                }
                wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;//设定高度
                wlp.gravity = args.getInt("dialog_gravity");
                float verticalMargin = args.getFloat("dialog_vertical_margin");
                // Zero is treated as unset, so a margin of exactly 0 is never written.
                if (verticalMargin != 0) wlp.verticalMargin = verticalMargin;
                window.setAttributes(wlp);
            }
        }

        /**
         * Works before the dialog is shown because newInstance sets contentView. A miss stores
         * null, which get treats as no entry, so that id is searched again next time; the
         * unchecked cast fails at the caller if T is wrong.
         */
        public <T extends View> T findView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = contentView.findViewById(id);
                views.put(id, view);
            }
            return (T) view;
        }

        public ComnDialogFragment setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public void showFragment(FragmentManager manager, String tag, boolean cancelable) {
            setCancelable(cancelable);
            try {
                FragmentTransaction ft = manager.beginTransaction();
                // Removing and then adding in one transaction lets a fragment that is already
                // added be shown again without an error for adding it twice. Exceptions, such as a
                // commit after the activity saved its state, are swallowed and the dialog simply
                // does not appear.
                ft.remove(this).add(this, tag);
                ft.commit();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void dismiss() {
            // Exceptions from dismissing, such as after state is saved, are swallowed.
            try {
                super.dismiss();
            } catch (Exception e) {
            }

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Window features must be requested before content is attached, so this comes first.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            if (contentView != null) {
                // A View can have only one parent; when the dialog is shown again the view may
                // still sit in the previous window, and returning it still attached would make the
                // framework throw.
                ViewGroup vg = (ViewGroup) contentView.getParent();
                if (vg != null) {
                    vg.removeView(contentView);
                }
            }
            return contentView;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Nothing is applied while the host activity is missing, finishing or destroyed.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
                return;
            // A dialog the system restored after recreation has lost its content view, which only
            // its owner builds, so it is closed rather than shown empty.
            if (contentView == null) {
                dismiss();
                return;
            }
            applyWindowParams();
        }
    }

}
