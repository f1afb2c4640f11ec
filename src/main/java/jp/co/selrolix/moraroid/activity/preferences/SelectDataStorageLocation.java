/*
 * Shows a settings screen where the user picks where downloaded data is stored, as a single-choice
 * radio list built from the StorageType values. The checked row is always read from the default
 * shared preferences. Tapping a row first checks the download queue, and an alert blocks the
 * change unless its first entry is waiting, complete or in error. Choosing PRIVATE resets the
 * tracks of that entry's download group, clears both temp directories and records PRIVATE in
 * preferences and in the StorageLocation singleton. Choosing EXTERNAL requests permissions if
 * needed and opens the system folder picker; only a returned tree URI triggers the same reset and
 * records EXTERNAL together with that URI.
 */
package jp.co.selrolix.moraroid.activity.preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackBean;
import jp.co.selrolix.moraroid.activity.download.bean.DownloadTrackListBean;
import jp.co.selrolix.moraroid.activity.download.db.DownloadTrackDao;
import jp.co.selrolix.moraroid.activity.download.service.DownloadService;
import jp.co.selrolix.moraroid.activity.download.service.IDownloadService;
import jp.co.selrolix.moraroid.core.MoraActivity;
import jp.co.selrolix.moraroid.fragment.dialog.AlertDialogFragment;
import jp.co.selrolix.moraroid.util.MLog;
import jp.co.selrolix.moraroid.util.PermissionUtil;
import jp.co.selrolix.moraroid.widget.ListViewAdapter;
import jp.co.selrolix.moratouch.R;

public class SelectDataStorageLocation extends MoraActivity {

    private ListViewAdapter mAdapter;
    private Dialog mDialog;
    protected IDownloadService mService;

    @Override
    public void customOnCreate() throws Exception {
        colorId = 3;
        setContentView(R.layout.preference_select_data_storage_location);

        // ActionBarのカスタマイズ
        Toolbar toolbar = (Toolbar) findViewById(R.id.mora_toolbar);
        setSupportActionBar(toolbar);
        //カスタムタイトルの指定
        showActionBar();
        setToolBarTitle(getTitle().toString());
        setBackToolBar();

        mRetryType = 1;

        setListView();
    }

    @Override
    public void customOnResume() throws Exception {
        super.customOnResume();

        if (mListView != null) {
            // Rebuilding the adapter makes every row re-read the saved preference, so a location
            // stored while another screen was in front shows as checked.
            setListView();
        }
    }

    @Override
    protected void menuSelectHome() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onStop() {
        // Dismisses the dialog held in mDialog, if any, before the activity stops.
        dismissDialog();

        super.onStop();
    }

