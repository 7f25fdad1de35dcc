/*
 * Binds each charset name in a ComnAdapter list to a radio button labeled with that name, checking
 * the button whose name equals the charset given at construction, so the list shows the current
 * choice.
 */
package com.ralrilor.app.filemanager.ui.adapter.delegate;

import android.widget.RadioButton;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ComnHolder;

@LayoutId(R.layout.dialog_charset_select_item)
public class CharsetDelegate implements ItemDelegate<String> {

    /**
     * Charset compared against each item with equals; if it is null, no button is checked.
     */
    private String charset;

    public CharsetDelegate(String charset) {
        this.charset = charset;
    }

    @Override
    public void bindViewHolder(int position, ComnHolder holder, ComnAdapter<String> adapter) {
        String charset = adapter.getItems().get(position);
        RadioButton charsetRadio = (RadioButton) holder.findView(R.id.rb_charset);
        charsetRadio.setText(charset);
        charsetRadio.setChecked(charset.equals(this.charset));
    }

    @Override
    public boolean acceptsItem(int position, ComnAdapter<String> adapter) {
        // Every position is accepted, so this one delegate renders the whole list.
        return true;
    }
}
