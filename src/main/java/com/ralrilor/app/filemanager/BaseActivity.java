/*
 * Empty abstract subclass of ActionBarActivity that adds nothing to its parent.
 */
package com.ralrilor.app.filemanager;

public abstract class BaseActivity extends ActionBarActivity {
}
