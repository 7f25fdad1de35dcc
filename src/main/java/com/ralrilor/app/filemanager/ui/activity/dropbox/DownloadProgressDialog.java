/*
 * Shows a modal dialog with a title, a progress bar, a percentage and a "read/total" size line for
 * a download. The caller sets the title and total with showProgress on the UI thread, then reports
 * progress through updateProgress, which may be called from any thread. The close icon is the only
 * way to dismiss the dialog; it tells the CancelListener to stop the work.
 */
package com.ralrilor.app.filemanager.ui.activity.dropbox;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileUtils;

public class DownloadProgressDialog extends Dialog {

    private FragmentActivity activity;
    private ProgressBar progressBar;
    private CancelListener cancelListener;
    private TextView titleView;
    private TextView sizeView;
    private TextView percentView;
    private ImageView closeButton;
    /**
     * Set by showProgress and used as the right-hand side of every size line, so showProgress must
     * come before updateProgress.
     */
    private long totalSize;

    public DownloadProgressDialog(@NonNull FragmentActivity activity, CancelListener l) {
        super(activity);
        this.activity = activity;
        this.cancelListener = l;
        // Touches outside the dialog and the back key are both ignored, which leaves the close
        // icon as the only exit.
        setCanceledOnTouchOutside(false);

        setCancelable(false);

        initViews();
    }

    private void initViews() {
        // Inflates the layout into the dialog's own content frame, so the findViewById calls below
        // resolve against the dialog's window.
        View.inflate(activity, R.layout.dialog_download, (ViewGroup)findViewById(android.R.id.content));
        progressBar = (ProgressBar) findViewById(R.id.progress);
        titleView = (TextView) findViewById(R.id.progress_title);
        sizeView = (TextView) findViewById(R.id.progress_number);
        percentView = (TextView) findViewById(R.id.progress_percent);
        closeButton = (ImageView) findViewById(R.id.progress_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told first so the work stops before the views are reset; the
                // reset lets the same dialog start again at 0%.
                cancelListener.onCancel();
                dismiss();
                percentView.setText("");
                progressBar.setProgress(0);
            }
        });
    }

    /**
     * Posts to the UI thread because progress usually arrives from a download thread; progress is
     * shown as a percentage next to the bar.
     */
    public void updateProgress(final int progress, final long bytesRead) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);

                percentView.setText(progress + "%");

                sizeView.setText(FileUtils.convertToHumanReadableSize(activity, bytesRead) + "/"
                        + FileUtils.convertToHumanReadableSize(activity, totalSize));
            }
        });
    }

    public void setTitleText(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        });
    }

    /**
     * Touches views directly, so call it on the UI thread. The dialog is shown only while the
     * activity is alive, because adding a window to a finishing or destroyed activity fails.
     */
    public void showProgress(String title, long totalSize) {
        this.totalSize = totalSize;
        titleView.setText(title);
        sizeView.setText("0 B/" + FileUtils.convertToHumanReadableSize(activity, totalSize));
        percentView.setText("0%");

        if(activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            show();
        }
    }

    public interface CancelListener {
        void onCancel();
    }

}
