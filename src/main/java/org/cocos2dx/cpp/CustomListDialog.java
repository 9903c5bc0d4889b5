/*
 * Themed single-choice dialog that stores the picked value string in the vaprefs preferences under
 * a given key. The constructor reads the current value, checks its row, and wires a cancel footer
 * and item clicks, both of which dismiss. onDismiss then saves the value at the clicked index
 * unless cancel was pressed. entries and values are parallel arrays: a row's position indexes
 * values directly, so both need the same length.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

public class CustomListDialog extends Dialog implements DialogInterface.OnDismissListener {
    private Context mContext;
    private TextView mTitle;
    private String mValue;
    private String mKey;
    private CharSequence[] mEntryValues;
    /**
     * Index of the row to save. It starts as the stored value's index, or -1 when nothing matches.
     */
    private int mClickedDialogEntryIndex;
    private Button mCancelButton;
    /**
     * True only after the cancel footer is pressed; an item click resets it to false.
     */
    private boolean mOnCancelClick = false;

    /**
     * Builds a bare dialog with no content, key or values, and registers no dismiss handling.
     */
    public CustomListDialog(Context context) {
        super(context);
    }

    public CustomListDialog(Context context, CharSequence[] entries, CharSequence[] values, String key, String defaultValue) {
        super(context);

        mContext = context;
        mEntryValues = values;
        mKey = key;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.custom_list_dialog);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.custom_list_dialog_linearlayout);
        if (AppActivity.getCurrentTheme() == 1) {
            linearLayout.setBackgroundResource(R.drawable.linear_orange_gradient);
        } else {
            linearLayout.setBackgroundResource(R.drawable.linear_green_gradient);
        }

        mTitle = (TextView)findViewById(R.id.TextViewTitle);
        // The cancel button is inflated separately and added as the list footer, so it scrolls
        // with the rows.
        View button = li.inflate(R.layout.custom_list_button, null);
        mCancelButton = (Button) button.findViewById(R.id.custom_pref_list_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCancelClick = true;
                dismiss();
                return ;
            }
        });

        ListView listview = (ListView)findViewById(R.id.custom_preference_list);
        ListAdapter adapter = new ArrayAdapter<CharSequence>(mContext , R.layout.custom_dialog_singlechoice, R.id.custom_list_text, entries);
        // The footer is added before setAdapter, which older ListView versions require.
        listview.addFooterView(button);
        listview.setAdapter(adapter);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        SharedPreferences pref = mContext.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
        // When the key is absent, defaultValue picks the checked row; for example, defaultValue
        // "accept" with values {"accept","reject"} checks row 0.
        mValue = pref.getString(key, defaultValue);
        mClickedDialogEntryIndex = getValueIndex();
        if (mClickedDialogEntryIndex > -1) {
            listview.setItemChecked(mClickedDialogEntryIndex, true);
            listview.setSelection(mClickedDialogEntryIndex);
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                mClickedDialogEntryIndex = position;
                mOnCancelClick = false;
                dismiss();
                return ;
            }
        });

        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        getWindow().setBackgroundDrawable(cd);

        setOnDismissListener(this);
        return ;
    }

    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            // Searches from the end, so with duplicate values the highest index wins.
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getValueIndex() {
        return findIndexOfValue(mValue);
    }

    public void setTitleText (String text) {
        mTitle.setText (text);
        return ;
    }

    @Override
    public void onDismiss (DialogInterface dialog) {
        onDialogClosed();
        return ;
    }

    public void setValue (String value) {
        mValue = value;

        SharedPreferences pref = mContext.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(mKey, value);
        editor.commit();

        return ;
    }

    protected void onDialogClosed() {
        if (mOnCancelClick == false) {
            // A back-press dismissal leaves the initial index in place, so a matched current value
            // is simply saved again; -1 skips saving.
            if (mClickedDialogEntryIndex >= 0 && mEntryValues != null) {
                String value = mEntryValues[mClickedDialogEntryIndex].toString();
                setValue(value);
            }
        }
        return ;
    }
}