    private void setListView() {

        mListView = findViewById(R.id.Preferences_Storage_ListView);
        // Single choice mode is set, but each radio button's state comes from getView reading the
        // preference, not from the list's own checked item.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(this);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row position doubles as an index into StorageType.values(), because the
                // adapter adds rows in enum order.
                adapter.setSelectedIndex(position);
            }
        });
        mListView.setAdapter(adapter);
        setBGColor(mListView);
        // A cache colour hint of 0 is transparent, so the background set by setBGColor stays
        // visible while scrolling.
        mListView.setCacheColorHint(0);
    }

    /**
     * Items are the enum constant names in declaration order; getView shows each type's title
     * string resource rather than the item text.
     */
    public final class SingleChoiceAdapter extends ArrayAdapter<String> {
        private final LayoutInflater mInflater;

        SingleChoiceAdapter(Context context) {
            // A resource id of 0 is passed because getView inflates its own row layout.
            super(context, 0);
            mInflater = LayoutInflater.from(context);

            // リストを設定する
            List<String> list = new ArrayList<String>();
            for (StorageType type : StorageType.values()) {
                list.add(type.name());
            }
            addAll(list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.preference_content_radiobutton,
                        parent, false);
            } else {
                view = convertView;
            }
            // The stored type is read for every row, so the checked radio always matches what is
            // saved, not the row that was last tapped.
            StorageType registedType = getRegistedType();
            StorageType type = StorageType.values()[position];

            TextView text = view.findViewById(R.id.Title);
            text.setText(type.getValue());
            setText1Color((TextView) view.findViewById(R.id.Title));

            RadioButton radioButton = (RadioButton) view
                    .findViewById(R.id.RadioButton);
            // If the preference holds a name getType does not recognise, it returns null and no
            // row is checked.
            radioButton.setChecked(type == registedType);

            return view;
        }

        private StorageType getRegistedType() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SelectDataStorageLocation.this);
            // The default is PRIVATE when the key has never been written.
            String sDataStorageLocation = preferences.getString(getResources().getString(R.string.KEY_SELECT_DATA_STORAGE_LOCATION), StorageType.PRIVATE.name());
            StorageType sType = StorageType.getType(sDataStorageLocation);

            return sType;
        }

        void setSelectedIndex(int position) {
            // ダウンロード中か中断されたアイテムが存在するか確認
            Context context = getApplicationContext();
            DownloadTrackDao containerDao = new DownloadTrackDao(context, false);
            DownloadTrackListBean downloadTrackList;
            try {
                downloadTrackList = containerDao.getListForUi();
            } finally {
                // The DAO is closed even if the query throws; such an exception then propagates
                // out of setSelectedIndex before any change is made.
                containerDao.close();
            }

            // アイテムが存在すればダイアログを表示して弾く
            boolean canChangeStorage;
            // Only the first entry of the list is inspected. For example, if it is STATUS_COMPLETE
            // the change is allowed, if it has any other status the alert is shown and nothing is
            // saved, and an empty list also allows the change.
            if (downloadTrackList.size() > 0) {
                DownloadTrackBean bean = downloadTrackList.getByIndex(0);
                // 状態 0, 5, 6 のときだけ変更を許可する
                if (bean.getStatus() == DownloadTrackBean.STATUS_WAITING
                        || bean.getStatus() == DownloadTrackBean.STATUS_COMPLETE
                        || bean.getStatus() == DownloadTrackBean.STATUS_ERROR
                )
                    canChangeStorage = true;
                else
                    canChangeStorage = false;
            } else
                canChangeStorage = true;

            if (!canChangeStorage) {
                showAlertDialog(null, getString(R.string.TIT_CANT_CHANGE_STORAGE_DIAROG));
                return;
            }

            // Only PRIVATE is applied right away; EXTERNAL is saved later in onActivityResult,
            // once the picker returns a folder.
            StorageType type = StorageType.values()[position];
            if (type.name().equals(StorageType.PRIVATE.name())) {
                DownloadTrackDao containerDao2 = new DownloadTrackDao(SelectDataStorageLocation.this, true);
                try {
                    DownloadTrackListBean listBean = containerDao2.getListForUi();
                    DownloadTrackBean trackBean = listBean.getByIndex(0);
                    // Only tracks sharing the download group id of the first listed item are
                    // reset, not every row in the table.
                    String downloadGroupId = trackBean.getDownloadGroupId();
                    listBean = containerDao2.getListByDownloadGroupId(downloadGroupId);
                    List<DownloadTrackBean> trackList = listBean.getList();
                    for (DownloadTrackBean trackBean2 : trackList) {
                        // Each track goes back to waiting with the ERROR_SYSTEM code and both
                        // paths cleared, so none keeps pointing at files that the cleanup below
                        // deletes.
                        trackBean2.setStatus(DownloadTrackBean.STATUS_WAITING, DownloadTrackBean.ERROR_SYSTEM);
                        trackBean2.setDownloadTempPath(null); // 一時ファイル解凍先ディレクトリ名
                        trackBean2.setDownloadPath(null);
                        containerDao2.update(trackBean2);
                    }

                } catch (Exception e) {
                    MLog.d(e.getMessage(), e);
                } finally {
                    containerDao2.close();
                }

                // 状態テーブルをすべて戻したのでファイルの掃除
                DownloadService.clearTempDirectory(SelectDataStorageLocation.this);
                DownloadService.clearTempDirectoryExternal(SelectDataStorageLocation.this);

                // The choice is stored twice: in the default preferences read by getView, and in
                // the StorageLocation file.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SelectDataStorageLocation.this);
                preferences
                        .edit()
                        .putString(
                                getResources().getString(
                                        R.string.KEY_SELECT_DATA_STORAGE_LOCATION),
                                StorageType.PRIVATE.name()).apply();
                StorageLocation storageLocation = StorageLocation.getInstance();
                // Loading first keeps the URI already saved on disk, since save rewrites the whole
                // object; the PRIVATE branch changes only the location.
                storageLocation.load(SelectDataStorageLocation.this);
                storageLocation.setLocation(StorageType.PRIVATE.name());
                storageLocation.save(SelectDataStorageLocation.this);
            }
            // Rows re-read the preference, so after PRIVATE the check moves; after tapping
            // EXTERNAL the old row stays checked until a folder is saved.
            notifyDataSetChanged();

            if (type == StorageType.EXTERNAL) {
                showSafPicker();
            }
        }
    }

    private void showSafPicker() {
        // When any permission is missing, a request is made instead; onRequestPermissionsResult
        // opens the picker once everything is granted.
        if (!PermissionUtil.hasAllPermissionGranted(this)) {
            PermissionUtil.request(this);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The request code is the ordinal of REQUEST_SAF_PICKER, which onActivityResult
            // matches before acting.
            startActivityForResult(intent, PermissionUtil.EnumRequestCode.REQUEST_SAF_PICKER.ordinal());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dialog offers the app details settings screen, where the permission can still be
        // granted by hand; cancel and the negative button do nothing.
        if (!PermissionUtil.hasAllPermissionGranted(this)) {
            if (!PermissionUtil.shouldShowRequestPermissionRationale(this)) {
                // 再表示しない許可ダイアログがチェックされた
                showAlertDialog(0, null, getString(R.string.STORAGE_PERMISSION_DIALOG_TEXT_CHANGE),
                        getString(R.string.STORAGE_PERMISSION_DIALOG_OK), getString(R.string.STORAGE_PERMISSION_DIALOG_CANCEL),
                        false, new AlertDialogFragment.AlertDialogListener() {
                            @Override
                            public void onAlertDialogPositiveClick() {
                                // OKでアプリ設定画面起動
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                // The settings screen is started with FLAG_ACTIVITY_NEW_TASK so it
                                // opens in its own task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void onAlertDialogCancel() {

                            }

                            @Override
                            public void onAlertDialogNegativeClick() {

                            }
                        });
            }
        }

        // This check ignores requestCode, so any permission result that leaves all permissions
        // granted opens the picker.
        if (PermissionUtil.hasAllPermissionGranted(this)) {
            showSafPicker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and a cancelled picker leave the saved location unchanged.
        if (requestCode != PermissionUtil.EnumRequestCode.REQUEST_SAF_PICKER.ordinal()) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // URI 決定

        Uri uri = data.getData();
        // A null URI saves nothing.
        if (uri != null) {
            // パーミッション継続の手続き
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // This runs the same group reset and temp cleanup as the PRIVATE branch before
            // EXTERNAL is recorded.
            DownloadTrackDao containerDao2 = new DownloadTrackDao(SelectDataStorageLocation.this, true);
            try {
                DownloadTrackListBean listBean = containerDao2.getListForUi();
                DownloadTrackBean trackBean = listBean.getByIndex(0);
                String downloadGroupId = trackBean.getDownloadGroupId();
                listBean = containerDao2.getListByDownloadGroupId(downloadGroupId);
                List<DownloadTrackBean> trackList = listBean.getList();
                for (DownloadTrackBean trackBean2 : trackList) {
                    trackBean2.setStatus(DownloadTrackBean.STATUS_WAITING, DownloadTrackBean.ERROR_SYSTEM);
                    trackBean2.setDownloadTempPath(null); // 一時ファイル解凍先ディレクトリ名
                    trackBean2.setDownloadPath(null);
                    containerDao2.update(trackBean2);
                }

            } catch (Exception e) {
                MLog.d(e.getMessage(), e);
            } finally {
                containerDao2.close();
            }

            // 状態テーブルをすべて戻したのでファイルの掃除
            DownloadService.clearTempDirectory(SelectDataStorageLocation.this);
            DownloadService.clearTempDirectoryExternal(SelectDataStorageLocation.this);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SelectDataStorageLocation.this);
            preferences
                    .edit()
                    .putString(
                            getResources().getString(
                                    R.string.KEY_SELECT_DATA_STORAGE_LOCATION),
                            StorageType.EXTERNAL.name()).apply();
            StorageLocation storageLocation = StorageLocation.getInstance();
            storageLocation.load(SelectDataStorageLocation.this);
            storageLocation.setLocation(StorageType.EXTERNAL.name());
            // EXTERNAL is recorded together with the chosen tree URI as a string.
            storageLocation.setUri(uri.toString());
            storageLocation.save(SelectDataStorageLocation.this);
        }
    }

    private void dismissDialog() {
        // The reference is cleared after dismissing, so a later call does nothing.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
