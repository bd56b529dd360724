/*
 * Feeds the smile keyboard's ViewPager, turning each SmilePage in the list into a page that holds
 * a GridView. Smile and recent smile pages are backed by SmilesActivity.SmileAdapter, and sticker
 * pages by StickerAdapter. Titles come from string resources or from the sticker set title. The
 * Activity and SmileSelectedListener references are shared weakly with SmileKeyboard and passed on
 * to each grid adapter.
 */
package su.normedex.sovietkate.smile;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.SmilesActivity;

public class SmilePagerAdapter extends PagerAdapter {
    WeakReference<FragmentActivity> mActivity;
    ArrayList<SmilePage> pages;
    WeakReference<SmileSelectedListener> listener;
    boolean show_stickers; //Show stickers?

    public SmilePagerAdapter(WeakReference<FragmentActivity> mActivity, WeakReference<SmileSelectedListener> listener, boolean stickers, ArrayList<SmilePage> pages) {
        this.mActivity = mActivity;
        this.listener = listener;
        this.show_stickers = stickers;
        this.pages = pages;
        LeakDetector.getInstance().monitorObject(this);
    }

    /**
     * Removes the same View that instantiateItem added and returned.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * The constructor used decides which fields mean anything. Sticker pages use the set id,
     * sticker ids and title, SMILES pages use smile_page, and RECENT_SMILES pages use only the
     * type.
     */
    public static class SmilePage{
        Type type;
        int smile_page;
        int sticker_set_id;
        int[] sticker_ids;
        private String title;

        public SmilePage(Type type, int sticker_set_id, int[] sticker_ids, String title){
            this.type = type;
            this.sticker_set_id = sticker_set_id;
            this.sticker_ids = sticker_ids;
            this.title = title;
        }

        public SmilePage(Type type, int smile_page){
            this.type = type;
            this.smile_page = smile_page;
        }

        enum Type{STICKERS, SMILES, RECENT_SMILES}

        public SmilePage(Type type){
            this.type = type;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SmilePage page = pages.get(position);
        // Smile pages 0 to 4 have fixed titles; any other index, and any type not covered here,
        // gets an empty title.
        if (page.type == SmilePage.Type.RECENT_SMILES)
            return KApplication.current.getText(R.string.last_used);
        if (page.type == SmilePage.Type.SMILES){
            if(page.smile_page == 0)
                return KApplication.current.getText(R.string.smiles);
            if(page.smile_page == 1)
                return KApplication.current.getText(R.string.flower);
            if(page.smile_page == 2)
                return KApplication.current.getText(R.string.man);
            if(page.smile_page == 3)
                return KApplication.current.getText(R.string.obj);
            if(page.smile_page == 4)
                return KApplication.current.getText(R.string.other);
        }
        if (page.type == SmilePage.Type.STICKERS)
            return page.title;
        return "";
    }

    @Override
    public Object instantiateItem(View container, int position) {
        SmilePage page = pages.get(position);
        // Sticker pages use their own layout; both layouts must contain R.id.gridView.
        int resourse_id = page.type == SmilePage.Type.STICKERS ? R.layout.stickersview : R.layout.smilepage;
        View smile_page = mActivity.get().getLayoutInflater().inflate(resourse_id, null);
        GridView gv = (GridView)smile_page.findViewById(R.id.gridView);
        BaseAdapter adapter;

        if ((page.type == SmilePage.Type.SMILES) || (page.type == SmilePage.Type.RECENT_SMILES)){
            ArrayList<SmileHelper.ResCodePair> recent_pairs = null;
            int start = 0;
            int count = 0;

            // Recent smiles come as explicit pairs, with start and count left at 0.
            if (page.type == SmilePage.Type.RECENT_SMILES){
                recent_pairs = SmileHelper.getRecentPairs(KApplication.current);
            }
            else{
                // Smile pages are consecutive slices of one smile list, and start is the sum of
                // the sizes of all earlier pages. For example, if SmileHelper.pages began with 50,
                // 30 and 40, page 2 would start at 80 and hold 40 smiles.
                int page_index = page.smile_page;
                for(int i = 0; i < page_index; i++)
                    start += SmileHelper.pages[i];
                count = SmileHelper.pages[page_index];
            }
            adapter = new SmilesActivity.SmileAdapter(start, count, listener, recent_pairs, mActivity);
        }else{
            adapter = new StickerAdapter(listener, mActivity, page.sticker_ids);
        }
        gv.setAdapter(adapter);
        ((ViewPager)container).addView(smile_page);
        gv.setTag(position);
        return smile_page;

    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page View itself as the key, so an identity comparison is
        // enough.
        return view == o;
    }

    /**
     * Written as a class with empty defaults rather than as an interface, so users override only
     * the events they need.
     */
    public static class SmileSelectedListener {
        public void selected(String smile_text) //Выбрали текстовый смайлик, smile_text содержит символы смайликов
        {}

        public void backspace() {}

        public void smileButtonClick() {}

        public void stickersConfigure() {}
        public void stickerSelected(Integer sticker_id) //Выбрали стикер
        {}
    }
}
