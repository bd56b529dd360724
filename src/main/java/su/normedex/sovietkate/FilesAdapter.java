/*
 * List adapter that shows an array of File entries as rows with a name, a size and a file or
 * folder icon. FileManager pushes each new listing through displayNewData and calls destroy to
 * drop the activity reference. Whether light or dark icons are used is read once, at construction.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class FilesAdapter extends BaseAdapter {
    /**
     * Empty until the first listing, so getCount is 0 rather than failing.
     */
    private File[] files = {};
    private Activity mContext;

    private boolean isLightTheme;

    public FilesAdapter(Activity ctx) {
        mContext = ctx;
        isLightTheme = ThemeColorsHelper.isLightTheme();
    }

    public void destroy() {
        mContext = null;
    }

    public void displayNewData(File[] f) {
        files = f;
        notifyDataSetChanged();
    }

    public int getCount() {
        return files.length;
    }

    public Object getItem(int position) {
        // Returns the position, not the File; callers index their own array.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // A recycled row view is reused instead of inflating a new one.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.file_manager_item, parent, false);
        } else {
            v = convertView;
        }
        final TextView label = (TextView) v.findViewById(R.id.fl_label);
        final TextView sublabel = (TextView) v.findViewById(R.id.fl_sublabel);
        final ImageView icon = (ImageView) v.findViewById(android.support.design.R.id.icon);
        final File f = files[position];
        label.setText(f.getName());
        // Files show their size from Helper.getDocumentDisplaySize. Folders hide the sublabel,
        // because a recycled row may still carry a file's size.
        if(!f.isDirectory()) {
            sublabel.setText(Helper.getDocumentDisplaySize(f.length()));
            sublabel.setVisibility(View.VISIBLE);
            icon.setImageResource(isLightTheme ? R.drawable.ic_action_file_document_light : R.drawable.ic_action_file_document_dark);
        } else {
            sublabel.setVisibility(View.GONE);
            icon.setImageResource(isLightTheme ? R.drawable.ic_action_file_folder_light : R.drawable.ic_action_file_folder_dark);
        }
        return v;
    }

}
