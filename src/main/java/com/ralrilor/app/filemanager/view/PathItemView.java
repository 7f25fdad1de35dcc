/*
 * Shows a breadcrumb for a path under one of several storage roots. It has a title for the current
 * root, a horizontally scrolling row with one TextView per folder, and, when there is more than
 * one root, a list for switching roots. Each folder view carries its full absolute path as its
 * tag, and getPath reads the tag of the last one, falling back to the root path when the row is
 * empty, so the row itself is the navigation state. setRoots must be called first; pushPath,
 * popPath and clicks then add or trim views at the end and report the resulting path to the
 * PathChangeListener.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.RootInfo;

import java.io.File;
import java.util.List;

public class PathItemView extends LinearLayout implements View.OnClickListener {
    private LinearLayout pathItemsLayout;
    private HorizontalScrollView scrollView;
    private TextView titleView;
    private LinearLayout cardsLayout;

    private List<RootInfo> rootInfos;
    private RootInfo currentRoot;
    private PathChangeListener listener;

    public PathItemView(Context context) {
        super(context);
        initViews();
    }

    public PathItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PathItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        View.inflate(getContext(), R.layout.wrap_path, this);
        titleView = (TextView) findViewById(R.id.tv_card_name);
        pathItemsLayout = (LinearLayout) findViewById(R.id.ll_path_items);
        scrollView = (HorizontalScrollView) findViewById(R.id.hsv_scroll);
        cardsLayout = (LinearLayout) findViewById(R.id.ll_cards);
        titleView.setOnClickListener(this);
    }

    /**
     * Rebuilds folder views by stripping the root prefix plus one separator and adding a view per
     * segment; e.g. root /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera give views
     * DCIM then Camera, tagged with their growing paths. A path equal to the root, or null, adds
     * nothing. If a segment does not exist on disk it returns before notifying the listener,
     * keeping the views added so far.
     */
    private void refreshPath(String path) {
        if (currentRoot == null) {
            return;
        }
        titleView.setText(currentRoot.title);

        if (path != null && path.length() >= currentRoot.path.length() + 1) {
            String paths[] = path.substring(currentRoot.path.length() + 1).split(File.separator);
            for (String pathItem : paths) {
                if (addPathItem(pathItem) == null) {
                    return;
                }

            }
        }

        if (listener != null) {
            // With a null path, as after a root switch, the root path is reported.
            listener.onPathChanged(path == null ? currentRoot.path : path);
        }
    }

    /**
     * Appends the name to getPath(), so each call builds on the previous view's tag; the view is
     * added only if that file exists, otherwise a toast is shown and null returned, which callers
     * use to stop.
     */
    private String addPathItem(String name) {
        String path = getPath();
        if (path == null) {
            ToastUtils.showShort(R.string.file_not_exist);
            return null;
        }
        path += File.separator + name;
        if (new File(path).exists()) {
            // Inflating into pathItemsLayout attaches the new view as its last child, which is why
            // the next line fetches it by index.
            View.inflate(getContext(), R.layout.wrap_path_item, pathItemsLayout);
            TextView pathItem = (TextView) pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 1);
            pathItem.setTag(path);
            pathItem.setText(name);
            pathItem.setOnClickListener(this);
            return path;
        } else {
            ToastUtils.showShort(R.string.file_not_exist);
            return null;
        }
    }

    /**
     * Takes a single folder name, not a full path; on success it scrolls the row to its right end
     * and reports the new full path, and it returns this for chaining either way.
     */
    public PathItemView pushPath(String path) {
        if ((path = addPathItem(path)) != null) {
            scrollView.fullScroll(View.FOCUS_RIGHT);
            if (listener != null) {
                listener.onPathChanged(path);
            }

        }

        return this;
    }

    /**
     * An empty root list only shows the no-storage message and leaves currentRoot unset.
     */
    public PathItemView setRoots(List<RootInfo> rootInfos, String path, PathChangeListener listener) {
        this.rootInfos = rootInfos;
        this.listener = listener;
        if (this.rootInfos.size() > 0) {
            if (this.rootInfos.size() > 1) {
                // Index 2 is the right drawable, so the arrow goes on the left while the existing
                // right drawable is kept; the root list is built only for two or more roots.
                titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.down_arrow), null,
                        titleView.getCompoundDrawables()[2], null);
                for (RootInfo rootInfo : this.rootInfos) {
                    View.inflate(getContext(), R.layout.wrap_sd_item, cardsLayout);
                    TextView cardItem = (TextView) cardsLayout.getChildAt(cardsLayout.getChildCount() - 1);
                    cardItem.setText(rootInfo.title);
                    cardItem.setTag(rootInfo);
                    cardItem.setOnClickListener(this);
                }
            }

            if (path != null) {
                for (RootInfo rootInfo : this.rootInfos) {
                    // There is no break, so the last root in list order whose path prefixes the
                    // given one wins; if none matches, currentRoot keeps its previous value, null
                    // on a first call, and refreshPath then does nothing.
                    if (path.startsWith(rootInfo.path)) {
                        currentRoot = rootInfo;
                    }
                }
            } else {
                currentRoot = this.rootInfos.get(0);
            }
            refreshPath(path);

        } else {
            titleView.setText(R.string.not_find_storage);
        }
        return this;
    }

    /**
     * Removes the deepest folder view and reports the path of the one before it, or the root path
     * when none is left; it returns false with no callback when the row is already at the root.
     */
    public boolean popPath() {
        if (pathItemsLayout.getChildCount() > 0) {
            pathItemsLayout.removeViewAt(pathItemsLayout.getChildCount() - 1);
            if (listener != null) {
                listener.onPathChanged(getPath());
            }

            return true;
        }

        return false;
    }

    /**
     * Returns null only when no root has been chosen.
     */
    public String getPath() {
        int childCount = pathItemsLayout.getChildCount();
        if (childCount > 0) {
            return (String) pathItemsLayout.getChildAt(childCount - 1).getTag();

        } else if (currentRoot != null) {
            return currentRoot.path;
        } else {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch below reads currentRoot or the row built from it, so clicks are ignored
        // until a root is set.
        if (currentRoot == null) {
            return;
        }

        if (v.getId() == R.id.tv_card_name) {
            // A title click away from the root clears the row back to it; at the root with several
            // roots it toggles the root list instead.
            if (!TextUtils.equals(getPath(), currentRoot.path)) {
                pathItemsLayout.removeAllViews();
                if (listener != null) {
                    listener.onPathChanged(currentRoot.path);
                }
            } else {
                if (rootInfos.size() > 1) {
                    cardsLayout.setVisibility(cardsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }

        } else {
            boolean notify = false;
            if (v.getParent() == cardsLayout) {
                // A root entry's tag is its RootInfo; refreshPath(null) then shows its title and
                // reports its path.
                currentRoot = (RootInfo) v.getTag();
                pathItemsLayout.removeAllViews();
                cardsLayout.setVisibility(View.GONE);
                refreshPath(null);

            } else {
                // Removes views from the end until the clicked one is last; clicking the deepest
                // view removes nothing, so the listener is not called.
                while (pathItemsLayout.getChildCount() > 0) {
                    View view = pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 1);
                    if (view == v) {
                        break;
                    }

                    pathItemsLayout.removeView(view);
                    notify = true;
                }


                if (notify && listener != null) {
                    listener.onPathChanged((String) v.getTag());
                }
            }
        }
    }

    public interface PathChangeListener {
        void onPathChanged(String path);
    }
}
