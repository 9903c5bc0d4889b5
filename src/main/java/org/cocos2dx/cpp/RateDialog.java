/*
 * Themed three-button rating prompt. Rate opens the app's store page through a market URI. Remind
 * me later only closes the dialog. No, thanks stores dontshowagain in vaprefs, so AppRater stops
 * counting and prompting.
 */
package org.cocos2dx.cpp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallaria.voiceanswerfree.R;

public class RateDialog extends Dialog {
    private Context mContext;
    private static final String APP_PNAME = "com.gallaria.voiceanswerfree";
    private static final String APP_TITLE = "Voice Answer";
    
    public RateDialog(Context context) {
        super(context);
        
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        SharedPreferences prefs = mContext.getSharedPreferences("vaprefs", Context.MODE_PRIVATE);
        // Created once and captured by the No button; it is committed only if that button is
        // pressed.
        final SharedPreferences.Editor editor = prefs.edit();
        
        setContentView(R.layout.rate_dialog);
        LinearLayout ll = (LinearLayout) findViewById(R.id.dialog_rate_linearlayout);
        // Theme 1 picks orange and any other value green, as in the other dialogs.
        if (AppActivity.getCurrentTheme() == 1) {
            ll.setBackgroundResource(R.drawable.linear_orange_gradient);
        } else {
            ll.setBackgroundResource(R.drawable.linear_green_gradient);
        }
        
        String displaymsg = "If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!";
        TextView tv = (TextView) findViewById(R.id.RateMsg);
        tv.setText(displaymsg);
        Button b1 = (Button) findViewById(R.id.RateButton);
        b1.setText("Rate " + APP_TITLE);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws before dismiss runs if no installed app handles the market
                // URI.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APP_PNAME)));
                dismiss();
            }
        });
         
        Button b2 = (Button) findViewById(R.id.RemindButton);
        b2.setText ("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is stored, so the next launch shows the prompt again, because the launch
                // and day thresholds stay met.
                dismiss();
            }
        });
         
        Button b3 = (Button) findViewById(R.id.NoButton);
        b3.setText ("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // With this flag set, AppRater returns before counting on every later launch.
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dismiss();
            }
        });
        
        // The transparent window background leaves only the themed layout visible.
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        getWindow().setBackgroundDrawable(cd);
        return ;
    }
}
