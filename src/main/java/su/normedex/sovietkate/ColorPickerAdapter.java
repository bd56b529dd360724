/*
 * Supplies the grid of color swatches shown by ColorPickerActivity. The constructor picks one of
 * three hex palettes and parses each code into an opaque ARGB int. getView paints one fixed-height
 * ImageView per color and stores that color in the view's tag, which the activity's click handler
 * reads.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter
{

    private Context context;
    /**
     * Parsed colors in palette order; a position in this list is the grid position.
     */
    private List <Integer> mId = new ArrayList<Integer>();
    private android.widget.AbsListView.LayoutParams parms;

    public ColorPickerAdapter(Context c, boolean is_led, boolean is_theme)
    {
        context = c;

        String[] color_codes = {"822111","AC2B16","CC3A21","E66550","EFA093","F6C5BE",
                "933211","BD3C16","DD4B21","F87855","FFB5A5","F8C7C2",
                "A46A21","CF8933","EAA041","FFBC6B","FFD6A2","FFE6C7",
                "AA8831","D5AE49","F2C960","FCDA83","FCE8B3","FEF1D1",
                "076239","0B804B","149E60","44B984","89D3B2","B9E4D0",
                "1A764D","2A9C68","3DC789","68DFA9","A0EAC9","C6F3DE",
                "1C4587","285BAC","3C78D8","6D9EEB","A4C2F4","C9DAF8",
                "41236D","653E9B","8E63CE","B694E8","D0BCF1","E4D7F5",
                "83334C","B65775","E07798","F7A7C0","FBC8D9","FCDEE8",
                "000000","434343","666666","999999","CCCCCC","FFFFFF"};

        String[] led_codes = {"FF0000", "FFFF00", "00FF00", "00FFFF", "0000FF", "FF00FF"};

        String[] theme_codes = {"F44336", "E91E63", "9C27B0", "673AB7", "3F51B5", "2196F3", "03A9F4", "00BCD4", "009688", "4CAF50",
                "8BC34A", "CDDC39", "FFEB3B", "FFC107", "FF9800", "FF5722", "795548", "9E9E9E", "607D8B", "000000"};

        // The theme palette wins when both flags are set; with neither flag the 60-color general
        // palette is kept.
        if (is_theme) color_codes = theme_codes;
        else if (is_led) color_codes = led_codes;

        mId = new ArrayList<Integer>();
        for (int i=0; i<color_codes.length; i++){
            // Codes carry no "#", so it is prepended; parseColor then yields an opaque color, e.g.
            // "FF0000" becomes 0xFFFF0000.
            mId.add(Color.parseColor("#" + color_codes[i]));
        }

        LayoutParams();
    }


    /**
     * All swatches share this one LayoutParams: full cell width and a height of Helper.getDIP(75).
     */
    private void LayoutParams()
    {
        int size = Helper.getDIP(75);
        parms = new android.widget.AbsListView.LayoutParams(
                android.widget.TableLayout.LayoutParams.MATCH_PARENT,
                size);
    }

    public int getCount()
    {
        return mId.size();
    }

    public Object getItem(int position)
    {
        // Colors are not exposed here; callers read them from the view tag set in getView.
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView pictureView;
        // A recycled view already has the shared layout params, so only new views get them. Color,
        // id and tag are reset every time because a recycled view still holds an earlier
        // position's values.
        if (convertView == null) {
            pictureView = new ImageView(context);
            pictureView.setLayoutParams(parms);
        } else {
            pictureView = (ImageView) convertView;
        }
        pictureView.setBackgroundColor(mId.get(position));
        pictureView.setId(position);
        pictureView.setTag(mId.get(position));
        return pictureView;
    }


}
