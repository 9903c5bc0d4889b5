/*
 * List adapter that turns settings Item rows into views. Entry rows show a title and an optional
 * summary. Checkbox rows are bound straight to boolean values in the vaprefs preferences. Any
 * other type becomes a section divider. Each built view is also stored under its item's key for
 * getPreference. Every item must be an EntryItem, since each branch casts to it.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EntryAdapter extends ArrayAdapter<Item> {
    private Context mContext;
    private ArrayList<Item> mItems;
    private LayoutInflater mLayoutInflater;
    /**
     * Maps an item key to the most recently built view for it; entries are replaced on rebuild and
     * never removed.
     */
    private HashMap<String, View> mViews = new HashMap<String, View>();

    public EntryAdapter(Context context, ArrayList<Item> items) {
        // Resource id 0 is passed because getView inflates its own layouts instead of using
        // ArrayAdapter's default.
        super(context, 0, items);
        mContext = context;
        mItems = items;
        mLayoutInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        return ;
    }

    public View getPreference (String key) {
        /* Returns 'null', if not exists */
        return mViews.get(key);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // convertView is returned unchanged only for a null item; otherwise every call inflates a
        // fresh view.
        View v = convertView;
        final Item i = mItems.get(position);

        if (i != null) {
            switch (i.itemType()) {
                // SECTION is drawn like plain entry rows; only HEADER reaches the default branch
                // and becomes a divider.
                case SECTION:
                case DIALOG:
                case EDITDIALOG:
                case LIST: {
                    EntryItem eitem = (EntryItem) i;

                    v = mLayoutInflater.inflate(R.layout.list_item_entry, null);
                    TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    TextView subtitle = (TextView) v.findViewById(R.id.list_item_entry_summary);

                    if (title != null)
                        title.setText(eitem.title);

                    if (subtitle != null) {

                        // A null summary hides the summary view instead of leaving it empty.
                        if (eitem.summary != null)
                            subtitle.setText(eitem.summary);
                        else subtitle.setVisibility(View.GONE);
                    }

                    /* Regist View */
                    mViews.put(eitem.key, v);
                    break;
                }

                case CHECKBOX: {
                    final EntryItem cbentryItem = (EntryItem) i;

                    v = mLayoutInflater.inflate(R.layout.list_item_entry, null);
                    final TextView title = (TextView) v.findViewById(R.id.list_item_entry_title);
                    final TextView subtitle = (TextView) v.findViewById (R.id.list_item_entry_summary);
                    CheckBox checkbox = (CheckBox) v.findViewById(R.id.list_item_checkbox);
                    checkbox.setVisibility (View.VISIBLE);

                    final SharedPreferences pref = mContext.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
                    // A missing key reads as unchecked.
                    boolean value = pref.getBoolean(cbentryItem.key, false);
                    checkbox.setChecked (value);
                    // A non-focusable checkbox lets the list row itself still receive item clicks.
                    checkbox.setFocusable(false);
                    checkbox.setFocusableInTouchMode(false);

                    // The tts_installed box is read-only and has no listener, so the user cannot
                    // change its stored value.
                    if (cbentryItem.key.equals("tts_installed")) {
                        checkbox.setEnabled(false);
                    }
                    else {
                        // Each toggle commits immediately under the item's key.
                        checkbox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton cb, boolean value) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean(cbentryItem.key, value);
                                editor.commit();
                                return ;
                            }
                        });
                    }

                    if (title != null)
                        title.setText(cbentryItem.title);

                    if (subtitle != null) {
                        if (cbentryItem.summary != null)
                            subtitle.setText(cbentryItem.summary);
                        else subtitle.setVisibility(View.GONE);
                    }

                    /* Regist View */
                    mViews.put(cbentryItem.key, v);
                    break;
                }

                default: {
                    EntryItem sentryItem = (EntryItem) i;

                    v = mLayoutInflater.inflate(R.layout.list_item_section, null);
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);

                    final TextView sectiontext = (TextView) v.findViewById(R.id.list_item_section_text);
                    // Dividers always use white text on the divider drawable, whatever the theme.
                    sectiontext.setText (sentryItem.title);
                    sectiontext.setTextColor (Color.WHITE);
                    sectiontext.setBackgroundResource (R.drawable.list_section_divider);

                    /* Regist View */
                    mViews.put (sentryItem.key, v);
                    break;
                }
            }
        }

        return v;
    }

}
