/*
 * Copies the app's settings to a "KateSettings" folder on external storage and copies them back.
 * backup writes three named preference stores and the filtered default preferences as
 * Java-serialized maps, then copies several binary files from internal storage. restore reads each
 * preference file into its store, copies the binary files back, and reinitializes the in-memory
 * holders that cache them. Deserialization resolves only the classes in an allowlist. Both backup
 * and restore return only the outcome of the default-preferences file; errors in the other steps
 * are reported and do not change the result.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import su.normedex.sovietkate.DashboardItems;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.PhotoViewerActrivity;
import su.normedex.sovietkate.RecentStickers;
import su.normedex.sovietkate.history.SearchHistoryHelper;
import su.normedex.sovietkate.smile.StickerConfig;

public class SettingsBackup {

    /**
     * The only class names resolveClass accepts while reading a backup; any other class in the
     * stream raises InvalidClassException and the load returns false. Number is listed because
     * serializing an Integer, Long or Float also writes its superclass descriptor. HashSet lets
     * string-set values deserialize, though the load loop writes only Boolean, Float, Integer,
     * Long and String values.
     */
    private static final Set<String> PREFERENCE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.String"));

    /**
     * Returns false without writing anything when external storage is not mounted. Otherwise the
     * result is true only if the default-preferences file was written.
     */
    public static boolean backup() {
        if (!Environment.getExternalStorageState().equals (Environment.MEDIA_MOUNTED))        
            return false;
        boolean res = false;
        // Not inside a try, so a non-numeric mid throws out of backup before anything is written.
        int mid = Integer.parseInt(KApplication.session.getMid());
        File sd = getSettingsDir();
        // The result of mkdirs is not checked; if the folder can't be created, each write below
        // fails and is reported on its own.
        sd.mkdirs();

        //preferences
        saveSharedPreferencesToFile(new File(sd, "search_history_pref"), "search_history_pref");
        saveSharedPreferencesToFile(new File(sd, "wall_subscriptions"), "wall_subscriptions");
        saveSharedPreferencesToFile(new File(sd, "recommendations_pref"), "recommendations_pref");        
        // The keys removed below are left out of the file, and restore only adds keys without
        // clearing any. Those values on the restoring device therefore stay as they are.
        Map<String, ?> pref_all = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getAll();
        pref_all.remove("accounts");
        pref_all.remove("current_account");
        // Only the current account's news position is dropped; for example, mid 12345 removes
        // "news_pos_12345", while other accounts' keys stay in the backup.
        pref_all.remove("news_pos_" + mid);
        pref_all.remove("news_offset_" + mid);
        pref_all.remove("news_from");
        pref_all.remove("push_token");
        pref_all.remove("keep_names");
        pref_all.remove("keep_news");
        pref_all.remove("key_block_password");
        pref_all.remove("release_notes_version");        
        res = saveSharedPreferencesToFile(new File(sd, "preferences"), pref_all);
        
        //стикеры
        try {
            // Each copy below runs only if its source exists, so a missing file is skipped
            // silently, and an IOException in one copy does not stop the next.
            File stickers = new File(KApplication.current.getFilesDir(), "recent_stickers.bin");
            if (stickers.exists()) {
                PhotoViewerActrivity.copyFile(stickers, new File(sd,"recent_stickers.bin"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        
        //закладки
        try {
            File stickers = new File(KApplication.current.getFilesDir(), "dash.bin");
            if (stickers.exists()) {
                PhotoViewerActrivity.copyFile(stickers, new File(sd,"dash.bin"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

        //стикеры
        try {
            // The sticker config file name depends on mid, so only the current account's file is
            // saved; restore looks it up with the mid of whoever is logged in then.
            String filename = StickerConfig.getFileName(mid);
            File stickers = new File(KApplication.current.getFilesDir(), filename);
            if (stickers.exists()) {
                PhotoViewerActrivity.copyFile(stickers, new File(sd,filename));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }        
        
        //фон        
        try {
            // The background is stored flat as "app_bg" in the backup folder, without its
            // message_bgs subfolder.
            File app_bg_dir = new File(KApplication.current.getFilesDir(), "message_bgs");
            File app_bg = new File(app_bg_dir, "app_bg");
            if (app_bg.exists()) {
                PhotoViewerActrivity.copyFile(app_bg, new File(sd,"app_bg"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }        
        
        return res;
    }
    
    /**
     * Shared by backup and restore so both use the same folder; the folder is not created here.
     */
    public static File getSettingsDir(){
        File sd = new File(Environment.getExternalStorageDirectory(), "KateSettings");
        return sd;
    }

    /**
     * Reads one serialized Map and puts each entry through a single editor, committing once at the
     * end. Entries whose value is not Boolean, Float, Integer, Long or String are skipped. Keys
     * absent from the file are left untouched. Any Throwable (a missing file, a rejected class, a
     * wrong top-level type) is reported and gives false; when reading fails, nothing is committed.
     */
    private static boolean loadSharedPreferencesFromFile(File src, SharedPreferences dst) {
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(src)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Checked for every class descriptor in the stream, so nested objects are
                    // filtered too, not just the top-level map.
                    if (!PREFERENCE_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName());
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor prefEdit = dst.edit();
            // If the top-level object is an allowed non-Map type such as HashSet, this cast throws
            // ClassCastException, which is caught below.
            Map<String, ?> map = (Map<String, ?>)input.readObject();
            for(Map.Entry<String, ?> entry : map.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if(v instanceof Boolean)
                    prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
                else if(v instanceof Float)
                    prefEdit.putFloat(key, ((Float) v).floatValue());
                else if(v instanceof Integer)
                    prefEdit.putInt(key, ((Integer) v).intValue());
                else if(v instanceof Long)
                    prefEdit.putLong(key, ((Long) v).longValue());
                else if(v instanceof String)
                    prefEdit.putString(key, ((String) v));
            }
            // commit writes synchronously, so the restored values are stored before the caller
            // reinitializes anything that reads them.
            prefEdit.commit();
            res = true;
        } catch (Throwable e) {
            e.printStackTrace();        
            Helper.reportError(e);
        } finally {
            // Runs on success and failure; input is still null if the file could not be opened.
            Helper.closeStream(input);
        }
        return res;
    }    
    
    private static boolean loadSharedPreferencesFromFile(File src, String name) {        
        SharedPreferences sp = KApplication.current.getSharedPreferences(name, Context.MODE_PRIVATE);
        return loadSharedPreferencesFromFile(src, sp);
    }

    /**
     * Each preference store is loaded before its holder is reinitialized, so the holder rereads
     * the restored values. A missing preference file is reported, and restore moves on. Missing
     * binary files are skipped, but their reinit calls still run.
     */
    public static boolean restore() {
        boolean res = false;
        
        File sd = getSettingsDir();        
        
        //preferences
        File cfgfile = new File(sd, "search_history_pref");
        loadSharedPreferencesFromFile(cfgfile, "search_history_pref");
        SearchHistoryHelper.reinit(KApplication.current); //прогрузили изменившиеся предпочтения, переинициализация нужна для истории поиска
        
        cfgfile = new File(sd, "wall_subscriptions");
        loadSharedPreferencesFromFile(cfgfile, "wall_subscriptions");
        WallSubscriptions.getInstance().init(); //переинит
        
        cfgfile = new File(sd, "recommendations_pref");
        loadSharedPreferencesFromFile(cfgfile, "recommendations_pref");
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        cfgfile = new File(sd, "preferences");
        // Only this load decides the return value.
        res = loadSharedPreferencesFromFile(cfgfile, prefs);
        
        //стикеры
        try {
            File stickers = new File(sd, "recent_stickers.bin");
            if(stickers.exists())
                PhotoViewerActrivity.copyFile(stickers, new File(KApplication.current.getFilesDir(),"recent_stickers.bin"));
            // Called even when no file was copied, so the in-memory list is rebuilt from whatever
            // file is now in internal storage.
            RecentStickers.reinit(); //переинит, для стикера            
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }        
        
        //для закладок информацию нужно из файла перегрузить
        try {
            File value = new File(sd, "dash.bin");
            if(value.exists())
                PhotoViewerActrivity.copyFile(value, new File(KApplication.current.getFilesDir(),"dash.bin"));
            DashboardItems.load() ; //переинит
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }        
        
        //стикеры
        try {
            // Uses the mid of the session active at restore time, which matches the backup only if
            // the same account is logged in.
            String filename = StickerConfig.getFileName(Integer.parseInt(KApplication.session.getMid()));
            File stickers = new File(sd, filename);
            if(stickers.exists())
                PhotoViewerActrivity.copyFile(stickers, new File(KApplication.current.getFilesDir(),filename));
            StickerConfig.clear(); //переинит
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }        
        
        //фон
        try {
            File app_bg = new File(sd, "app_bg");
            if(app_bg.exists()){
                File bgs = new File(KApplication.current.getFilesDir(), "message_bgs");
                // message_bgs may not exist yet on a fresh install; the copy into it would fail
                // without it.
                bgs.mkdirs();
                File new_app_bg = new File(bgs, "app_bg");
                PhotoViewerActrivity.copyFile(app_bg, new_app_bg);
                Uri uri = Uri.fromFile(new_app_bg);
                // Written after the default preferences were restored, so this local file URI
                // replaces any key_background value that came from the backup.
                PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("key_background", uri.toString()).commit();
            }
            StickerConfig.clear(); //переинит
        } catch (IOException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }        
        
        return res;

    }

    /**
     * Serializes all entries of the named private store into dst.
     */
    private static boolean saveSharedPreferencesToFile(File dst, String name) {
        SharedPreferences pref = KApplication.current.getSharedPreferences(name, Context.MODE_PRIVATE);
        return saveSharedPreferencesToFile(dst, pref.getAll());
    }
    
    /**
     * Writes the map as a single object, replacing any existing dst. The result is true only if
     * writeObject finished; closing happens in finally either way.
     */
    private static boolean saveSharedPreferencesToFile(File dst, Map<String, ?> pref_all) {
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            output.writeObject(pref_all);
            res = true;
        } catch(Throwable e) {   
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            Helper.closeStream(output);
        }
        return res;
    }

}
