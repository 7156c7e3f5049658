/*
 * Builds the personal-centre panel from a layout and turns each row into a launcher for another
 * screen. It also keeps the phone number on the personal-info row in step with the "phone" entry
 * of the "info" preferences. A local broadcast with action "phone" makes the panel re-read that
 * entry, so whoever saves a new number must send the broadcast afterwards. Logout wipes the whole
 * "info" store and returns to the login screen. The constructor registers the receiver and only
 * unregisterReceiver removes it, so the owner has to call that when the panel goes away.
 */
package com.welroren.myself;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welroren.R;
import com.welroren.home.HomeActivity;
import com.welroren.home.LoginActivity;

public class PersonalCenterView extends LinearLayout implements View.OnClickListener {

    /**
     * Used to start activities; on logout onClick also casts it to HomeActivity, so the panel must
     * be created with that activity as its context.
     */
    private Context context;
    private PersonalLineView homeClean;
    private PersonalLineView hourlyWorkder;
    private PersonalLineView infantsNurse;
    private PersonalLineView agedCare;
    private PersonalLineView confinementNurse;
    private PersonalLineView feedback;
    private PersonalLineView aboutUs;
    private Button logout;
    private PersonalLineView personalInfo;
    private TextView phone;
    private BroadcastReceiver receiver;

    public PersonalCenterView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.myself_view_layout, this);
        personalInfo = (PersonalLineView) findViewById(R.id.myself_personal_info);
        // The phone text reuses the row's content_tx, the same TextView that PersonalLineView
        // fills with its label, so the label attribute is overwritten by the stored number, or by
        // an empty string if none is stored.
        phone = (TextView) personalInfo.findViewById(R.id.content_tx);
        final SharedPreferences preferences = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        // The receiver ignores the intent's extras and reads preferences again, so the number must
        // already be saved when the broadcast arrives.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                phone.setText(preferences.getString("phone", ""));
            }
        };
        // Registered with the local manager, so only broadcasts sent inside this app process reach
        // it.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("phone"));
        // Fills the number once at construction; after that, changes arrive only through the
        // broadcast.
        phone.setText(preferences.getString("phone", ""));
        personalInfo.setOnClickListener(this);
        homeClean = (PersonalLineView) findViewById(R.id.myself_home_clean);
        homeClean.setOnClickListener(this);
        hourlyWorkder = (PersonalLineView) findViewById(R.id.myself_hourly_worker);
        hourlyWorkder.setOnClickListener(this);
        infantsNurse = (PersonalLineView) findViewById(R.id.myself_infants_nurse);
        infantsNurse.setOnClickListener(this);
        agedCare = (PersonalLineView) findViewById(R.id.myself_aged_care);
        agedCare.setOnClickListener(this);
        confinementNurse = (PersonalLineView) findViewById(R.id.myself_confinement_nurse);
        confinementNurse.setOnClickListener(this);
        feedback = (PersonalLineView) findViewById(R.id.myself_feedback);
        feedback.setOnClickListener(this);
        aboutUs = (PersonalLineView) findViewById(R.id.myself_about_us);
        aboutUs.setOnClickListener(this);
        logout = (Button) findViewById(R.id.myself_logout);
        logout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A single intent is filled by whichever case matches; a click from a view whose id
        // matches no case creates it and does nothing with it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.myself_logout:
                SharedPreferences sharedPreferences = context.getSharedPreferences("info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // clear removes every key in "info", not just the session, so profile fields, the
                // token and submitFailureSet are all gone after logout.
                editor.clear();
                editor.apply();
                intent.setClass(context, LoginActivity.class);
                // Login is started before the transition call because overridePendingTransition
                // applies to the activity switch just requested; the home activity is then moved
                // back to page 0.
                context.startActivity(intent);
                ((HomeActivity) context).overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
                ((HomeActivity) context).setCurrentPage(0);
                break;
            case R.id.myself_home_clean:
                // Each web row opens WebActivity with a "title" extra from the row's string
                // resource and a "url" extra naming the page; the rows below differ only in these
                // two values.
                intent.setClass(context, WebActivity.class);
                intent.putExtra("title", context.getString(R.string.myself_line_home_clean));
                intent.putExtra("url", "https://www.service.example/appapi/index.php/user/user_jjbj");
                context.startActivity(intent);
                break;
            case R.id.myself_hourly_worker:
                intent.setClass(context, WebActivity.class);
                intent.putExtra("title", context.getString(R.string.myself_line_hourly_worker));
                intent.putExtra("url", "https://www.service.example/appapi/index.php/user/user_cqzdg");
                context.startActivity(intent);
                break;
            case R.id.myself_infants_nurse:
                intent.setClass(context, WebActivity.class);
                intent.putExtra("title", context.getString(R.string.myself_line_infants_nurse));
                intent.putExtra("url", "https://www.service.example/appapi/index.php/user/user_yes");
                context.startActivity(intent);
                break;
            case R.id.myself_aged_care:
                intent.setClass(context, WebActivity.class);
                intent.putExtra("title", context.getString(R.string.myself_line_aged_care));
                intent.putExtra("url", "https://www.service.example/appapi/index.php/user/user_lrph");
                context.startActivity(intent);
                break;
            case R.id.myself_confinement_nurse:
                intent.setClass(context, WebActivity.class);
                intent.putExtra("title", context.getString(R.string.myself_line_confinement_nurse));
                intent.putExtra("url", "https://www.service.example/appapi/index.php/user/user_ys");
                context.startActivity(intent);
                break;
            case R.id.myself_feedback:
                intent.setClass(context, FeedbackActivity.class);
                context.startActivity(intent);
                break;
            case R.id.myself_about_us:
                intent.setClass(context, WebActivity.class);
                intent.putExtra("title", context.getString(R.string.myself_line_about_us));
                intent.putExtra("url", "https://www.service.example/appapi/index.php/user/user_gywm");
                context.startActivity(intent);
                break;
            case R.id.myself_personal_info:
                intent.setClass(context, UserInfoActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Calling it again does nothing because the field is nulled after the first removal; after
     * this, the phone text no longer follows broadcasts.
     */
    public void  unregisterReceiver(){
        if(receiver!=null){
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver=null;
        }
    }

}
