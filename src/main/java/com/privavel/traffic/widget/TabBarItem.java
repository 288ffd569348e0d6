/*
 * Single tab view that inflates its icon-and-label layout, sizes itself for a top or bottom bar,
 * and repaints label, text colour and icon whenever its selected state is set. The label text and
 * colour from the config are applied only in setSelected, e.g. when TabBar.switchTab runs.
 */
package com.privavel.traffic.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privavel.traffic.AppConfig;
import com.privavel.traffic.R;
import com.privavel.traffic.Util;

public class TabBarItem extends LinearLayout {

    private ImageView mIcon;
    private TextView mName;

    private AppConfig.TabBarItemConfig itemConfig;
    private AppConfig.TabBarConfig tabBarConfig;

    public TabBarItem(Context context, AppConfig.TabBarItemConfig config, AppConfig.TabBarConfig tabBar) {
        super(context);
        this.itemConfig = config;
        this.tabBarConfig = tabBar;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.minapp_tab_item, this);
        mIcon = (ImageView) findViewById(R.id.item_icon);
        mName = (TextView) findViewById(R.id.item_name);
        // Must run after findViewById because it sets the icon's visibility, which setSelected
        // later checks before decoding.
        setTop(tabBar.isTop);
    }

    /**
     * The empty string is what TabBar then normalises and compares when there is no item config.
     */
    public String getPagePath() {
        if (itemConfig != null) {
            return itemConfig.pagePath;
        }
        return "";
    }

    private void setTop(boolean isTop) {
        int padding;
        int size;
        if (isTop) {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_l);
            size = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_l);
            mIcon.setVisibility(GONE);
        } else {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_s);
            size = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_s);
            mIcon.setVisibility(VISIBLE);
        }
        setPadding(0, padding, 0, padding);
        // getDimensionPixelSize already returns pixels, so the size is applied as raw px to avoid
        // scaling it twice.
        mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }


    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (itemConfig == null) {
            return;
        }
        String color = null, iconData = null;

        if (selected) {
            color = tabBarConfig.selectedColor;
            iconData = itemConfig.selectedIconData;
        } else {
            color = tabBarConfig.color;
            iconData = itemConfig.iconData;
        }

        mName.setTextColor(Util.parseColor(color));
        mName.setText(itemConfig.text);

        // Icons are decoded only for bottom bars, since top bars hide the icon in setTop; a null
        // data string leaves the previous image in place.
        if (mIcon.getVisibility() == VISIBLE && iconData != null) {
            byte[] iconBytes = Base64.decode(iconData, Base64.DEFAULT);
            // An empty decode result is skipped; bytes that BitmapFactory cannot decode give a
            // null bitmap, which clears the image.
            if (iconBytes.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                mIcon.setImageBitmap(bitmap);
            }
        }
    }
}
