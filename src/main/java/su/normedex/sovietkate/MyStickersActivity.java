/*
 * Lists the user's sticker products from StickerConfig and lets the user reorder them by dragging,
 * add one through AddStickersActivity, or pick one to return to the caller. Every change to the
 * products list is written back with StickerConfig.setStickers, and a checkbox switches the
 * sticker hints setting on or off.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Product;
import su.normedex.sovietkate.smile.StickerConfig;

public class MyStickersActivity extends BaseActivity {
	
	private ListView lv_list;
	private StickersAdapter adapter;
	private ArrayList<Product> products;
	
	
	private void displayData(){
		try {
			// The adapter is created once and reused; later calls only hand it the current list.
			if (adapter==null){
				adapter=new StickersAdapter(this);
				lv_list.setAdapter(adapter);
			}
			adapter.displayData(products);
			
		} catch (Exception ex){
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	private View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(MyStickersActivity.this,AddStickersActivity.class);
			startActivityForResult(intent, 0);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==0 && resultCode==Activity.RESULT_OK){
			Product product=(Product)data.getSerializableExtra("product");
			// The returned product is appended at the end, then redrawn and saved.
			products.add(product);
			displayData();
			StickerConfig.setStickers(products);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_stickers);
		
		setHeaderTitle(R.string.my_stickers);
		
		lv_list=(ListView)findViewById(R.id.lv_list);
		
		((DragSortListView)lv_list).setDropListener(dropListener);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				// The returned index counts from the end of the list: with 5 products, position 0
				// gives index 4 and position 4 gives index 0.
				intent.putExtra("index", products.size()-position-1);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		products=StickerConfig.getStickers();
		displayData();
		
		View button=findViewById(R.id.btn_add_product);
		button.setOnClickListener(listener);
		
		setButtonsBg();
		
		// Starts a refresh of sticker hints for the current user id, which must parse as a long.
		StickerHints.refreshInThread(Long.parseLong(KApplication.session.getMid()),this);
		
		CheckBox cb=(CheckBox)findViewById(R.id.cb_show_sticker_hints);
		cb.setChecked(StickerHints.getShowStickerHints());
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				StickerHints.setShowStickerHints(isChecked);
			}});
	}


	@Override
	public void onDestroy() {
		lv_list=null;
		adapter=null;
		super.onDestroy();
	}
	
	// Позволяем перетаскивать список.
	DragSortListView.DropListener dropListener=new DragSortListView.DropListener(){
		@Override
		public void drop(int from, int to) {
			// Moves one item: for [A, B, C], from 0 to 2 removes A to leave [B, C] and then
			// inserts it at 2, giving [B, C, A].
			Product product=products.get(from);
			products.remove(from);
			products.add(to, product);
			
			adapter.notifyDataSetChanged();
			
			StickerConfig.setStickers(products);
		}
	};
}
