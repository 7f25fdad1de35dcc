/*
 * Shows a centered dialog that asks where to extract an archive: a folder named after the archive,
 * the archive's own folder, or another folder. show writes the first option's label with the
 * archive's base name highlighted and remembers the file and the listener. Confirm reports the
 * path for whichever option is checked, and cancel dismisses and then notifies. The radio buttons
 * are only read, never set, so the initial choice comes from the layout.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

import java.io.File;

public class UnzipDialog implements View.OnClickListener {

    private ComnDialog dialog;
    private Context context;
    private RadioButton currentFolderRadio, synonymFolderRadio, otherFolderRadio;
    private TextView titleView, cancelView, sureView;
    private UnzipListener listener;
    private File file;

    public UnzipDialog(FragmentActivity activity) {
        this.context = activity;
        dialog = new ComnDialog(activity, R.layout.dialog_compress_select, Gravity.CENTER, false);
        titleView = (TextView) dialog.findView(R.id.tv_title);
        cancelView = (TextView) dialog.findView(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        sureView = (TextView) dialog.findView(R.id.tv_sure);
        sureView.setOnClickListener(this);
        synonymFolderRadio = (RadioButton) dialog.findView(R.id.rb_unzip_synonym_folder);
        currentFolderRadio = (RadioButton) dialog.findView(R.id.rb_unzip_current_folder);
        otherFolderRadio = (RadioButton) dialog.findView(R.id.rb_unzip_other_folder);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The file name must contain a dot; otherwise lastIndexOf returns -1 and substring throws. For
     * example, backup.tar.zip gives the label folder "backup.tar/".
     */
    public void show(File file, UnzipListener listener) {
        titleView.setText(R.string.uncompress_file_to);
        String filename =
                file.getName().substring(0, file.getName().lastIndexOf(".")) + "/";
        String uncompressTips = String.format(context.getString(R.string.uncompress_to), filename);
        SpannableString s = new SpannableString(uncompressTips);
        // The highlight runs from the first place the folder name appears in the formatted text to
        // the end of the text.
        s.setSpan(new ForegroundColorSpan(
                        dialog.getActivity().getResources().getColor(R.color.color_5168FF)),
                uncompressTips.indexOf(filename), uncompressTips.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        synonymFolderRadio.setText(s);
        this.file = file;
        this.listener = listener;
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            // Confirm does not dismiss, so the listener must. With no option checked, or no
            // listener, nothing is reported.
            case R.id.tv_sure:
                if (listener != null) {
                    if (synonymFolderRadio.isChecked()) {
                        // Strips the extension from the full path, so /sdcard/a.zip gives
                        // /sdcard/a.
                        listener.onFolderSelected(
                                file.getPath().substring(0, file.getPath().lastIndexOf(".")));
                    } else if (currentFolderRadio.isChecked()) {
                        listener.onFolderSelected(file.getParent());
                    } else if (otherFolderRadio.isChecked()) {
                        // null tells the caller to pick a destination itself.
                        listener.onFolderSelected(null);
                    }
                }
                break;
        }
    }


    /**
     * onFolderSelected gets the target folder path, or null for another folder; onCancel comes
     * after the dialog is dismissed.
     */
    public interface UnzipListener {
        void onFolderSelected(String path);

        void onCancel();
    }
}
