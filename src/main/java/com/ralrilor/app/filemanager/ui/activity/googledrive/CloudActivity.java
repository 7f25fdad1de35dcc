/*
 * Lists the user's linked Google Drive and Dropbox accounts, stored as rows in the cloud content
 * provider, and lets the user add, rename, delete, inspect and open them. Adding starts an auth
 * activity for a result; onActivityResult turns the returned extras into a new provider row. Each
 * insert, update or delete is followed by refreshRoots, which reloads every row into the shared
 * documents list and hands that list to the adapter. The selection mode inherited from
 * SelectActivity drives the title bar, the bottom action bar and the floating add button.
 */
package com.ralrilor.app.filemanager.ui.activity.googledrive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.PermissionRequester;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxAuthActivity;
import com.ralrilor.app.filemanager.ui.activity.dropbox.DropBoxFilesActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.CloudDelegate;
import com.ralrilor.app.filemanager.ui.provider.CloudProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.CloudSelectDialog;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.util.ArrayList;
import java.util.List;

@LayoutId(value = R.layout.activity_cloud)
public class CloudActivity extends SelectActivity
    implements BottomAction.SelectionListener, BottomActionView.ActionListener {

  /**
   * Add button. It is turned and made unclickable while any item is selected, and it is hidden
   * when the empty view is shown.
   */
  private FloatingActionButton fab;
  private RecyclerView recyclerView;
  private LinearLayout emptyView;
  private PermissionDialog permissionDialog;

  private ComnAdapter<DocumentInfo> cloudAdapter;
  /**
   * One list instance, cleared and refilled by loadRoots and passed to the adapter on every
   * refresh.
   */
  private ArrayList<DocumentInfo> documents = new ArrayList<>();

  private TextView titleTip;

  /**
   * Request code 0 comes from DriveActivity and 1 from DropBoxAuthActivity; these must match the
   * codes used when those activities are started. Cancelled results or results without data add
   * nothing.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && data != null) {
      switch (requestCode) {
        case 0:
          addGoogleDrive(data);
          break;

        case 1:
          addDropBox(data);
          break;
      }
    }
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * The hardware back key is consumed when handleBackPress has something to undo; otherwise the
   * default behaviour closes the activity.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (handleBackPress()) {
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override protected void onResume() {
    super.onResume();
    refreshRoots();
  }

  /**
   * 处理返回键操作
   */
  private boolean handleBackPress() {
    // While the bottom action reports a running task, back only shows a toast, so the screen
    // cannot be left mid-task.
    if (getBottomAction().isTaskRunning()) {
      ToastUtils.showShort(R.string.deleting_file);
      return true;
    }

    // A second back press from a selection mode returns to NORMAL instead of leaving.
    if (getMode() != SelectActivity.NORMAL) {
      setMode(SelectActivity.NORMAL);
      return true;
    }

    return false;
  }

  @Override public void onSelectionChanged(List<DocumentInfo> checkedItemList) {
    refreshSelection();
  }

  /**
   * 更新选择状态
   */
  private void refreshSelection() {
    if (getMode() != SelectActivity.NORMAL) {
      // Picks mode 2 only when the list is non-empty and every item is selected, otherwise mode 1;
      // for example, 3 rows with 3 selected gives 2, and 3 rows with 1 selected gives 1.
      setMode((cloudAdapter.getItems().size() != 0 && cloudAdapter.getItems().size() == getBottomAction()
          .getSelects().size()) ? 2 : 1);
    }
    cloudAdapter.notifyDataSetChanged();
  }

  /**
   * 根据 rootId 查询数据库中的_id
   */
  private int findRowId(String rootId) {
    // Returns 0 when no row matches or the query fails, so callers treat 0 as "not found" and skip
    // the update or delete.
    Cursor cursor = null;
    int id = 0;
    try {
      cursor = getContentResolver().query(CloudProvider.getCloudUri(), null, null, null, null);
      // Walks every row and compares root_id one by one; the first match wins.
      while (cursor != null && cursor.moveToNext()) {
        String uuid = DocumentInfo.getCursorString(cursor, "root_id");
        if (uuid.equals(rootId)) {
          id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
          break;
        }
      }
    } catch (Exception e) {
      Log.w("SRLog", "Failed to load some roots from com.ralrilor.app.filemanager.cloud: " + e);
    } finally {
      FileHelper.closeCursor(cursor);
    }

    return id;
  }

  /**
   * Tracks whether the fab is in its rest pose, so the collapse animation plays only once while
   * the selection grows.
   */
  boolean fabExpanded = true;

  /**
   * fab 收缩或展开
   */
  private void rotateFab(int size) {
    // The rotation pivots at 76dp by 50dp, both converted to pixels. setFillAfter keeps the fab in
    // its end pose after the 500 ms animation.
    if (size > 0 && fabExpanded) {
      RotateAnimation rotate = new RotateAnimation(0, 100, ConvertUtils.dp2px(76), ConvertUtils.dp2px(50));
      rotate.setDuration(500);
      rotate.setFillAfter(true);
      fab.startAnimation(rotate);
      fab.setClickable(false);
      fabExpanded = false;
    } else if (size == 0) {
      RotateAnimation rotate = new RotateAnimation(-260, -360, ConvertUtils.dp2px(76), ConvertUtils.dp2px(50));
      rotate.setDuration(500);
      rotate.setFillAfter(true);
      fab.startAnimation(rotate);
      fab.setClickable(true);
      fabExpanded = true;
    }
  }

  /**
   * 展示Add弹窗
   */
  private void showAddDialog() {
    new CloudSelectDialog(CloudActivity.this, new CloudSelectDialog.OnCloudSelectListener() {
      @Override public void onCloudSelected(int cloudType) {
        // Cloud type 1 opens the Google Drive flow with request 0 and type 2 opens the Dropbox
        // flow with request 1; other values do nothing.
        switch (cloudType) {
          case 1:
            Intent intent = new Intent(CloudActivity.this, DriveActivity.class);
            startActivityForResult(intent, 0);
            break;
          case 2:
            Intent intent1 = new Intent(CloudActivity.this, DropBoxAuthActivity.class);
            startActivityForResult(intent1, 1);
            break;
        }
      }
    });
  }

  /**
   * 添加google drive
   */
  private void addGoogleDrive(Intent data) {
    ContentValues rootValues = new ContentValues();
    String displayName = data.getStringExtra("DisplayName");
    // A missing DisplayName extra inserts nothing and shows no toast.
    if (displayName != null) {
      int index = displayName.lastIndexOf("@");
      if (index != -1) {
        displayName = displayName.substring(0, index);
      }
      // Stored in seconds, not milliseconds.
      rootValues.put("lastModified", System.currentTimeMillis() / 1000);
      rootValues.put("path", "net://" + displayName + "@googledrive/");
      rootValues.put("title", displayName);
      // authority and root_id both keep the full unstripped DisplayName, and root_id is what later
      // rename and delete calls match on.
      rootValues.put("authority", data.getStringExtra("DisplayName"));
      rootValues.put("root_id", data.getStringExtra("DisplayName"));
      // flags 0 marks a Google Drive row; loadRoots maps it back to the "google drive" mime type
      // and openRoot sends it to CloudContentActivity.
      rootValues.put("flags", 0);
      getContentResolver().insert(CloudProvider.getContentUri(), rootValues);
      ToastUtils.showShort(getString(R.string.cloud_add_success));
      refreshRoots();
    }
  }

  /**
   * 添加drop box
   */
  private void addDropBox(Intent data) {
    ContentValues rootValues = new ContentValues();
    rootValues.put("lastModified", System.currentTimeMillis() / 1000);
    // The path and title come from the display name, authority holds the access token and root_id
    // holds the account uid.
    rootValues.put("path", "net://" + data.getStringExtra(DropBoxAuthActivity.EXTRA_DISPLAY_NAME) + "@dropbox/");
    rootValues.put("title", data.getStringExtra(DropBoxAuthActivity.EXTRA_DISPLAY_NAME));
    rootValues.put("authority", data.getStringExtra(DropBoxAuthActivity.EXTRA_ACCESS_TOKEN));
    rootValues.put("root_id", data.getStringExtra(DropBoxAuthActivity.EXTRA_UID));
    // flags 1 marks a Dropbox row; openRoot sends such rows to DropBoxFilesActivity.
    rootValues.put("flags", 1);
    getContentResolver().insert(CloudProvider.getContentUri(), rootValues);
    ToastUtils.showShort(getString(R.string.cloud_add_success));
    refreshRoots();
  }

  /**
   * 打开云盘
   */
  private void openRoot(DocumentInfo info) {
    Intent intent;
    // Every flag value other than 1 opens the generic cloud content screen.
    if (info.flags == 1) {
      intent = new Intent(CloudActivity.this, DropBoxFilesActivity.class);
    } else {
      intent = new Intent(CloudActivity.this, CloudContentActivity.class);
    }
    intent.putExtra("info", info);
    startActivity(intent);
  }

  /* *
   * 云盘重命名
   */
  private void renameCloud(List<DocumentInfo> checkedItemList) {
    // Only the first checked item is renamed, even when several are selected.
    final DocumentInfo doc = checkedItemList.get(0);
    getDialog().showRenameDialog(doc.displayName, new PermissionDialog.PermissionDialogListener() {
      @Override public void onCancel() {
      }

      @Override public void onConfirm() {
        String displayName = getDialog().getEditText().getText().toString().trim();
        ContentValues rootValues = new ContentValues();
        rootValues.put("lastModified", System.currentTimeMillis() / 1000);
        rootValues.put("title", displayName);
        // The path is rebuilt from the new name for the two known mime types; for any other type
        // it is left unchanged.
        if ("dropbox".equals(doc.mimeType)) {
          rootValues.put("path", "net://" + displayName + "@dropbox/");
        } else if ("google drive".equals(doc.mimeType)) {
          rootValues.put("path", "net://" + displayName + "@googledrive/");
        }
        Log.i("SRLog", "renameCloud:" + doc.rootId);
        int rowId = findRowId(doc.rootId);
        if (rowId != 0) {
          // The row id in the URI and the root_id selection must both match for the update to
          // apply.
          int update = getContentResolver()
              .update(ContentUris.withAppendedId(CloudProvider.getContentUri(), rowId), rootValues,
                  "root_id=?", new String[] { doc.rootId });
          // The list reloads only when a row actually changed, but the dialog closes in every
          // case.
          if (update > 0) {
            refreshRoots();
          }
          getDialog().dismiss();
        } else {
          getDialog().dismiss();
        }
      }
    });
  }

  /**
   * 显示云盘属性
   */
  private void openCloud(List<DocumentInfo> checkedItemList) {
    final DocumentInfo doc = checkedItemList.get(0);
    // Opening from the property dialog closes the dialog before the account is opened.
    getMoreMenu().bindCloudInfo(doc, CloudActivity.this, new PropertyDialog.OnPropertyActionListener() {
      @Override public void onAction() {
        Log.i("SRLog", "打开云盘");
        getDialog().dismiss();
        openRoot(doc);
      }
    });
  }

  /**
   * 删除云盘
   */
  private void deleteCloud(final List<DocumentInfo> checkedItemList) {

    getDialog().showConfirmDialog(R.string.cloud_delete, new PermissionDialog.PermissionDialogListener() {
      @Override public void onCancel() {
      }

      @Override public void onConfirm() {
        // Each checked account is looked up and deleted separately, and the list reloads after
        // every successful delete.
        for (DocumentInfo doc : checkedItemList) {
          int rowId = findRowId(doc.rootId);
          if (rowId != 0) {
            int update = getContentResolver()
                .delete(ContentUris.withAppendedId(CloudProvider.getContentUri(), rowId), "root_id=?",
                    new String[] { doc.rootId });
            if (update > 0) {
              refreshRoots();
            }
          } else {
            getDialog().dismiss();
            return;
          }
        }
        ToastUtils.showShort(R.string.delete_success);
        getDialog().dismiss();
      }
    });
  }

  @Override protected BottomAction createBottomAction() {
    BottomAction bottomAction = BottomAction.create(this);
    // These ids must match the cases in onAction: 6 renames, 1 deletes and 3 shows properties.
    bottomAction.setActions(new int[] { 6, 1, 3 });
    bottomAction.setActionListener(this);
    bottomAction.setSelectionListener(this);

    bottomAction.getActionView().setCountChangeListener(new BottomActionView.CountChangeListener() {
      @Override public void onCountChanged(int count) {
        // Rotates the fab from the current selected item count rather than from the count passed
        // to this listener.
        rotateFab(getSelectedItems().size());
      }
    });
    return bottomAction.show();
  }

  @Override protected String getTitleText() {
    return getString(R.string.cloud_storage);
  }

  @Override public boolean onAction(View view, int action, List<DocumentInfo> docs) {
    boolean handled = true;
    switch (action) {
      case 6:
        Log.i("SRLog", "ACTION_SHARE 重命名");
        renameCloud(docs);
        break;
      case 1:
        Log.i("SRLog", "ACTION_DELETE 删除");
        deleteCloud(docs);
        break;
      case 3:
        Log.i("SRLog", "ACTION_PROPERTY 属性");
        openCloud(docs);
        break;
      // Returning false lets the caller handle actions this screen does not know.
      default:
        handled = false;
        break;
    }
    return handled;
  }

  @Override protected void initTitleBars() {
    super.initTitleBars();
    titleBar.setLeftClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The title bar back arrow follows the same rules as the hardware back key.
        if (!handleBackPress()) {
          finish();
        }
      }
    });
    titleBar.setRightClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Each tap cycles NORMAL, then MANAGE, then SELECT_ALL, then back to NORMAL.
        if (getMode() == SelectActivity.NORMAL) {
          setMode(SelectActivity.MANAGE);
        } else if (getMode() == SelectActivity.MANAGE) {
          setMode(SelectActivity.SELECT_ALL);
        } else if (getMode() == SelectActivity.SELECT_ALL) {
          setMode(SelectActivity.NORMAL);
        }
      }
    });

    titleBar.setTitle(getTitleText());
    titleBar.setRightText(R.string.select);
    fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showAddDialog();
      }
    });

    recyclerView = (RecyclerView) findViewById(R.id.rv_file);
    emptyView = (LinearLayout) findViewById(R.id.ll_empty);
    titleTip = (TextView) findViewById(R.id.tv_title_tip);
    // These shortcut views start the same two flows as the add dialog and must use the same
    // request codes.
    findViewById(R.id.tv_google_drive).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(CloudActivity.this, DriveActivity.class);
        startActivityForResult(intent, 0);
      }
    });
    findViewById(R.id.tv_dropbox).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent intent = new Intent(CloudActivity.this, DropBoxAuthActivity.class);
        startActivityForResult(intent, 1);
      }
    });

    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    final DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    decoration.setDrawable(getResources().getDrawable(R.drawable.shape_devider_file_list));
    recyclerView.addItemDecoration(decoration);
    cloudAdapter = new ComnAdapter<DocumentInfo>(this).addCell(new CloudDelegate(this)).setListener(
        new OnItemClickListener() {
          @Override
          public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
            DocumentInfo info = cloudAdapter.getItems().get(position);
            openRoot(info);
          }

          // Returning true consumes long presses without taking any other action.
          @Override public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
            return true;
          }
        });
    recyclerView.setAdapter(cloudAdapter);
    // Also registers the adapter with the base class, which notifies it in refreshActions.
    setAdapter(cloudAdapter);
    refreshRoots();
    // Requests contacts permissions on start when they are missing; denial is handled in
    // requestPermissions.
    if (!PermissionUtils.isGranted(PermissionConstants.getPermissions(PermissionConstants.CONTACTS))) {
      requestPermissions(PermissionConstants.CONTACTS);
    }
  }

  private void loadRoots() {

    // Clearing first makes each load replace the list instead of appending duplicates.
    documents.clear();
    final ContentResolver resolver = getContentResolver();
    Log.i("SRLog", "includeCloudRoot");
    Cursor cursor = null;
    try {
      // Sorting by _id DESC puts the most recently added account first.
      cursor = resolver.query(CloudProvider.getContentUri(), null, null, null, "_id DESC");
      while (cursor.moveToNext()) {
        String rootId = DocumentInfo.getCursorString(cursor, "root_id");
        Log.i("SRLog", "rootId:" + rootId);
        DocumentInfo info = new DocumentInfo();
        info.rootId = rootId;
        info.authority = DocumentInfo.getCursorString(cursor, "authority");
        info.displayName = DocumentInfo.getCursorString(cursor, "title");
        // lastModified is read as a string and parsed, so a non-numeric value lands in the catch
        // and ends the load early.
        info.lastModified = Long.parseLong(DocumentInfo.getCursorString(cursor, "lastModified"));
        info.path= DocumentInfo.getCursorString(cursor, "path");
        info.flags = DocumentInfo.getCursorInt(cursor, "flags");
        // The mime type derived here is what renameCloud uses to rebuild the path.
        if (info.flags == 1) {
          info.mimeType = "dropbox";
        } else if (info.flags == 0) {
          info.mimeType = "google drive";
        }
        documents.add(info);
      }
    } catch (Exception e) {
      Log.w("SRLog", "Failed to load some roots from com.ralrilor.app.filemanager.cloud: " + e);
    } finally {
      FileHelper.closeCursor(cursor);
    }
  }

  @Override protected void refreshActions() {
    if (getMode() == SelectActivity.NORMAL) {
      // Leaving selection mode drops any selected items before the title bar is reset.
      getBottomAction().clearSelection();
      if (titleBar != null) {
        titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow))
            .setTitle(titleBar.getTitle())
            .setRightText(R.string.select);
        titleBar.setRightVisiable(false);
      }
    } else if (getMode() == SelectActivity.MANAGE) {
      if (titleBar != null) {
        // The title shows the number of selected items, for example 2 selected fills the
        // selected_num format with "2".
        titleBar.setRightText(R.string.select_all)
            .setTitle(String.format(getString(R.string.selected_num), getSelectedItems().size() + ""))
            .setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel))
            .setTitle(titleBar.getTitle());
        titleBar.setRightVisiable(false);
      }
    } else if (getMode() == SelectActivity.SELECT_ALL) {
      // SELECT_ALL selects every item through the base class before the title bar is updated.
      selectAllItems();
      if (titleBar != null) {
        titleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
        titleBar.setRightVisiable(false);
        titleBar.setRightText(R.string.cancle_select_all);
      }
    }
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * 刷新云盘
   */
  private void refreshRoots() {
    // The load must finish before setItems, because the adapter gets the same list instance that
    // loadRoots fills.
    loadRoots();
    cloudAdapter.setItems(documents);
  }

  /**
   * True shows the empty view with the cloud choices and hides the fab and the title bar's right
   * action; false does the reverse.
   */
  @Override protected void setRightVisible(boolean isHide) {
    super.setRightVisible(isHide);
    emptyView.setVisibility(isHide ? View.VISIBLE : View.GONE);
    fab.setVisibility(isHide ? View.GONE : View.VISIBLE);
    titleTip.setText(isHide ? R.string.select_cloud_service : R.string.added_cloud_service);
    if (isHide && titleBar != null) {
      titleBar.setRightVisiable(false);
    } else if (titleBar != null) {
      titleBar.setRightVisiable(true);
    }
  }

  public void requestPermissions(String... permissions) {
    PermissionRequester.request(new PermissionUtils.FullCallback() {

      @Override public void onDenied(List<String> permanentlyDenied, List<String> denied) {
        // Only a denial of GET_ACCOUNTS opens the dialog; other denied permissions are ignored
        // here.
        boolean checkStorage = denied.contains("android.permission.GET_ACCOUNTS");
        final boolean checkStorageForever = permanentlyDenied.contains("android.permission.GET_ACCOUNTS");
        Log.i("SRLog", "denied:" + checkStorage + " deniedForever:" + checkStorageForever);
        // Both flags are already computed, so the non-short-circuit OR gives the same result as
        // ||.
        if (checkStorage | checkStorageForever) {
          getPermissionDialog().show(checkStorageForever, new PermissionDialog.PermissionDialogListener() {
            @Override public void onCancel() {
              // Cancelling the permission dialog closes the whole screen.
              finish();
            }

            @Override public void onConfirm() {
              getPermissionDialog().dismiss();
              // A permanent denial cannot be asked for again, so the app settings page is opened
              // and the screen closes; otherwise the request is repeated.
              if (checkStorageForever) {
                AppUtils.launchAppDetailsSettings();
                finish();
              } else {
                requestPermissions(PermissionConstants.CONTACTS);
              }
            }
          });
        }
      }

      @Override public void onGranted(List<String> permissionsGranted) {
        onPermissionGranted();
      }
    }, permissions);

  }

  private void onPermissionGranted() {
  }

  /**
   * Created on first use and reused afterwards, so repeated denials share one dialog.
   */
  public PermissionDialog getPermissionDialog() {
    if (permissionDialog == null) {
      permissionDialog = new PermissionDialog(this);
    }
    return permissionDialog;
  }

}
