/*
 * Themed, titleless dialog that shows either a message or a text field, and can save the typed
 * text. The constructor picks the mode. Callers then set texts, listeners and a preference key,
 * and call setOnOkClick(true) before dismissing on OK. onDismiss then writes the text field to the
 * vaprefs preferences under that key, but only in edit mode.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

public class CustomDialog extends Dialog implements DialogInterface.OnDismissListener {
    /**
     * Only set through setOnOkClick. It decides whether dismissal saves the edit text, so cancel
     * or back dismissals store nothing unless a caller set it.
     */
    boolean mOnOkClick = false;
    Context mContext;
    Button mOkButton;
    Button mCancelButton;
    TextView mTitle;
    TextView mMsg;
    EditText mEditText;
    /**
     * Preference key for the saved text. In edit mode it must be set via setKey before an OK
     * dismissal.
     */
    String mKey;
    boolean mEditMode;

    public CustomDialog(Context context, boolean editDialog) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dialog_alert_linearlayout);
        // Theme 1 picks the orange background; any other value falls back to green.
        if (AppActivity.getCurrentTheme() == 1) {
            linearLayout.setBackgroundResource(R.drawable.linear_orange_gradient);
        } else {
            linearLayout.setBackgroundResource(R.drawable.linear_green_gradient);
        }

        mOkButton = (Button)findViewById(R.id.OkButton);
        mCancelButton = (Button)findViewById(R.id.CancelButton);
        mTitle = (TextView) findViewById(R.id.TextView01);
        mMsg = (TextView) findViewById(R.id.TextView02);
        mEditText = (EditText) findViewById(R.id.EditPrefTextView);
        mEditMode = editDialog;
        // Edit mode shows the text field in place of the message, so the two are never visible
        // together.
        if (editDialog) {
            mEditText.setVisibility(View.VISIBLE);
            mMsg.setVisibility(View.GONE);
        } else {
            mEditText.setVisibility(View.GONE);
            mMsg.setVisibility(View.VISIBLE);
        }

        // A fully transparent window background leaves only the layout's gradient visible instead
        // of the default dialog frame.
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        getWindow().setBackgroundDrawable(cd);

        setOnDismissListener(this);
        return ;
    }

    public void setOnOkClick (boolean value) {
        mOnOkClick = value;
        return ;
    }

    public void setTitleText (String text) {
        mTitle.setText (text);
        return ;
    }

    public void setMsgText (String text) {
        mMsg.setText (text);
        return ;
    }

    public void setEditText (String text) {
        mEditText.setText(text);
        return ;
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike GONE, so the OK button does not
     * shift.
     */
    public void hideCancelButton (boolean hide) {
        if (hide == false) {
            mCancelButton.setVisibility(View.VISIBLE);
        }
        else {
            mCancelButton.setVisibility(View.INVISIBLE);
        }
        return ;
    }

    public void setOkButtonText (String text) {
        mOkButton.setText (text);
        return ;
    }

    public void setPositiveClickListener (View.OnClickListener onClickListener) {
        mOkButton.setOnClickListener (onClickListener);
        return ;
    }

    public void setCancelButtonText (String text) {
        mCancelButton.setText (text);
        return ;
    }

    public void setNegativeClickListener (View.OnClickListener onClickListener) {
        mCancelButton.setOnClickListener (onClickListener);
        return ;
    }

    public void setKey (String key) {
        mKey = key;
        return ;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Message-mode dialogs never store anything, even after OK.
        if (mOnOkClick) {
            if (mEditMode) {
                setValue(mEditText.getText().toString());
            }
        }
        return ;
    }

    /**
     * commit writes synchronously, so the value is stored before onDismiss returns.
     */
    public void setValue(String value) {
        SharedPreferences pref = mContext.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(mKey, value);
        editor.commit();

        return ;
    }
}
