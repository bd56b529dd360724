/*
 * Array adapter for City items that uses each city's cid as the item id. Each row shows the name
 * and an optional second line built from the area and region. Rows are reused through a ViewHolder
 * kept in the row tag. Inflation casts the context to Activity, so the adapter needs an Activity
 * context.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.City;

public class CitySpinnerAdapter extends ArrayAdapter<City> {

    private final Context context;
    private final ArrayList<City> data;
    private final int layoutResourceId;

    public CitySpinnerAdapter(Context context, int resource, ArrayList<City> objects) {
        super(context, resource, objects);
        this.context = context;
        this.data = objects;
        this.layoutResourceId = resource;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the city's cid rather than its position.
        return (long) ((City) super.getItem(position)).cid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // stored in its tag.
        if (row == null) {
            LayoutInflater inflator = ((Activity) context).getLayoutInflater();
            row = inflator.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.title = row.findViewById(R.id.title);
            holder.region = row.findViewById(R.id.region);
            holder.top_empty = row.findViewById(R.id.top_empty);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        City city = data.get(position);
        holder.title.setText(city.name);

        // Builds "area, region" from whichever parts are non-empty. Example: area "A" and region
        // "R" give "A, R"; only region "R" gives "R"; neither leaves unit null.
        String unit = null;
        if (!TextUtils.isEmpty(city.area)) {
            unit = city.area;
        }

        if (!TextUtils.isEmpty(city.region)) {
            if (!TextUtils.isEmpty(unit)) {
                unit += ", ";
            } else {
                unit = "";
            }
            unit += city.region;
        }

        // With no area or region, the second line is hidden and the top_empty spacer is shown;
        // with text it is the other way round.
        if (!TextUtils.isEmpty(unit)){
            holder.region.setText(unit);
            holder.region.setVisibility(View.VISIBLE);
            holder.top_empty.setVisibility(View.GONE);
        }else{
            holder.region.setVisibility(View.GONE);
            holder.top_empty.setVisibility(View.VISIBLE);
        }
        return row;
    }

    static class ViewHolder {
        TextView title;
        TextView region;
        View top_empty;
    }
}
