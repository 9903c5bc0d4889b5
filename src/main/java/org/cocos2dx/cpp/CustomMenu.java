/*
 * Bottom-anchored popup grid menu built from CustomMenuItem captions. show creates a PopupWindow
 * about 50dp narrower than the screen and fills a table row by row. Each tap goes to the listener,
 * and the popup then hides if mHideOnSelect is set. hide dismisses and drops the popup so the next
 * show rebuilds it. setMenuItems is refused while the menu is marked as showing.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

import java.util.ArrayList;

public class CustomMenu {

    public static interface OnMenuItemSelectedListener {
        public void MenuItemSelectedEvent(CustomMenuItem selection);
    }

    private ArrayList<CustomMenuItem> mMenuItems;
    private OnMenuItemSelectedListener mListener = null;
    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private PopupWindow mPopupWindow = null;
    /**
     * Set at the start of show, even when show returns early, and cleared only by hide.
     */
    private boolean mIsShowing = false;
    private boolean mHideOnSelect = true;
    private int mRows = 0;
    /**
     * Column count for every row. It must be at least 1, because zero reaches the division in
     * show.
     */
    private int mItemsPerLineInPortraitOrientation = 3;

    public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater lo) {
        mListener = listener;
        mMenuItems = new ArrayList<CustomMenuItem>();
        mContext = context;
        mLayoutInflater = lo;
        return ;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setHideOnSelect(boolean doHideOnSelect) {
        mHideOnSelect = doHideOnSelect;
    }

    public void setItemsPerLineInPortraitOrientation(int count) {
        mItemsPerLineInPortraitOrientation = count;
    }

    /**
     * Keeps the given list by reference; throws while mIsShowing is true.
     */
    public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
        if (mIsShowing) {
            throw new Exception("Menu list may not be modified while menu is displayed.");
        }
        mMenuItems = items;
        return ;
    }

    public void show(View v) {
        // Set before the checks, so an empty list or an existing popup still marks the menu as
        // showing, which blocks setMenuItems until hide.
        mIsShowing = true;

        final int itemCount = mMenuItems.size();
        if (itemCount < 1) {
            return;
        }

        // An existing popup means show already ran; returning avoids creating a second popup.
        if (mPopupWindow != null) {
            return ;
        }

        final Display display = ((WindowManager) mContext.getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();

        View view = mLayoutInflater.inflate(R.layout.custom_menu, null);
        mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Converts 50dp to pixels for the screen density (e.g. 100px at density 2.0) and subtracts
        // it from the screen width.
        int valueInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, outMetrics);
        int width = outMetrics.widthPixels - valueInPixels;

        mPopupWindow.setWidth(width);
        mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        /* Get number of rows */
        int cols = mItemsPerLineInPortraitOrientation;
        // Ceiling division: 7 items in 3 columns gives 7/3 = 2, plus one row for the remainder, so
        // 3 rows.
        if (itemCount < cols) {
            mRows = 1;
        } else {
            mRows = itemCount / cols;
            if (itemCount % cols != 0) {
                mRows++;
            }
        }

        TableLayout table = (TableLayout) view.findViewById(R.id.custom_menu_table);
        table.removeAllViews();
        for (int i = 0; i < mRows; i++) {
            TableRow row = new TableRow(mContext);
            row.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            // The second bound stops the last row early; with 7 items in 3 columns, row 2 holds
            // only index 6.
            for (int j = 0; j < cols && (i * cols + j) < itemCount; j++) {
                final CustomMenuItem cmi = mMenuItems.get(i * cols + j);
                View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
                // Only items in the last row get the alternate selector background.
                if (i >= mRows - 1) {
                    RelativeLayout rl = (RelativeLayout) itemLayout.findViewById(R.id.custom_menu_rl);
                    rl.setBackgroundResource(R.drawable.custom_menu_selector_tr);
                }

                TextView tv = (TextView) itemLayout.findViewById(R.id.custom_menu_item_caption);
                tv.setText(cmi.getCaption());

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.MenuItemSelectedEvent(cmi);
                        if (mHideOnSelect) {
                            hide();
                        }
                    }
                });
                row.addView(itemLayout);
            }
            table.addView(row);
        }
    }

    public void hide() {
        mIsShowing = false;
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }
}
