/*
 * Shows the user's profile as a column of UserInfoLineView rows covering personal details,
 * household member counts and the home's layout. initView binds every row, makes this activity the
 * click listener for all of them, and fills each row from the private "info" SharedPreferences,
 * where a missing numeric key shows as an empty row. Tapping a row opens an editor activity
 * through startActivityForResult, with the row's view id as the request code and a "type" extra
 * that selects what the editor edits. onActivityResult switches on that same id and writes either
 * the returned "value" text or a value derived from resultCode back into the row. Results only
 * change the displayed text; this class never writes to the preferences.
 */
package com.welroren.myself;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.welroren.R;
import com.welroren.common.Constants;
import com.welroren.common.Utility;

/**
 * 个人信息
 */
public class UserInfoActivity extends Activity implements OnClickListener {

    private TextView title;
    private ImageView back;

    /**
     * Personal-detail rows; each row is both the displayed value and the click target that opens
     * its editor.
     */
    private UserInfoLineView name, sex, birthday, ID_number, other_number, email, home_phone, home_address, postcode;
    /**
     * Household rows; all show plain numbers except pet, which shows a label taken from pet_array.
     */
    private UserInfoLineView family_member_cnt, adult_cnt, six_eighteen_cnt, three_six_cnt, under_three_cnt, pet;
    /**
     * House rows; total_area shows a label from area_array, and the room rows show plain numbers.
     */
    private UserInfoLineView total_area, living_room_cnt, bedroom_cnt, washroom_cnt, balcony_cnt, garden_cnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_info);

        // initView must run after setContentView, since every findViewById inside it searches the
        // layout that was just inflated.
        initView();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title_back_txt);
        title.setText(R.string.user_info);
        back = (ImageView) findViewById(R.id.title_back);
        back.setOnClickListener(this);

        name = (UserInfoLineView) findViewById(R.id.user_info_name);
        sex = (UserInfoLineView) findViewById(R.id.user_info_sex);
        birthday = (UserInfoLineView) findViewById(R.id.user_info_birthday);
        ID_number = (UserInfoLineView) findViewById(R.id.user_info_ID_number);
        other_number = (UserInfoLineView) findViewById(R.id.user_info_other_number);
        email = (UserInfoLineView) findViewById(R.id.user_info_email);
        home_phone = (UserInfoLineView) findViewById(R.id.user_info_home_phone);
        home_address = (UserInfoLineView) findViewById(R.id.user_info_home_address);
        postcode = (UserInfoLineView) findViewById(R.id.user_info_postcode);

        family_member_cnt = (UserInfoLineView) findViewById(R.id.user_info_family_member_cnt);
        adult_cnt = (UserInfoLineView) findViewById(R.id.user_info_adult_cnt);
        six_eighteen_cnt = (UserInfoLineView) findViewById(R.id.user_info_six_eighteen_cnt);
        three_six_cnt = (UserInfoLineView) findViewById(R.id.user_info_three_six_cnt);
        under_three_cnt = (UserInfoLineView) findViewById(R.id.user_info_under_three_cnt);
        pet = (UserInfoLineView) findViewById(R.id.user_info_pet_cnt);

        total_area = (UserInfoLineView) findViewById(R.id.user_info_total_area);
        living_room_cnt = (UserInfoLineView) findViewById(R.id.user_info_living_room_cnt);
        bedroom_cnt = (UserInfoLineView) findViewById(R.id.user_info_bedroom_cnt);
        washroom_cnt = (UserInfoLineView) findViewById(R.id.user_info_washroom_cnt);
        balcony_cnt = (UserInfoLineView) findViewById(R.id.user_info_balcony_cnt);
        garden_cnt = (UserInfoLineView) findViewById(R.id.user_info_garden_cnt);

        // All rows share one listener; onClick tells them apart by view id, and that id also
        // becomes the request code.
        name.setOnClickListener(this);
        sex.setOnClickListener(this);
        birthday.setOnClickListener(this);
        ID_number.setOnClickListener(this);
        other_number.setOnClickListener(this);
        email.setOnClickListener(this);
        home_phone.setOnClickListener(this);
        home_address.setOnClickListener(this);
        postcode.setOnClickListener(this);

        family_member_cnt.setOnClickListener(this);
        adult_cnt.setOnClickListener(this);
        six_eighteen_cnt.setOnClickListener(this);
        three_six_cnt.setOnClickListener(this);
        under_three_cnt.setOnClickListener(this);
        pet.setOnClickListener(this);

        total_area.setOnClickListener(this);
        living_room_cnt.setOnClickListener(this);
        bedroom_cnt.setOnClickListener(this);
        washroom_cnt.setOnClickListener(this);
        balcony_cnt.setOnClickListener(this);
        garden_cnt.setOnClickListener(this);

        // Preferences are read only here, at creation, so after that the rows change only through
        // onActivityResult.
        SharedPreferences preferences = getSharedPreferences("info", Activity.MODE_PRIVATE);
        // A missing string key falls back to "", which leaves the row's value empty.
        name.setValue(preferences.getString("name", ""));

        // A value of -1 means unset. Stored codes 1 to 3 map to sex_array index code-1, and any
        // other code falls to index 2; for example 1 reads index 0 and 9 reads index 2.
        int sexInt = preferences.getInt("sex", -1);
        if (sexInt == -1) {
            sex.setValue("");
        } else {
            String[] sex_array = getResources().getStringArray(R.array.sex_array);
            sex.setValue(sex_array[(sexInt < 1 || sexInt > 3) ? 2 : sexInt - 1]);
        }

        // The default of 0 means unset, and only positive values are shown, after scaling by 1000
        // (a stored 5 is passed as 5000). Otherwise setValue is not called and the row keeps the
        // text from its layout.
        long birthDate = preferences.getLong("birth_date", 0);
        if (birthDate > 0) {
            birthday.setValue(Utility.getDateYMDStr(birthDate * 1000));
        }
        ID_number.setValue(preferences.getString("ID_number", ""));
        other_number.setValue(preferences.getString("other_certificates_number", ""));
        email.setValue(preferences.getString("email", ""));
        home_phone.setValue(preferences.getString("telephone", ""));
        // The address row reads the "address_display" key, not a separate street or region key.
        home_address.setValue(preferences.getString("address_display", ""));
        postcode.setValue(preferences.getString("postal_code", ""));

        // Each count key uses -1 for unset, which shows as empty. Any other stored value,
        // including 0, is shown as a decimal string, so 4 shows "4". The household and room counts
        // below all follow this pattern.
        int jiatingchangzhuInt = preferences.getInt("jiatingchangzhu", -1);
        if (jiatingchangzhuInt == -1) {
            family_member_cnt.setValue("");
        } else {
            family_member_cnt.setValue(Integer.toString(jiatingchangzhuInt));
        }

        int chengnianrenrenshuInt = preferences.getInt("chengnianrenrenshu", -1);
        if (chengnianrenrenshuInt == -1) {
            adult_cnt.setValue("");
        } else {
            adult_cnt.setValue(Integer.toString(chengnianrenrenshuInt));
        }

        int liuzhishibasuirenshuInt = preferences.getInt("liuzhishibasuirenshu", -1);
        if (liuzhishibasuirenshuInt == -1) {
            six_eighteen_cnt.setValue("");
        } else {
            six_eighteen_cnt.setValue(Integer.toString(liuzhishibasuirenshuInt));
        }

        int sanzhiliusuirenshuInt = preferences.getInt("sanzhiliusuirenshu", -1);
        if (sanzhiliusuirenshuInt == -1) {
            three_six_cnt.setValue("");
        } else {
            three_six_cnt.setValue(Integer.toString(sanzhiliusuirenshuInt));
        }

        int sansuiyixiarenshuInt = preferences.getInt("sansuiyixiarenshu", -1);
        if (sansuiyixiarenshuInt == -1) {
            under_three_cnt.setValue("");
        } else {
            under_three_cnt.setValue(Integer.toString(sansuiyixiarenshuInt));
        }

        // Pet codes 1 to 5 map to pet_array index code-1, and any other stored code shows index 0;
        // for example 3 reads index 2 and 7 reads index 0.
        int chongwuInt = preferences.getInt("chongwu", -1);
        if (chongwuInt == -1) {
            pet.setValue("");
        } else {
            String[] pet_array = getResources().getStringArray(R.array.pet_array);
            pet.setValue(pet_array[(chongwuInt < 1 || chongwuInt > 5) ? 0 : chongwuInt - 1]);
        }

        // Unlike sex and pet, the stored area code is used as a 1-based index with no clamping, so
        // a stored 2 reads the second label of area_array.
        int zongmianjiInt = preferences.getInt("zongmianji", -1);
        if (zongmianjiInt == -1) {
            total_area.setValue("");
        } else {
            String[] total_area_array = getResources().getStringArray(R.array.area_array);
            total_area.setValue(total_area_array[zongmianjiInt - 1]);
        }

        // Room counts use the same -1 sentinel and decimal display as the household counts.
        int tingshuliangInt = preferences.getInt("tingshuliang", -1);
        if (tingshuliangInt == -1) {
            living_room_cnt.setValue("");
        } else {
            living_room_cnt.setValue(Integer.toString(tingshuliangInt));
        }

        int fangjianshuliangInt = preferences.getInt("fangjianshuliang", -1);
        if (fangjianshuliangInt == -1) {
            bedroom_cnt.setValue("");
        } else {
            bedroom_cnt.setValue(Integer.toString(fangjianshuliangInt));
        }

        int weishengjianshuliangInt = preferences.getInt("weishengjianshuliang", -1);
        if (weishengjianshuliangInt == -1) {
            washroom_cnt.setValue("");
        } else {
            washroom_cnt.setValue(Integer.toString(weishengjianshuliangInt));
        }

        int yangtaishuliangInt = preferences.getInt("yangtaishuliang", -1);
        if (yangtaishuliangInt == -1) {
            balcony_cnt.setValue("");
        } else {
            balcony_cnt.setValue(Integer.toString(yangtaishuliangInt));
        }

        int huayuanshuliangInt = preferences.getInt("huayuanshuliang", -1);
        if (huayuanshuliangInt == -1) {
            garden_cnt.setValue("");
        } else {
            garden_cnt.setValue(Integer.toString(huayuanshuliangInt));
        }

    }

    @Override
    public void onClick(View view) {
        // A new Intent is built for every click, including back, where it goes unused.
        Intent intent = new Intent();
        switch (view.getId()) {
            // Back closes the screen without setting a result.
            case R.id.title_back:
                finish();
                break;

            // Free-text fields all open TextMofityActivity, and the "type" extra tells it which
            // field it is editing. The edited text comes back in the "value" extra.
            case R.id.user_info_name:
                intent.setClass(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_NAME);
                // Using the view id as the request code lets onActivityResult switch on the same
                // R.id constants.
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_email:
                intent.setClass(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_EMAIL);
                startActivityForResult(intent, view.getId());
                break;

            // The date picker gets no "type" extra, and the returned "value" string is shown as it
            // comes.
            case R.id.user_info_birthday:
                intent.setClass(this, DatePickerActivity.class);
                startActivityForResult(intent, view.getId());
                break;

            // Sex is chosen from a list, and the chosen index comes back as resultCode rather than
            // as an extra.
            case R.id.user_info_sex:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_SEX);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_ID_number:
                intent.setClass(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_ID);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_other_number:
                intent.setClass(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_OTHERID);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_home_phone:
                intent.setClass(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PHONE);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_postcode:
                intent.setClass(this, TextMofityActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_POSTCODE);
                startActivityForResult(intent, view.getId());
                break;

            // The address picker gets no "type" extra, and only a non-empty returned "value" is
            // applied.
            case R.id.user_info_home_address:
                intent.setClass(this, AddressPickerActivity.class);
                startActivityForResult(intent, view.getId());
                break;

            // Count, pet and area rows all open ListCheckActivity with their own "type". The
            // picked entry returns as resultCode, which onActivityResult clamps or range-checks.
            case R.id.user_info_family_member_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_CHANGZHU);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_adult_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_ADULT);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_six_eighteen_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_SIX_EIGHTEEN);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_three_six_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_THREE_SIX);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_under_three_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_UNDER_THREE);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_pet_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_PET);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_total_area:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_TOTAL_AREA);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_living_room_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_LIVING_ROOM);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_bedroom_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_BEDROOM);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_washroom_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_WASHROOM);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_balcony_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_BALCONY);
                startActivityForResult(intent, view.getId());
                break;

            case R.id.user_info_garden_cnt:
                intent.setClass(this, ListCheckActivity.class);
                intent.putExtra("type", Constants.PersonalCenter.TXT_TYPE_GARDEN);
                startActivityForResult(intent, view.getId());
                break;
            default:
                break;
        }
    }

    /**
     * Request codes here are the row view ids set in onClick, so each case updates the row that
     * was tapped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result without an Intent is dropped, including list picks whose answer travels only
        // in resultCode.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case R.id.user_info_name:
                // Text results are applied as returned, with no emptiness check, unlike the
                // address case.
                name.setValue(data.getStringExtra("value"));
                break;
            case R.id.user_info_sex:
                // Only codes 0 and 1 are accepted, and they index sex_array directly (0-based,
                // unlike the 1-based stored code). Other codes leave the row unchanged.
                if (resultCode >= 0 && resultCode < 2) {
                    String[] sex_array = getResources().getStringArray(R.array.sex_array);
                    sex.setValue(sex_array[resultCode]);
                }
                break;
            case R.id.user_info_birthday:
                // The picker's string is shown directly and not reformatted through Utility as the
                // stored date is.
                birthday.setValue(data.getStringExtra("value"));
                break;

            case R.id.user_info_email:
                email.setValue(data.getStringExtra("value"));
                break;

            case R.id.user_info_ID_number:
                ID_number.setValue(data.getStringExtra("value"));
                break;

            case R.id.user_info_other_number:
                other_number.setValue(data.getStringExtra("value"));
                break;

            case R.id.user_info_home_phone:
                home_phone.setValue(data.getStringExtra("value"));
                break;

            case R.id.user_info_postcode:
                postcode.setValue(data.getStringExtra("value"));
                break;

            case R.id.user_info_home_address:
                // An empty or missing address is ignored, so the previous text stays.
                if (!TextUtils.isEmpty(data.getStringExtra("value"))) {
                    home_address.setValue(data.getStringExtra("value"));
                }
                break;

            case R.id.user_info_family_member_cnt:
                // Negative codes and codes above 15 both become 0, so 3 shows "3" and 16 shows
                // "0". Activity.RESULT_OK is -1, so an OK result with no pick also shows "0".
                family_member_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_adult_cnt:
                adult_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_six_eighteen_cnt:
                six_eighteen_cnt
                        .setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_three_six_cnt:
                three_six_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;
            case R.id.user_info_under_three_cnt:
                under_three_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_pet_cnt:
                // Pet codes 0 to 4 index pet_array directly, and codes outside that range leave
                // the row unchanged.
                if (resultCode >= 0 && resultCode < 5) {
                    String[] pet_array = getResources().getStringArray(R.array.pet_array);
                    pet.setValue(pet_array[resultCode]);
                }
                break;

            case R.id.user_info_total_area:
                // Area codes 0 to 5 index area_array directly, and any other code keeps the
                // current label.
                if (resultCode >= 0 && resultCode < 6) {
                    String[] total_area_array = getResources().getStringArray(R.array.area_array);
                    total_area.setValue(total_area_array[resultCode]);
                }
                break;

            case R.id.user_info_living_room_cnt:
                // Room counts use the same 0-to-15 clamp as the household counts, mapping anything
                // outside it to 0.
                living_room_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_bedroom_cnt:
                bedroom_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_washroom_cnt:
                washroom_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_balcony_cnt:
                balcony_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

            case R.id.user_info_garden_cnt:
                garden_cnt.setValue(Integer.toString(resultCode < 0 ? 0 : (resultCode > 15 ? 0 : resultCode)));
                break;

        }
    }

}
