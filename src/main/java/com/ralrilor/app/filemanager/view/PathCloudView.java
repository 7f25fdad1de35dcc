/*
 * Shows a breadcrumb bar for browsing cloud storage: a root label, one clickable item per folder
 * pushed, and a drop-down of storage roots when there are several. pathItemsLayout and pathInfos
 * act as parallel stacks: the child at each index is a TextView tagged with its full path, and the
 * list holds the matching DocumentInfo. pushPath and popPath grow and shrink both stacks together.
 * Clicks on the root label or on an earlier item trim both stacks and report the new path and
 * folder to the PathListener.
 */
package com.ralrilor.app.filemanager.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.drive.DriveFolder;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathCloudView extends LinearLayout implements View.OnClickListener {

	private TextView cardNameView;

	private LinearLayout pathItemsLayout;

	private HorizontalScrollView scrollView;

	private LinearLayout cardsLayout;

	private List<DriveFolder> driveFolders = new ArrayList<>();

	private List<DocumentInfo> pathInfos = new ArrayList<>();

	/**
	 * onClick reads the size of this list, so setRoots must run before the root label is clicked.
	 */
	private List<DocumentInfo> storageInfos;

	private PathListener listener;

	private Context context;

	public PathCloudView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PathCloudView(Context context) {
		super(context);

		initView(context);
	}

	public PathCloudView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.wrap_path, this);
		cardNameView = (TextView) findViewById(R.id.tv_card_name);
		pathItemsLayout = (LinearLayout) findViewById(R.id.ll_path_items);
		scrollView = (HorizontalScrollView) findViewById(R.id.hsv_scroll);
		cardsLayout = (LinearLayout) findViewById(R.id.ll_cards);

		cardNameView.setOnClickListener(this);
	}

	public PathCloudView setRoots(List<DocumentInfo> cardInfos, String root, PathListener listener) {
		this.listener = listener;
		this.storageInfos = cardInfos;

		if (storageInfos.size() > 0) {
			// The arrow and root list appear only with more than one root; the arrow goes on the
			// left and the existing right drawable is kept.
			if (storageInfos.size() > 1) {
				Drawable arrowDrawable = getResources().getDrawable(R.drawable.down_arrow);
				arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
				cardNameView.setCompoundDrawables(arrowDrawable, null, cardNameView.getCompoundDrawables()[2], null);
				for (DocumentInfo cardInfo : storageInfos) {
					// Each inflate appends to cardsLayout, so the new item is its last child.
					inflate(getContext(), R.layout.wrap_sd_item, cardsLayout);
					TextView textView = (TextView) cardsLayout.getChildAt(cardsLayout.getChildCount() - 1);
					textView.setText(cardInfo.displayName);
					textView.setTag(cardInfo);
					textView.setOnClickListener(this);
				}
			}

			if (root != null) {
				for (DocumentInfo cardInfo : storageInfos) {
					if (root.startsWith(cardInfo.displayName)) {
					}
				}
			}
		} else {
			cardNameView.setText(R.string.cloud_storage);
		}
		return this;
	}

	public String pushPath(String item, DocumentInfo documentInfo) {
		pathInfos.add(documentInfo);

		String lastPath = getPath();
		if(lastPath==null){
			lastPath =context.getString(R.string.cloud_storage);
			Log.i("SRLog","文件path==null"+"path："+lastPath);

		}
		// The new segment is appended to the parent's path: with root label L and items Docs then
		// A, the second push returns L/Docs/A and tags the new item with it.
		String currentPath = new StringBuilder(lastPath).append(File.separator).append(item).toString();
		inflate(getContext(), R.layout.wrap_path_item, pathItemsLayout);
		TextView itemView = (TextView) pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 1);
		itemView.setTag(currentPath);
		itemView.setText(item);
		itemView.setOnClickListener(this);

		return currentPath;
	}

	public boolean popPath() {
		if (pathItemsLayout.getChildCount() > 0 && !pathInfos.isEmpty()) {

			// This is indexed by child count, so it depends on both stacks having the same size.
			pathInfos.remove(pathItemsLayout.getChildCount() - 1);

			pathItemsLayout.removeViewAt(pathItemsLayout.getChildCount() - 1);
			return true;
		} else {
			return false;
		}
	}

	public DocumentInfo getLastDocumentInfo() {
		// Returns the entry below the top, the parent of the current folder, or null when fewer
		// than two folders are pushed.
		if (pathInfos.size() > 1) {
			return pathInfos.get(pathInfos.size() - 2);
		} else {
			return null;
		}
	}

	public String getPath() {
		int count = pathItemsLayout.getChildCount();
		String path = count > 0 ?
				(String) pathItemsLayout.getChildAt(count - 1).getTag() : context.getString(R.string.cloud_storage);
		return path;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_card_name) {
			// At the root the label toggles the root list, and only when there are several roots;
			// deeper down it clears both stacks and reports the root with a null folder.
			if (TextUtils.equals(getPath(), context.getString(R.string.cloud_storage))) {
				if (storageInfos.size() > 1) {
					cardsLayout.setVisibility(cardsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			} else {

				while (pathItemsLayout.getChildCount() > 0) {
					pathItemsLayout.removeAllViews();
				}
				pathInfos.clear();
				if (listener != null) {
					listener.onPathSelected(context.getString(R.string.cloud_storage), null);
				}

			}
		} else {
			if (v.getParent() == cardsLayout) {
				cardsLayout.setVisibility(View.GONE);
			} else {
				// Items are removed from the end until the clicked one is last; clicking the item
				// that is already last changes nothing and fires no callback.
				boolean pathChanged = false;
				while (pathItemsLayout.getChildCount() > 0) {
					View lastView = pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 1);
					if (lastView == v) {
						break;
					} else {
						pathItemsLayout.removeView(lastView);
						// keep the path infos in step with the remaining path items
						while (pathInfos.size() > pathItemsLayout.getChildCount()) {
							pathInfos.remove(pathInfos.size() - 1);
						}
						pathChanged = true;
					}
				}

				if (pathChanged && listener != null) {
					Log.i("SRLog","documentInfos.size1: "+pathInfos.size());
					// After trimming, the clicked item is last, so the info at childCount - 1 is
					// its folder and its tag is its full path.
					listener.onPathSelected((String) v.getTag(), pathInfos.get(pathItemsLayout.getChildCount() - 1));
				}
			}
		}
	}

	public interface PathListener {

		void onPathSelected(String path, DocumentInfo documentInfo);
	}

}
