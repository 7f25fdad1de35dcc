/*
 * Shows the help layout and adds nothing to the title bar setup inherited from ComnActivity.
 */
package com.ralrilor.app.filemanager.ui.activity;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;

@LayoutId(R.layout.activity_help)
public class HelpActivity extends ComnActivity {

    @Override
    protected void initTitleBars() {
        super.initTitleBars();
    }
}
