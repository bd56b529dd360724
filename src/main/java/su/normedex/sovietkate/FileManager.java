/*
 * Lets the user pick a file, or a folder when the select_folder extra is true, by browsing the
 * filesystem from "/". The current directory is held in root. displayFiles lists it (folders only
 * in folder mode), sorts folders first and then by name, and hands the array to FilesAdapter.
 * Tapping a folder descends into it and Back climbs to the parent. Tapping a file, or pressing
 * Select in folder mode, returns the absolute path as the "path" extra with RESULT_OK. Before
 * Select returns, a card folder that fails a test write gets an offer of the app's own folder on
 * that card.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager extends BaseActivity {
    ListView list;
    /**
     * Current directory, or the chosen file just before returning; every navigation step replaces
     * it.
     */
    File root = new File("/");
    /**
     * The array last shown; list positions index straight into it because the adapter displays
     * this same array.
     */
    File[] files = {};
    FilesAdapter adapter;

    private boolean select_folder = false;
    private View fl_button_add;
    private TextView tv_path;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);

        // Folder mode changes the listing filter, the header title and the new-folder button, and
        // shows the bottom select bar.
        select_folder = getIntent().getBooleanExtra("select_folder", false);

        setHeaderTitle(select_folder ? R.string.select_folder : R.string.select_file);

        list = (ListView) findViewById(R.id.list);
        tv_path = (TextView) findViewById(R.id.tv_path);
        adapter = new FilesAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
        displayFiles();

        if(select_folder) {
            setupAddButton();
            fl_button_add = findViewById(R.id.fl_button_add);
            if(fl_button_add != null) {
                fl_button_add.setContentDescription(getText(R.string.create_folder));
                // displayFiles ran above before this field was set, so the button stays hidden
                // until the next listing calls updateAddButton.
                fl_button_add.setVisibility(View.GONE);
            }
            findViewById(R.id.bottom_createnew).setVisibility(View.VISIBLE);

            Button select = (Button) findViewById(R.id.select_folder);
            select.setText(R.string.select);
            select.setOnClickListener(selectClickListener);
        }

        //запрашиваем разрешение при необходимости
        int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Asks for storage write permission with request code 0 when it is missing; the listing
        // above does not wait for the answer.
        if (permissionCheck2!= PackageManager.PERMISSION_GRANTED) {
            // спрашиваем разрешение если его нет
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the adapter and drops its activity reference when the activity goes away.
        list.setAdapter(null);
        list = null;
        adapter.destroy();
        adapter = null;

    }
    private void updatePathLabel() {
        String path = root.getAbsolutePath();
        if(tv_path != null)
            tv_path.setText(path);
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File f = files[position];
            // Unreadable entries are ignored, and root stays where it was.
            if(!f.canRead()) {
                return;
            }
            // root takes the file too, so the returned path is the file's own path.
            root = f;
            if(root.isDirectory()) {
                displayFiles();
            } else {
                Intent data = new Intent();
                data.putExtra("path", root.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        }

    };
    Comparator<File> comparator = new Comparator<File>() {

        public int compare(File lhs, File rhs) {
            // Directories sort before files. Within each group, String.compareTo orders names by
            // character code, so "B" comes before "a".
            if(lhs.isDirectory() && !rhs.isDirectory()) {
                return -1;
            }
            if(!lhs.isDirectory() && rhs.isDirectory()) {
                return 1;
            }
            return lhs.getName().compareTo(rhs.getName());
        }

    };

    private void displayFiles() {
        updatePathLabel();
        updateAddButton();
        File[] l;
        if(select_folder){
            l = root.listFiles(new DirectoryFilter());
        } else {
            l = root.listFiles();
        }
        // listFiles gives null when the directory cannot be listed; the previous rows and files
        // array are then kept.
        if(l == null)
            return;
        Arrays.sort(l, comparator);
        files = l;
        adapter.displayNewData(files);
        // Scrolls back to the top for the new listing.
        list.setSelection(0);
    }

    private boolean canWriteToFolder(){
        // The filesystem root has no parent, so it never counts as writable for selection or
        // folder creation.
        return (root.getParentFile() != null && root.canWrite());
    }

    private void updateAddButton(){
        if(fl_button_add != null && select_folder) {
            boolean canWrite = canWriteToFolder();
            fl_button_add.setVisibility(canWrite ? View.VISIBLE : View.GONE);
        }
    }

    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // When the card alert is shown it replaces the normal selection.
            boolean ext = extSdCardCheck();
            if(ext) return;

            if(canWriteToFolder()){
                Intent data = new Intent();
                data.putExtra("path", root.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
            else
                displayToast(R.string.error__permission);

        }
    };

    @Override
    protected void onAddButton() {
        showNewFolderDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // At "/" getParentFile is null, so Back falls through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            File f = root.getParentFile();
            if(f != null) {
                root = f;
                displayFiles();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    class DirectoryFilter implements FileFilter {
        public boolean accept(File pathname) {
            if(pathname.isDirectory()) {
                return true;
            } else {
                return false;
            }
        }

    }

    private boolean extSdCardCheck() {
        try {
            // Below KitKat the check is skipped and selection continues as usual.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                return false;
            String path = root.getAbsolutePath();

            String sdRoot = extractExtSdRoot(path);
            if (sdRoot == null)
                return false;


            // A successful test write means the folder can be used as it is.
            boolean writeVideo = testWrite(path);

            if(writeVideo)
                return false;

            showExtSdAlert(sdRoot);

            return true;

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return false;
    }

    private String extractExtSdRoot(String path) {
        //ищем в составе пути фрагменты, которые явно говорят о том что путь идёт с SD-карты
        String[] excludePoints = new String[]{
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_sd",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd",
                "/storage/exfat_uuid",
                "/data/sdext4",
        };
        // Each prefix is compared with the lower-cased path, and the result cuts the original path
        // to that prefix's length. For example, /mnt/emmc/Music gives /mnt/emmc.
        for(String e : excludePoints) {
            if(path.toLowerCase().startsWith(e)) {
                return path.substring(0, e.length());
            }
        }
        //для SDK 23+ путь карты может иметь вид /storage/[0-9A-F]{4}-[0-9A-F]{4}, например /storage/30CE-3F0A
        if (Build.VERSION.SDK_INT >= 23) {
            // Gives null when no card-style segment is found.
            return parseHexPath(path);
        }
        return null;
    }


    /**
     * Calls Context.getExternalFilesDirs(type) through reflection. Any reflection failure is
     * printed and yields null.
     */
    static File[] getExternalFilesDirsWithReflect(Context context, String type) {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = String.class;
        File[] returnObj = null;

        try {
            Method method = Context.class.getMethod("getExternalFilesDirs", paramTypes);
            returnObj = (File[]) method.invoke(context, type);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return returnObj;
    }

    public static String parseHexPath(String path){
        try {
            // Only uppercase hex digits match. find() searches anywhere in the path, and group(0)
            // keeps just the match, so /storage/1A2B-3C4D/Music gives /storage/1A2B-3C4D.
            Pattern SD_PATH = Pattern.compile("/storage/[0-9A-F]{4}-[0-9A-F]{4}");
            Matcher matcher = SD_PATH.matcher(path);
            if(matcher.find()) {
                return matcher.group(0);
            }
        } catch (Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
        return null;
    }

    private void showExtSdAlert(final String prefix) {

        AlertDialog.Builder builder = new AlertDialog.Builder(FileManager.this);
        builder.setMessage(R.string.alert_no_perms2);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The returned array is not used; the call is made just before handing back a
                // folder inside the app's files area on that card.
                getExternalFilesDirsWithReflect(FileManager.this, null);

                Intent data = new Intent();

                String dir = getIntent().getStringExtra("default_dir_name");
                // The path is built as card root + /Android/data/ + package name + /files/ + the
                // default_dir_name extra.
                data.putExtra("path", prefix + "/Android/data/" + getPackageName() + "/files/" + dir);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }

    private void showNewFolderDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.create_folder);

        LayoutInflater inflater= LayoutInflater.from(this);

        View v=inflater.inflate(R.layout.file_manager_folder, null);
        final EditText input = (EditText) v.findViewById(R.id.textField);

        b.setView(v);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String dn = input.getText().toString();
                // An empty name does nothing beyond closing the dialog.
                if(dn.length() == 0) {
                    return;
                }
                String full = root.getAbsolutePath() + File.separator + dn;
                File f = new File(full);
                // The mkdirs result is not used; success is judged by exists, which also holds
                // when the folder was already there. A name containing separators creates nested
                // folders.
                f.mkdirs();
                if(f.exists()) {
                    displayFiles();
                } else {
                    displayToast(R.string.error__permission);
                }
            }
        });
        b.setNegativeButton(R.string.no, null);
        AlertDialog a = b.create();
        a.setCanceledOnTouchOutside(true);
        a.show();
    }


    private boolean testWrite(String path){
        try {
            // Writes one byte to test.tmp in the folder and deletes it. Any failure while
            // creating, writing or closing makes the test false.
            File file = new File(path, "test.tmp");

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(1);
            } finally {
                fos.close();
            }
            file.delete();
            return true;
        } catch (Throwable e) {
            return false;
        }

    }
}
