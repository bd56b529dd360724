/*
 * Lets the user choose a color and returns it to the calling activity as a result. Intent extras
 * supply the starting color, an optional preference key and two flags that pick which palette the
 * grid shows. A color can come from tapping a grid cell, from a ColorPickerDialog opened by menu
 * item 1, or from a hex code typed after menu item 2. Every path ends in colorSelected, which sets
 * RESULT_OK and finishes.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import su.normedex.sovietkate.color_picker.ColorPickerDialog;

public class ColorPickerActivity extends BaseActivity{

    /**
     * Preference key passed in by the caller and echoed back in the result, so the caller can tell
     * which setting the color is for; it is added only when non-null.
     */
    private String key_preference;

    /**
     * Starting color, 0 when the extra is absent; it seeds both the ColorPickerDialog and the hex
     * text field.
     */
    private int defaultColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker_layout);

        setHeaderTitle(R.string.theme_color);
        setupMenuButton();

        defaultColor = getIntent().getIntExtra("su.normedex.sovietkate.default_color", 0);
        key_preference = getIntent().getStringExtra("su.normedex.sovietkate.key_preference");

        boolean is_led = getIntent().getBooleanExtra("su.normedex.sovietkate.is_led", false);
        boolean is_theme = getIntent().getBooleanExtra("su.normedex.sovietkate.is_theme", false);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setVisibility(View.VISIBLE);

        gridview.setAdapter(new ColorPickerAdapter(this, is_led, is_theme));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter keeps each color in the cell's tag and its getItem returns null, so
                // the tag is the only source of the color here; a null tag is ignored.
                Integer color = (Integer) v.getTag();
                if (color != null) colorSelected(color);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Item ids 1 and 2 must match the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.other_color);
        menu.add(0, 2, 1, R.string.enter_color);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 1:{
                ColorPickerDialog cpd = new ColorPickerDialog(this, defaultColor, new ColorPickerDialog.OnColorPickerListener() {
                    @Override
                    public void onOk(ColorPickerDialog dialog, int color) {
                        colorSelected(color);
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {

                    }
                });
                cpd.show();
                return true;
            }

            case 2:{
                LayoutInflater factory = LayoutInflater.from(this);
                final View dialog_view = factory.inflate(R.layout.msg_dialog, null);
                final EditText et_message = (EditText) dialog_view.findViewById(R.id.et_message);
                et_message.setHint("#XXXXXX");
                // Masking with 0xFFFFFF drops the alpha byte so the field shows six digits, e.g.
                // 0xFF3F51B5 becomes "#3F51B5", the form tryParseCodeColor accepts.
                String hex = String.format("#%06X", 0xFFFFFF & defaultColor);
                et_message.setText(hex);
                et_message.setSelection(et_message.length());

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.enter_color)
                        .setView(dialog_view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String code = et_message.getText().toString();
                                tryParseCodeColor(code);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        }

        // Ids other than 1 and 2 go to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void tryParseCodeColor(String code){
        // Only the seven-character "#RRGGBB" form gets parsed; an eight-digit "#AARRGGBB" or a
        // code without "#" gets the toast at once. Color.parseColor throws
        // IllegalArgumentException on non-hex digits, which is caught and gets the same toast.
        if (code != null && code.length()==7)
            try {
                int color = Color.parseColor(code);
                colorSelected(color);
            }catch (Exception e){
                e.printStackTrace();
                displayToast(R.string.invalid_code);
            }
        else
            displayToast(R.string.invalid_code);
    }

    /**
     * Single exit for all three picking paths: puts the color and, when present, the preference
     * key into the result, sets RESULT_OK and closes the activity.
     */
    private void colorSelected(int color){
        Intent result = new Intent();
        result.putExtra("su.normedex.sovietkate.color_selected", color);
        if (key_preference!=null) result.putExtra("su.normedex.sovietkate.key_preference", key_preference);
        setResult(RESULT_OK, result);
        finish();
    }
}
