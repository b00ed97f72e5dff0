/*
 * Shows the stored upload files in a grid and lets the user pick a local file, start, repeat,
 * cancel or delete its upload, and share, copy or open the resulting link. A picked file comes
 * back in onActivityResult, is saved through FileManagementService.merge, handed to UploadService
 * as an Intent extra and put at the head of the adapter's list. Upload progress comes back on the
 * "FileToNet_upload_client" broadcast, which clientBroadcast applies to that same list by
 * replacing the matching entry in place. On every resume the list is reloaded from storage, and
 * FileValidator asks each server which sessions it has dropped so those records can be deleted.
 * Per-file menu actions read fileForContextMenuAction, so onContextClick must set it before any of
 * those menu items is handled.
 */
package com.ixdalio.filetonet.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.symedor.ads.AdsApp;
import com.symedor.ads.AdsUtils;
import com.ixdalio.filetonet.R;
import com.ixdalio.filetonet.UploadService;
import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;
import com.ixdalio.filetonet.exception.RepeatUploadNetworkException;
import com.ixdalio.filetonet.service.FileManagementService;
import com.ixdalio.filetonet.service.LocalContext;
import com.ixdalio.filetonet.service.NetworkManagementService;
import com.ixdalio.filetonet.utils.LogUtil;
import com.ixdalio.filetonet.utils.Unpacker;
import com.ixdalio.filetonet.view.adapter.AbstractFilesAdapter;
import com.ixdalio.filetonet.view.adapter.FilesAdapter;
import com.ixdalio.filetonet.view.fragment.AboutDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prpaha.utilcommons.StringUtils;
import ru.prpaha.utilcommons.Utils;
import ru.prpaha.utilcommons.filesystem.filedialog.FileDialog;
import ru.prpaha.viewcommons.utils.DisplayUtils;

/**
 * Toolbar items, popup menus and the old-style context menu all end up in onOptionsItemSelected,
 * so one switch handles every menu action here.
 */
public class MainActivity extends AppCompatActivity {

    public static final String NEED_REFRESH_FILES_PARAM = "need_refresh_files";

    /**
     * Id passed to showDialog and matched in onCreateDialog; any other id is left to the base
     * class.
     */
    private static final int REMOVE_DLG = 100;

    /**
     * Matched in onActivityResult to tell the FileDialog result apart from any other result.
     */
    private static final int PICK_FILE_REQ = 1000;// request identifier always > 0

    /**
     * Shared settings holder used here for the program version, temp directory path, user id and
     * rate state.
     */
    private LocalContext lContext;

    private GridView filesList;
    /**
     * Placeholder that is visible only while the file list is empty; its visibility is set again
     * after each reload and removal.
     */
    private View addFileWrapper;

    /**
     * Every handler in this class edits the list returned by getFiles directly; the grid shows a
     * change only after notifyDataSetChanged.
     */
    private AbstractFilesAdapter adapter;
    private FileManagementService fileManagementService;
    private NetworkManagementService networkManagementService;

    /**
     * Only one of the two clipboard managers is set, chosen in init by SDK level; copyToBuffer
     * uses the same SDK check to pick it.
     */
    private android.text.ClipboardManager oldClipboardManager;
    private ClipboardManager newClipboardManager;

    /**
     * Set only on Honeycomb and later, where popup menus are used; on older versions both stay
     * null.
     */
    private PopupMenuListener popupMenuListener;
    private MainMenuListener mainMenuListener;

    /**
     * File whose tile opened the menu; read later by the menu handlers and the remove dialog, and
     * cleared after a repeat upload, a device removal or a successful server deletion.
     */
    private StoredFile fileForContextMenuAction;

    /**
     * Ad views; found only when the layout contains adsBlock, otherwise left null, and
     * adsBroadcast then returns early.
     */
    private View adsBlock;
    private TextView adsText;
    private TextView adsDescription;
    private TextView adsClickText;
    private ImageView adsIcon;

