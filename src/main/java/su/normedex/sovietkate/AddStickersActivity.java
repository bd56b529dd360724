/*
 * Lists sticker sets the user can add, from purchased products and free stock items, and returns
 * the tapped one as a Serializable "product" extra with RESULT_OK. The skip set holds ids already
 * shown or already present in StickerConfig.getStickers(), so each set appears once and sets the
 * user already has are hidden. Both requests start from one background thread and report through
 * separate callbacks, whose results are merged into products on the UI thread. Only the
 * stock-items callback hides the progress bar and may append the built-in football set.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import su.normedex.sovietkate.api.Product;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.StickerConfig;

public class AddStickersActivity extends BaseActivity {

    private ArrayList<Product> products = new ArrayList<Product>();
    private StickersAdapter adapter;
    /**
     * Ids to exclude: filled in onCreate with configured sets, then with each product added to the
     * list.
     */
    HashSet<Integer> skip = new HashSet<>();

    private su.normedex.sovietkate.session.Callback callback = new su.normedex.sovietkate.session.Callback(this){
        @Override
        public void error(Throwable ex){
            super.error(ex);
        }

        @Override
        public void ready(Object o){
            if(isFinishing())
                return;
            ArrayList<Product> data = (ArrayList<Product>)o;
            // The purchased-products callback leaves the progress bar to the stock-items callback.
            displayDataInUI(data);
        }
    };
    private su.normedex.sovietkate.session.Callback callbackStockItems = new su.normedex.sovietkate.session.Callback(this){
        @Override
        public void error(Throwable ex){
            super.error(ex);
            // On error the progress bar is hidden too, so it does not stay visible.
            showProgressBar(false);
        }

        @Override
        public void ready(Object o){
            if(isFinishing())
                return;
            ArrayList<Product> data = (ArrayList<Product>)o;
            addFootballIfMissing(data);
            displayDataInUI(data);
            showProgressBar(false);
        }
    };

    /**
     * The football set is built from SmileKeyboard constants and appended only when its id is not
     * in skip yet; it then passes through the same filtering in displayDataInUI.
     */
    private void addFootballIfMissing(ArrayList<Product> data) {
        if (!skip.contains(SmileKeyboard.STICKERS_SET_FOOTBALL)) {
            Product p = new Product();
            p.id = SmileKeyboard.STICKERS_SET_FOOTBALL;
            p.title = getString(R.string.football_name);
            p.sticker_ids = SmileKeyboard.STICKERS_FOOTBALL;
            data.add(p);
        }
    }

    private void displayData(){
        try{
            adapter.displayData(products);
        }
        catch(Exception ex){
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void displayDataInUI(final ArrayList<Product> data) {
        if (isFinishing()) return;
        // Merging runs on the UI thread, where onCreate also writes skip, so products changes only
        // there before the adapter is refreshed.
        runOnUiThread(new Runnable() {
            public void run() {
                for (Product p : data) {
                    // Example: if both the purchased and the stock result contain set 5, whichever
                    // arrives first adds it and the second copy is dropped.
                    if (!skip.contains(p.id)) {
                        products.add(p);
                        skip.add(p.id);
                    }
                }
                displayData();
            }
        });
    }

    private AdapterView.OnItemClickListener listener =  new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                          long id)
        {
            Intent intent = new Intent();
            // The tapped position is looked up in products, the list passed to the adapter by
            // displayData.
            intent.putExtra("product", (Serializable)products.get(position));
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.stickers);
        setHeaderTitle(R.string.add_stickers);
        ListView list = (ListView)findViewById(R.id.products);
        list.setOnItemClickListener(listener);
        adapter = new StickersAdapter(this);
        adapter.show_buttons = false;
        list.setAdapter(adapter);
        refreshInThread();
        // Configured sets are added here after the request thread starts, but posted merges cannot
        // run on the UI thread until onCreate returns, so these ids are in skip before any result
        // is merged.
        for (Product p : StickerConfig.getStickers()) {
            skip.add(p.id);
        }
    }

    @Override
    public void onDestroy() {
        adapter=null;
        super.onDestroy();
    }

    public void refreshInThread() {
        showProgressBar(true);
        Thread t = new Thread(){
            public void run(){

                // Without a session no request is made and neither callback runs.
                if (KApplication.session == null) {
                    return;
                }

                // The two sources use different callbacks, so only the stock result appends the
                // football set and hides the progress bar.
                KApplication.session.getProducts("purchased", "stickers", true, callback, AddStickersActivity.this);
                KApplication.session.getStockItems("free", "stickers", true, callbackStockItems, AddStickersActivity.this);

            }
        };
        t.start();
    }
}
