/*
 * Shows a breadcrumb for a remote path under an "FTP" title, keeping the row of folder views in
 * step with currentPath by comparing path lengths rather than parsing both paths. A longer path
 * adds one view for its last segment, and a shorter one removes as many views as there are
 * separators in the dropped tail. Clicks trim the row back and report the new path. navigateTo
 * sets the listener and records the path as rootPath, which a title click returns to.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilor.app.filemanager.R;

import java.io.File;

public class PathRemoteView extends LinearLayout implements View.OnClickListener {
    private LinearLayout pathItemsLayout;
    private HorizontalScrollView scrollView;
    private TextView titleView;
    private PathChangeListener listener;
    private String rootPath = "/";
    private String currentPath = "/";

    public PathRemoteView(Context context) {
        this(context, null);
    }

    public PathRemoteView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathRemoteView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        View.inflate(getContext(), R.layout.wrap_path, this);
        titleView = (TextView) findViewById(R.id.tv_card_name);
        titleView.setOnClickListener(this);
        pathItemsLayout = (LinearLayout) findViewById(R.id.ll_path_items);
        scrollView = (HorizontalScrollView) findViewById(R.id.hsv_scroll);
    }

    /**
     * Returns the number of times sep occurs in source, 0 when it does not occur. The result of
     * the recursive call is added to the count.
     */
    public int removeSuffixSegment(String source, String sep) {
        // Example: "/b/c" with "/" gives 1 plus the count for "b/c", which is 1 plus the count for
        // "c", 0, so 2 in all.
        int num = 0;
        if (source == null || sep == null) {
            return num;
        }
        if (source.contains(sep)) {
            num = 1;
            num += removeSuffixSegment(source.substring(source.indexOf(sep) + sep.length()), sep);
        }
        return num;
    }

    /**
     * Treats a longer path as exactly one level deeper, adding a single view named after the text
     * past its last separator. A path of the same length, even a different one, changes nothing.
     * For a shorter one, current /a/b/c and actual /a leave the tail /b/c with 2 separators, so
     * the last 2 views go.
     */
    public void setPath(String actualPath) {
        if (actualPath != null && currentPath != null && actualPath.length() != currentPath.length()) {
            if (actualPath.length() < currentPath.length()) {
                int count = removeSuffixSegment(currentPath.substring(actualPath.length()), File.separator);
                // A tail with no separator clears the whole row.
                if (count == 0) {
                    pathItemsLayout.removeAllViews();
                } else {
                    pathItemsLayout.removeViews(pathItemsLayout.getChildCount() - count, count);
                }
            } else {
                View.inflate(getContext(), R.layout.wrap_path_item, pathItemsLayout);
                TextView pathItem = (TextView) pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 1);
                pathItem.setTag(actualPath);
                pathItem.setText(actualPath.substring(actualPath.lastIndexOf(File.separator) + 1));
                pathItem.setOnClickListener(this);
            }
            currentPath = actualPath;
        }


    }

    /**
     * Scrolls only when moving deeper, then updates the row through setPath before currentPath and
     * rootPath are overwritten, so setPath compares against the previous path. The title's tag
     * keeps this path for the title-click loop; setPath never calls the listener, so no callback
     * fires here.
     */
    public void navigateTo(String path, PathChangeListener listener) {
        if (currentPath != null && path != null && currentPath.length() < path.length()) {
            scrollView.fullScroll(View.FOCUS_RIGHT);
        }
        titleView.setText("FTP");
        titleView.setTag(path);
        setPath(path);
        currentPath = path;
        rootPath = path;
        this.listener = listener;
    }

    public String getPath() {
        int childCount = pathItemsLayout.getChildCount();
        if (childCount > 0) {
            return (String) pathItemsLayout.getChildAt(childCount - 1).getTag();
        }
        // With an empty row, currentPath is returned.
        return currentPath;
    }

    @Override
    public void onClick(View v) {
        boolean notify = false;
        if (v.getId() == R.id.tv_card_name) {//titleView
            // Removes trailing views until the last one's tag equals the title's, the path from
            // navigateTo, and clears the row if none matches; equals needs each view's tag
            // non-null, which setPath always sets.
            while (pathItemsLayout.getChildCount() > 0) {
                View view = pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 1);
                if (view.getTag().equals(v.getTag())) {
                    break;
                }

                pathItemsLayout.removeView(view);
                notify = true;
            }
            // currentPath is reset only when views were removed and a listener is set; otherwise
            // it keeps its old value.
            if (notify && listener != null) {
                currentPath = rootPath;
                listener.onPathChanged(rootPath);
            }

        } else {
            // Clicking the deepest view removes nothing, so neither currentPath nor the listener
            // is touched.
            while (pathItemsLayout.getChildCount() > 0) {
                View view = pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 1);
                if (view == v) {
                    break;
                }

                pathItemsLayout.removeView(view);
                notify = true;
            }

            if (notify && listener != null) {
                currentPath = (String) v.getTag();
                listener.onPathChanged(currentPath);
            }
        }

    }

    public interface PathChangeListener {
        void onPathChanged(String path);
    }
}