    /**
     * Click handler that opens FileDialog to pick one file; the chosen path comes back to
     * onActivityResult under PICK_FILE_REQ.
     */
    public void getFileForUpload(View v){
        Intent intent = new Intent(getApplicationContext(), FileDialog.class);
        //displays the full path of the current directory in the title
        intent.putExtra("OPTION_CURRENT_PATH_IN_TITLEBAR", true);
        // Can user select a file or directory or both
        intent.putExtra("SELECT_MODE", 0);
        //makes "Selection is finished in one click" feature
        intent.putExtra("OPTION_ONE_CLICK_SELECT", true);
        //Not allows the user to create a new file in the current directory
        intent.putExtra("OPTION_ALLOW_CREATE", false);
        //Sets the starting layout
        intent.putExtra("layout_mode", 1);
        //Forces to start from the SD card
        intent.putExtra("START_FROM_SD", true);

        startActivityForResult(intent, PICK_FILE_REQ);
    }

    @SuppressLint("NewApi")
    public void onContextClick(View v){
        // The tile's tag must hold its StoredFile; it is kept in a field because the menu item is
        // handled after this method returns.
        fileForContextMenuAction = (StoredFile) v.getTag();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
            popupMenu.setOnMenuItemClickListener(popupMenuListener);

            Menu menu = popupMenu.getMenu();
            MenuInflater menuInflater = getMenuInflater();
            // Each status gets its own menu resource: UPLOADED and ERROR_CANCELED have dedicated
            // menus, and every other status falls back to file_menu.
            if (fileForContextMenuAction.getStatus().equals(UploadStatus.UPLOADED)){
                menuInflater.inflate(R.menu.uploaded_file_menu, menu);
            }else if (fileForContextMenuAction.getStatus().equals(UploadStatus.ERROR_CANCELED)){
                menuInflater.inflate(R.menu.error_file_menu, menu);
            }else{
                menuInflater.inflate(R.menu.file_menu, menu);
            }
            popupMenu.show();
        }else{
            // Before Honeycomb there is no PopupMenu, so the view's context menu is shown instead
            // and its items arrive through onContextItemSelected.
            v.showContextMenu();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Delegating here lets context menu items share the single switch in
        // onOptionsItemSelected.
        return onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the link in a viewer only for an uploaded file with a non-empty link; any other state
     * shows a not-available toast, and a tile without a tag does nothing.
     */
    public void onFileClick(View v){
        StoredFile file = (StoredFile) v.getTag();
        if (file != null) {
            if (file.getStatus().equals(UploadStatus.UPLOADED) && !StringUtils.isEmpty(file.getLink())) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(file.getLink()));
                startActivity(webIntent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.menu_not_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Per-file cases do nothing when no file was selected. Both cancel and remove only drop
        // the local record; the server copy is deleted only through the REMOVE_DLG dialog.
        switch (item.getItemId()){
            case R.id.tutorial:
                Intent tutorialIntent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(tutorialIntent);
                break;

            case R.id.about:
                AboutDialogFragment aboutDialogFragment = AboutDialogFragment.getInstance();
                aboutDialogFragment.show(getSupportFragmentManager(), "about");
                break;

            case R.id.exit:
                exit();
                break;

            case R.id.share_link:
                if (fileForContextMenuAction != null) {
                    shareLink(fileForContextMenuAction.getLink());
                }
                break;

            case R.id.copy_link:
                if (fileForContextMenuAction != null) {
                    copyToBuffer(fileForContextMenuAction.getLink());
                }
                break;

            case R.id.repeate_upload:
                if (fileForContextMenuAction != null) {
                    repeatUploadFile(fileForContextMenuAction);
                }
                break;

            case R.id.remove:
                if (fileForContextMenuAction != null) {
                    removeFile(fileForContextMenuAction);
                }
                break;

            case R.id.cancel:
                if (fileForContextMenuAction != null) {
                    removeFile(fileForContextMenuAction);
                }
                break;

            case R.id.remove_confirmation:
                // A managed dialog: onCreateDialog builds it the first time this id is shown and
                // the activity reuses it afterwards.
                showDialog(REMOVE_DLG);
                break;

        }


        // The result of the base class is returned for handled items as well as unhandled ones.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    public void showMenu(View v){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
            popupMenu.setOnMenuItemClickListener(mainMenuListener);
            Menu menu = popupMenu.getMenu();
            getMenuInflater().inflate(R.menu.main, menu);
            popupMenu.show();
        }else{
            v.showContextMenu();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case PICK_FILE_REQ:   // file picked in FileDialog
                // Any result other than RESULT_OK, such as the user backing out of FileDialog, is
                // ignored.
                if (resultCode == RESULT_OK) {
                    final String filePath = data
                            .getStringExtra("RESULT_FILE");
                    // An empty path, a missing file and a zero-length file are each rejected with
                    // a toast before anything is stored.
                    if (StringUtils.isEmpty(filePath)){
                        Toast.makeText(getApplicationContext(), R.string.error_get_file, Toast.LENGTH_LONG).show();
                    }else {
                        File prFile = new File(filePath);
                        if (!prFile.exists()){
                            Toast.makeText(getApplicationContext(), R.string.error_get_file, Toast.LENGTH_LONG).show();
                        }else {
                            if (prFile.length() == 0){
                                Toast.makeText(getApplicationContext(), R.string.error_length_file, Toast.LENGTH_LONG).show();
                            }else {
                                // New record built from the picked file's URI, length and name,
                                // with status NOT_UPLOADED and the current date.
                                StoredFile file = new StoredFile(null, Uri.fromFile(prFile),
                                        UploadStatus.NOT_UPLOADED, new Date(), null, 0, prFile, prFile.length(), prFile.getName());
                                // The record returned by merge replaces the local one, so the
                                // service and the grid both get the stored copy.
                                file = fileManagementService.merge(file);
                                Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
                                uploadService.putExtra(Intent.EXTRA_SUBJECT, file);
                                startService(uploadService);
                                // Inserted at index 0 so the newest file heads the grid.
                                adapter.getFiles().add(0, file);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        Toolbar mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);

        lContext = LocalContext.getInstance(getApplicationContext());

        // When the installed build differs from the stored program version, Unpacker runs from the
        // old version and the new one is saved, so the unpack happens once per version change.
        int programBuild = Utils.getProgramVersion(getApplicationContext());
        if (lContext.getProgramVersion() != programBuild){
            printDebug("Unpack from "+lContext.getProgramVersion()+" to "+programBuild);
            Unpacker unpacker = new Unpacker(getApplicationContext(), lContext.getProgramVersion());
            unpacker.unpack();
            lContext.setProgramVersion(programBuild);
        }

        // init must run before the list is built, because it sets the fileManagementService used
        // just below.
        init();

        filesList = (GridView) findViewById(R.id.filesList);

        List<StoredFile> files = fileManagementService.getFiles();
        adapter = new FilesAdapter(this, getLayoutInflater(), files);
        filesList.setAdapter(adapter);
        addFileWrapper = findViewById(R.id.add_file_wrapper);


        adsBlock = findViewById(R.id.adsBlock);
        // Some layouts have no ad block, so its child views are looked up only when the block is
        // found.
        if (adsBlock != null) {
            adsBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the AdsApp stored by adsBroadcast; before any ad arrives it is
                    // null and a click does nothing.
                    AdsApp app = (AdsApp) v.getTag();
                    if (app != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl()));
                        startActivity(i);
                        String yaParams = "{\"Click ads\":\"" + app.getName() + "\"}";
                        YandexMetrica.reportEvent("ITVA ads", yaParams);
                    }
                }
            });
            adsText = (TextView) findViewById(R.id.adsText);
            adsDescription = (TextView) findViewById(R.id.adsDescription);
            adsClickText = (TextView) findViewById(R.id.adsClickText);
            adsIcon = (ImageView) findViewById(R.id.adsIcon);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // For REMOVE_DLG the negative button drops only the local record, while the positive
        // button runs FileDeleter to delete on the server first; any other id goes to the base
        // class.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        switch (id){
            case REMOVE_DLG:
                adb.setTitle(R.string.remove_file_title);
                adb.setMessage(R.string.remove_file_info);
                adb.setNegativeButton(R.string.remove_from_device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fileForContextMenuAction != null) {
                            removeFile(fileForContextMenuAction);
                            fileForContextMenuAction = null;
                        }
                    }
                });
                adb.setPositiveButton(R.string.remove_from_server, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fileForContextMenuAction != null) {
                            // FileDeleter clears the selection itself, and only when the server
                            // deletion succeeds.
                            new FileDeleter(fileForContextMenuAction).execute();
                        }
                    }
                });
                dialog = adb.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, so any exception is
        // ignored here.
        try{
            // убираем регистрацию BroadcastReceiver
            unregisterReceiver(clientBroadcast);
        }catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad receiver is registered in onResume and removed here, so ad updates arrive only
        // while the activity is in the foreground.
        AdsUtils.getInstance(getApplicationContext()).onPause();
        try {
            unregisterReceiver(adsBroadcast);
        }catch (Exception e){

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts UploadService with no file extra on every resume.
        Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
        startService(uploadService);

        // Receives the upload service's status broadcasts under this fixed action string, handled
        // by clientBroadcast.
        IntentFilter clientBroadcastFilter = new IntentFilter(
                "FileToNet_upload_client");
        registerReceiver(clientBroadcast, clientBroadcastFilter);

        // Clears and refills the adapter's own list instead of replacing it, so the adapter keeps
        // the same list object.
        List<StoredFile> files = fileManagementService.getFiles();
        adapter.getFiles().clear();
        adapter.getFiles().addAll(files);
        adapter.notifyDataSetChanged();
        addFileWrapper.setVisibility((files.isEmpty() ? View.VISIBLE : View.INVISIBLE));

        // FileValidator then checks uploaded files against their servers in the background and
        // reloads the list if any were deleted.
        new FileValidator().execute();


        IntentFilter adsBroadCastFilter = new IntentFilter(AdsUtils.BROADCAST_ACTION);
        registerReceiver(adsBroadcast, adsBroadCastFilter);
        AdsUtils.getInstance(getApplicationContext()).onResume();

        // The rate dialog opens only if it has not been shown yet and the stored rate date plus a
        // fixed millisecond offset is already in the past.
        if (!lContext.shownRate() &&
                lContext.getRateDate().getTime()+259200000 < System.currentTimeMillis()){
            Intent rateIntent = new Intent(getApplicationContext(), RateDialog.class);
            startActivity(rateIntent);
        }
    }

    private void bannerInit(){
    }

    @SuppressLint("NewApi")
    private void copyToBuffer(String text){
        if (!StringUtils.isEmpty(text)){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                oldClipboardManager.setText(text);
            } else {
                ClipData clip = ClipData.newPlainText("download_link", text);
                newClipboardManager.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), R.string.copy_to_buffer_info, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    private void createPopupMenuListeners(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            popupMenuListener = new PopupMenuListener();
            mainMenuListener = new MainMenuListener();
        }
    }

    /**
     * Stops UploadService as well as finishing the activity, unlike leaving through the back
     * button, which only closes the screen.
     */
    private void exit(){
        // stop upload service
        Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
        stopService(uploadService);

        // close activity
        finish();
    }

    /**
     * Sets up the popup listeners, the two service singletons and the SDK-specific clipboard
     * manager; onCreate calls it before it reads any file data.
     */
    private void init(){
        createPopupMenuListeners();
        fileManagementService = FileManagementService.getFileManagementService(getApplicationContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            oldClipboardManager = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        } else {
            newClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        }
        networkManagementService = NetworkManagementService.getNetworkManagementService();
    }

    private void printDebug(Object obj){
        LogUtil.logDebug(obj, this);
    }

    /**
     * Deletes the stored record first, then deletes the file on disk only if its path lies under
     * the app's temp directory, so files picked from elsewhere stay on the device.
     */
    private void removeFile(StoredFile file){
        fileManagementService.delete(file);
        if (file.getFile() != null && file.getFile().getAbsolutePath().startsWith(lContext.getTempDirectoryPath()) &&
                file.getFile().exists()){
            file.getFile().delete();
        }
        // runOnUiThread runs the list change at once when already on the UI thread and posts it
        // otherwise, so this method works from any caller.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removal finds the entry through StoredFile equality, not by position.
                adapter.getFiles().remove(file);
                adapter.notifyDataSetChanged();
                addFileWrapper.setVisibility((adapter.getFiles().isEmpty() ? View.VISIBLE : View.INVISIBLE));
            }
        });
    }

    private void repeatUploadFile(StoredFile file){
        // Resets every upload field, including link, session, server URL, key, sizes and counters,
        // so the upload starts from scratch with status NOT_UPLOADED.
        file.setCountReps(0);
        file.setEndDate(null);
        file.setExpiryDate(null);
        file.setLink(null);
        file.setPartSize(0);
        file.setSecretKey(null);
        file.setServerUrl(null);
        file.setSessionId(null);
        file.setStatus(UploadStatus.NOT_UPLOADED);
        file.setUploadedSize(0);

        // The merged record is what the service receives, and the selection is cleared once the
        // upload has been handed over.
        file = fileManagementService.merge(file);
        Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
        uploadService.putExtra(Intent.EXTRA_SUBJECT, file);
        startService(uploadService);
        fileForContextMenuAction = null;
    }

    private void shareLink(String link){
        // Null or empty links are ignored; otherwise a plain-text send intent lets the user choose
        // where to share the link.
        if (!StringUtils.isEmpty(link)){
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
            startActivity(shareIntent);
        }
    }

    /**
     * Deletes a file's server copy off the UI thread, then removes the local record only on
     * success. doInBackground returns null when there is no file, false when there is no network,
     * no server URL or the call throws RepeatUploadNetworkException, and true otherwise.
     */
    private class FileDeleter extends AsyncTask<Void, Void, Boolean> {
        private StoredFile file;

        public FileDeleter(StoredFile file) {
            this.file = file;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (file == null){
                return null;
            }
            if (!networkManagementService.isNetworkAvailable()){
                return false;
            }
            if (StringUtils.isEmpty(file.getServerUrl())){
                return false;
            }
            try{
                networkManagementService.deleteFile(file, lContext.getUserId());
            }catch (RepeatUploadNetworkException e){
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null result skips both the removal and the failure toast.
            if (result != null){
                if (result){
                    removeFile(file);
                    if (fileForContextMenuAction != null && fileForContextMenuAction.equals(file)){
                        fileForContextMenuAction = null;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.fail_delete_file, Toast.LENGTH_LONG).show();
                }
            }
            // Orientation is locked in onPreExecute and unlocked here on every result path,
            // including null.
            DisplayUtils.unlockOrientation(MainActivity.this);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            DisplayUtils.lockOrientation(MainActivity.this);
            super.onPreExecute();
        }
    }

    /**
     * Groups uploaded files by server URL so that each server gets one validateFiles call with all
     * its files, collects the session ids it reports as deleted, and deletes those records in one
     * call. For example, files A and B on url1 and C on url2 make two calls; if url1 reports A's
     * session, one id is collected and true is returned.
     */
    private class FileValidator extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void... params) {
            List<StoredFile> files = fileManagementService.getUploadedFiles();
            Map<String, List<StoredFile>> urls = new HashMap<>();
            for (StoredFile f : files){
                // Files without a server URL are never sent for validation.
                if (!StringUtils.isEmpty(f.getServerUrl())){
                    if (!urls.containsKey(f.getServerUrl())){
                        urls.put(f.getServerUrl(), new ArrayList<StoredFile>());
                    }
                    urls.get(f.getServerUrl()).add(f);
                }
            }

            // sessions of files deleted on the servers
            List<String> result = new ArrayList<>();

            for (String url : urls.keySet()){
                // find expired files
                List<String> deletedFilesSessions = null;
                // A server that throws RepeatUploadNetworkException is logged and skipped, and the
                // other servers are still checked.
                try{
                    deletedFilesSessions = networkManagementService.validateFiles(url, urls.get(url));
                } catch (RepeatUploadNetworkException e) {
                    e.printStackTrace();
                }
                if (deletedFilesSessions != null){

                    result.addAll(deletedFilesSessions);
                }
            }

            // Returns true only when some record was deleted, which is what triggers the reload in
            // onPostExecute.
            if (result.isEmpty()) {
                return false;
            } else {
                fileManagementService.deleteAllBySessions(result);
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The list is reloaded from storage only when records were deleted, so an unchanged
            // result leaves the grid as it is.
            if (result){
                List<StoredFile> files = fileManagementService.getFiles();
                adapter.getFiles().clear();
                adapter.getFiles().addAll(files);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both popup listeners forward to onOptionsItemSelected; they differ only in which popup they
     * are attached to.
     */
    private class MainMenuListener implements PopupMenu.OnMenuItemClickListener{
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return onOptionsItemSelected(item);
        }
    }

    private class PopupMenuListener implements PopupMenu.OnMenuItemClickListener{
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return onOptionsItemSelected(item);
        }
    }

    /**
     * Applies upload service updates, keyed by the "action" extra, to the adapter's list. Each
     * update replaces the entry equal to the incoming StoredFile at its own position, so the grid
     * order is kept; only waiting_upload adds a file that is not yet listed, at the top.
     */
    private BroadcastReceiver clientBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)){
                    if (action.equals("waiting_upload")){
                        StoredFile file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);

                        // If the incoming file equals the entry at index 2, that entry is removed
                        // and the new copy is inserted at index 2, leaving the order unchanged; -1
                        // means the file is not listed yet.
                        int position = adapter.getFiles().indexOf(file);
                        if (position==-1){
                            adapter.getFiles().add(0, file);
                        }else{
                            adapter.getFiles().remove(position);
                            adapter.getFiles().add(position, file);
                        }

                        // The adapter is notified through runOnUiThread so the grid redraws on the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    if (action.equals("start_upload")){
                        StoredFile incomingFile = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                        // start_upload, finish_upload and fatal_error_upload ignore files that are
                        // not in the list.
                        int position = adapter.getFiles().indexOf(incomingFile);
                        if (position != -1){
                            adapter.getFiles().remove(position);
                            adapter.getFiles().add(position, incomingFile);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    if (action.equals("finish_upload")){
                        StoredFile incomingFile = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                        int position = adapter.getFiles().indexOf(incomingFile);
                        if (position != -1){
                            adapter.getFiles().remove(position);
                            adapter.getFiles().add(position, incomingFile);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    if (action.equals("progress_upload")){
                        // For progress the file arrives under secondary_object and the progress
                        // value as a double under EXTRA_SUBJECT, defaulting to 0 when it is
                        // absent.
                        StoredFile file = intent.getParcelableExtra("secondary_object");
                        double progress = intent.getDoubleExtra(Intent.EXTRA_SUBJECT, 0);
                        file.setUploadProgress(progress);
                        int position = adapter.getFiles().indexOf(file);
                        if (position != -1){
                            adapter.getFiles().remove(position);
                            adapter.getFiles().add(position, file);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    if (action.equals("fatal_error_upload")){
                        StoredFile file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                        int position = adapter.getFiles().indexOf(file);
                        if (position != -1){
                            adapter.getFiles().remove(position);
                            adapter.getFiles().add(position, file);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    private Handler bannerViewHandler = new Handler();

    /**
     * Fills the ad block when an ad arrives, stores the AdsApp in its tag for the click handler
     * and reports a show event to metrics; hides the block once the app is reported installed.
     * Does nothing when the layout has no ad block or the action extra is empty.
     */
    private BroadcastReceiver adsBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (adsBlock == null){
                return;
            }

            String action = intent.getStringExtra(AdsUtils.PARAM_ACTION);
            if (TextUtils.isEmpty(action)){
                return;
            }
            switch (action){
                case AdsUtils.ACTION_SUCCESS_ADS:
                    AdsApp app = (AdsApp) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                    adsText.setText(app.getName());
                    adsDescription.setText(app.getDescription());
                    adsDescription.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(app.getIcon(), adsIcon);
                    adsIcon.setVisibility(View.VISIBLE);

                    adsBlock.setVisibility(View.VISIBLE);
                    // The tag is what the adsBlock click handler set up in onCreate reads to open
                    // the app's URL.
                    adsBlock.setTag(app);

                    String yaParams = "{\"Show ads\":\""+app.getName()+"\"}";
                    YandexMetrica.reportEvent("ITVA ads", yaParams);
                    break;

                case AdsUtils.ACTION_APP_INSTALLED:
                    if (adsBlock != null) {
                        adsBlock.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

}
