/*
 * Binds a list of categories to rows inflated from ssp_category_list_item, giving each row a title
 * and an icon picked by row position from fixed tables of twelve drawables. There is one pair of
 * tables for apps and one for games, and the category type set at construction picks the pair. The
 * selected row shows the pressed icon with white text, and every other row shows the normal icon
 * with gray text. Calling notifyDataSetChanged(int) moves that selection and redraws the list, so
 * the highlight follows whichever row the caller passes.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.entity.Category;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Type 1 draws icons from the app tables and type 2 from the game tables. 2 is the default
     * kept by the two-argument constructor, and any other value sets no icon at all.
     */
    private int mCategoryType = 2;

    private List<Category> mCategoryList;
    private LayoutInflater mLayoutInflater;
    /**
     * Row drawn as selected; it starts at 0, so the first category is highlighted until
     * notifyDataSetChanged(int) moves it.
     */
    private int mSelectedPosition = 0;

    /**
     * Indexed directly by row position, so row 0 gets app1 and row 11 gets app12. A list of more
     * than twelve entries throws ArrayIndexOutOfBoundsException when row 12 is drawn. The pressed
     * and game tables follow the same order.
     */
    private int[] mAppNormalIcons = new int[] {
            R.drawable.ss_main_navi_category_btn_app1_icn,
            R.drawable.ss_main_navi_category_btn_app2_icn,
            R.drawable.ss_main_navi_category_btn_app3_icn,
            R.drawable.ss_main_navi_category_btn_app4_icn,
            R.drawable.ss_main_navi_category_btn_app5_icn,
            R.drawable.ss_main_navi_category_btn_app6_icn,
            R.drawable.ss_main_navi_category_btn_app7_icn,
            R.drawable.ss_main_navi_category_btn_app8_icn,
            R.drawable.ss_main_navi_category_btn_app9_icn,
            R.drawable.ss_main_navi_category_btn_app10_icn,
            R.drawable.ss_main_navi_category_btn_app11_icn,
            R.drawable.ss_main_navi_category_btn_app12_icn
    };

    private int[] mAppPressedIcons = new int[] {
            R.drawable.ss_main_navi_category_btn_app1_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app2_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app3_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app4_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app5_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app6_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app7_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app8_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app9_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app10_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app11_pressed_icn,
            R.drawable.ss_main_navi_category_btn_app12_pressed_icn
    };

    private int[] mGameNormalIcons = new int[] {
            R.drawable.ss_main_navi_category_btn_game1_icn,
            R.drawable.ss_main_navi_category_btn_game2_icn,
            R.drawable.ss_main_navi_category_btn_game3_icn,
            R.drawable.ss_main_navi_category_btn_game4_icn,
            R.drawable.ss_main_navi_category_btn_game5_icn,
            R.drawable.ss_main_navi_category_btn_game6_icn,
            R.drawable.ss_main_navi_category_btn_game7_icn,
            R.drawable.ss_main_navi_category_btn_game8_icn,
            R.drawable.ss_main_navi_category_btn_game9_icn,
            R.drawable.ss_main_navi_category_btn_game10_icn,
            R.drawable.ss_main_navi_category_btn_game11_icn,
            R.drawable.ss_main_navi_category_btn_game12_icn
    };

    private int[] mGamePressedIcons = new int[] {
            R.drawable.ss_main_navi_category_btn_game1_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game2_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game3_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game4_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game5_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game6_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game7_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game8_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game9_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game10_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game11_pressed_icn,
            R.drawable.ss_main_navi_category_btn_game12_pressed_icn
    };

    /**
     * The list reference is kept as given, so later changes to it show up after a
     * notifyDataSetChanged call.
     */
    public CategoryAdapter(Context context, int categoryType, List<Category> categoryList) {
        mContext = context;
        mCategoryType = categoryType;
        mCategoryList = categoryList;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Leaves the category type at its default of 2, so icons come from the game tables.
     */
    public CategoryAdapter(Context context, List<Category> categoryList) {
        mContext = context;
        mCategoryList = categoryList;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Needs a non-null list, since the count is read straight from it.
     */
    @Override
    public int getCount() {
        return mCategoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_category_list_item, null);
            // If the new row carries no holder, the icon and title views are looked up once and
            // stored as its tag, so a recycled row skips the lookups.
            viewHolder = (LocalViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new LocalViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.ssp_category_item_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.ssp_category_item_title);
                convertView.setTag(viewHolder);
            }

        } else {
            viewHolder = (LocalViewHolder) convertView.getTag();
        }
        if (mCategoryList != null) {
            Category category = mCategoryList.get(position);
            String name = category.getName();
            // Icon and text colour are set in both branches because a recycled row may arrive
            // styled for the other state. With a type other than 1 or 2 the icon is not set, so a
            // reused row keeps its old one.
            if (position == mSelectedPosition) {
                if (mCategoryType == 1) {
                    viewHolder.icon.setImageResource(mAppPressedIcons[position]);
                } else if (mCategoryType == 2) {
                    viewHolder.icon.setImageResource(mGamePressedIcons[position]);
                }
                convertView.setBackgroundResource(R.drawable.ss_main_navi_category_btn_bg_normal_icn);
                viewHolder.name.setTextColor(Color.WHITE);
            } else {
                if (mCategoryType == 1) {
                    viewHolder.icon.setImageResource(mAppNormalIcons[position]);
                } else if (mCategoryType == 2) {
                    viewHolder.icon.setImageResource(mGameNormalIcons[position]);
                }
                convertView.setBackgroundResource(R.drawable.ss_main_navi_category_btn_bg_normal_icn);
                viewHolder.name.setTextColor(Color.GRAY);
            }
            viewHolder.name.setText(name);
        }
        return convertView;
    }

    /**
     * Records the new selected row before notifying, so the redraw that follows paints the
     * highlight there. For example, passing 3 makes row 3 show the pressed icon and white text,
     * and row 0 turns gray.
     */
    public void notifyDataSetChanged(int position) {
        mSelectedPosition = position;
        super.notifyDataSetChanged();
    }

    private static class LocalViewHolder {
        ImageView icon;
        TextView name;
    }
}
