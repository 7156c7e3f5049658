/*
 * Shows a single-choice list for one profile field, picked by the "type" intent extra, and returns
 * or saves the row the user taps. initView fills the list and sets checkIndex from the "info"
 * shared preferences or the intent. The list holds the numbers 0 to 15, a string-array resource,
 * or province and city names from AddressManager. ListViewAdapter marks the row at checkIndex. A
 * tap on an address type returns the picked name and finishes; other types set the position as the
 * result code and, when the "save" extra allows and the value changed, post it with the stored
 * token on a background task, write it to preferences and finish when the task ends.
 */
package com.welroren.myself;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welroren.R;
import com.welroren.common.AddressManager;
import com.welroren.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements OnClickListener itself so the title bar's left button is handled in onClick; list
 * taps go through a separate anonymous listener set in initView.
 */
public class ListCheckActivity extends Activity implements View.OnClickListener {
    private ListView listView;
    private ListViewAdapter adapter;
    /**
     * Left indent in pixels for every row divider except the last, computed once in initView from
     * the screen density.
     */
    private int marginSize;
    /**
     * Taken from the "save" extra and checked on each tap: when false a tap only sets the result
     * and finishes, with no upload and no preference write.
     */
    private boolean isSubmit = true;
    /**
     * Selects the list contents, the title, the preference key and the upload field; read once
     * from the intent and used again inside the click handler and the background task.
     */
    private int type;
    /**
     * Value the field had when the screen opened, compared with the tapped position to decide
     * whether anything must be uploaded; -1 never equals a row position, so for such types any tap
     * counts as a change.
     */
    private int originalIntV;
    private TextView title, cancel;
    private View divider;
    /**
     * Position of the marked row, shared by the adapter and the click handler; -1 or any value
     * outside the list marks no row.
     */
    private int checkIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list_check);
        initView();
    }

    private void initView() {
        // Falls back to 1 when the caller passes no "type" extra.
        type = getIntent().getIntExtra("type", 1);
        isSubmit = getIntent().getBooleanExtra("save", true);

        View titleView = findViewById(R.id.txt_modify_title);
        cancel = (TextView) titleView.findViewById(R.id.modify_title_left);
        cancel.setOnClickListener(this);
        title = (TextView) titleView.findViewById(R.id.modify_title_txt);
        TextView save = (TextView) titleView.findViewById(R.id.modify_title_right);
        // Hidden because tapping a row already commits the choice, so this screen needs no
        // separate save button.
        save.setVisibility(View.INVISIBLE);

        divider = findViewById(R.id.myself_list_check_divider);
        listView = (ListView) findViewById(R.id.myself_list_check);
        float density = getResources().getDisplayMetrics().density;
        // Converts 15 density-independent pixels to pixels with rounding; at density 2.0 this
        // gives (int)(30 + 0.5) = 30, at density 1.5 it gives (int)(22.5 + 0.5) = 23.
        marginSize = (int) (15 * density + 0.5f);
        // Default rows "0" to "15", so for the count types a row position equals the number it
        // shows and can be stored as is.
        List<String> data = new ArrayList<>();
        for (int i = 0; i < 16; i++)
            data.add(Integer.toString(i));
        // Each case sets the title, replaces the rows where needed and loads the current value
        // into checkIndex; a type matching no case keeps the 0 to 15 rows with no row marked.
        switch (type) {
            case Constants.PersonalCenter.TXT_TYPE_CHANGZHU:
            case Constants.PersonalCenter.TXT_TYPE_ADULT:
            case Constants.PersonalCenter.TXT_TYPE_SIX_EIGHTEEN:
            case Constants.PersonalCenter.TXT_TYPE_THREE_SIX:
            case Constants.PersonalCenter.TXT_TYPE_UNDER_THREE:
            case Constants.PersonalCenter.TXT_TYPE_LIVING_ROOM:
            case Constants.PersonalCenter.TXT_TYPE_BEDROOM:
            case Constants.PersonalCenter.TXT_TYPE_WASHROOM:
            case Constants.PersonalCenter.TXT_TYPE_BALCONY:
            case Constants.PersonalCenter.TXT_TYPE_GARDEN:
                if (type == Constants.PersonalCenter.TXT_TYPE_CHANGZHU) {
                    title.setText(R.string.user_info_family_member_cnt);
                    // The people counts default to -1 when unset, so no row is marked until a
                    // value has been saved once.
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("jiatingchangzhu", -1);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_ADULT) {
                    title.setText(R.string.user_info_adult_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("chengnianrenrenshu", -1);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_SIX_EIGHTEEN) {
                    title.setText(R.string.user_info_six_eighteen_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("liuzhishibasuirenshu", -1);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_THREE_SIX) {
                    title.setText(R.string.user_info_three_six_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("sanzhiliusuirenshu", -1);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_UNDER_THREE) {
                    title.setText(R.string.user_info_under_three_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("sansuiyixiarenshu", -1);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_LIVING_ROOM) {
                    title.setText(R.string.user_info_living_room_cnt);
                    // The room counts default to 0, so row "0" is marked even when nothing was
                    // ever saved.
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("tingshuliang", 0);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_BEDROOM) {
                    title.setText(R.string.user_info_bedroom_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("fangjianshuliang", 0);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_WASHROOM) {
                    title.setText(R.string.user_info_washroom_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("weishengjianshuliang", 0);
                } else if (type == Constants.PersonalCenter.TXT_TYPE_BALCONY) {
                    title.setText(R.string.user_info_balcony_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("yangtaishuliang", 0);
                } else {
                    title.setText(R.string.user_info_garden_cnt);
                    originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("huayuanshuliang", 0);
                }
                break;
            case Constants.PersonalCenter.TXT_TYPE_PET:
                title.setText(R.string.user_info_pet);
                // The stored value is the position plus one, as for area.
                originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("chongwu", -1) - 1;
                data.clear();
                data.addAll(Arrays.asList(getResources().getStringArray(R.array.pet_array)));
                divider.setVisibility(View.GONE);
                break;
            case Constants.PersonalCenter.TXT_TYPE_TOTAL_AREA:
                title.setText(R.string.user_info_total_area);
                // A stored 3 becomes checkIndex 2, the third area row; an absent key gives -1, so
                // checkIndex becomes -2 and no row is marked.
                int index = getSharedPreferences("info", MODE_PRIVATE).getInt("zongmianji", -1);
                data.clear();
                data.addAll(Arrays.asList(getResources().getStringArray(R.array.area_array)));
                //存储的值为下标加一
                originalIntV = checkIndex = index - 1;
                break;
            case Constants.PersonalCenter.TXT_TYPE_SEX:
                title.setText(R.string.user_info_sex);
                // The stored value is the position plus one, as for area.
                originalIntV = checkIndex = getSharedPreferences("info", MODE_PRIVATE).getInt("sex", -1) - 1;
                data.clear();
                data.addAll(Arrays.asList(getResources().getStringArray(R.array.sex_array)));
                // Drops the third entry of sex_array so only the first two can be chosen; their
                // positions still match the stored value minus one.
                data.remove(2);
                divider.setVisibility(View.GONE);
                break;
            case Constants.PersonalCenter.TXT_TYPE_PROVINCE:
                title.setText(R.string.user_info_address_province);
                //获得原始值
                String provinceName = getIntent().getStringExtra("provinceName");
                data.clear();
                AddressManager manager = AddressManager.getInstance(this);
                data.addAll(manager.getProvinceList());
                if (TextUtils.isEmpty(provinceName))
                    provinceName = "内蒙古";
                checkIndex = manager.getProvinceList().indexOf(provinceName);
                break;
            case Constants.PersonalCenter.TXT_TYPE_CITY:
                title.setText(R.string.user_info_address_city);
                //获得原始值
                String cityid = getIntent().getStringExtra("cityid");
                AddressManager man = AddressManager.getInstance(this);
                //没有数据的情况
                if (TextUtils.isEmpty(cityid)) {
                    String pName = getIntent().getStringExtra("provinceName");
                    if (TextUtils.isEmpty(pName)) {
                        // The default city name is turned into an id so the shared code below can
                        // find its province and mark it.
                        cityid = man.getCityID("包头");
                    } else {
                        List<String> list = man.getCityList(pName);
                        data.clear();
                        data.addAll(list);
                        // No city id is known here, so the first city of the province is marked
                        // and the break skips the id-based lookup below.
                        checkIndex = data.indexOf(list.get(0));
                        break;
                    }
                }
                String name = man.getCityName(cityid);
                data.clear();
                // The rows are all cities of the city's own province, so the current city is among
                // them and indexOf finds its row.
                data.addAll(man.getCityList(man.getProvinceNameByCID(cityid)));
                checkIndex = data.indexOf(name);
                break;
            case Constants.PersonalCenter.TXT_TYPE_BABY_AGE:
                title.setText(R.string.order_baby_age);
                // These order fields start with the first row marked; originalIntV of -1 can never
                // equal a tapped position, so any tap counts as a change.
                checkIndex = 0;
                originalIntV = -1;
                data.clear();
                data.addAll(Arrays.asList(getResources().getStringArray(R.array.baby_age_array)));
                divider.setVisibility(View.GONE);
                break;
            case Constants.PersonalCenter.TXT_TYPE_AGED_STATUS://老人状态
                title.setText(R.string.order_aged_status);
                checkIndex = 0;
                originalIntV = -1;
                data.clear();
                data.addAll(Arrays.asList(getResources().getStringArray(R.array.aged_status)));
                divider.setVisibility(View.GONE);
                break;
            case Constants.PersonalCenter.TXT_TYPE_NURSE_LEVEL://护理等级
                title.setText(R.string.order_level);
                checkIndex = 0;
                originalIntV = -1;
                data.clear();
                data.addAll(Arrays.asList(getResources().getStringArray(R.array.nurse_level)));
                divider.setVisibility(View.GONE);
                break;
        }
        adapter = new ListViewAdapter(data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position becomes the marked row at once, and notifyDataSetChanged
                // redraws the check marks before the screen closes or the upload starts.
                checkIndex = position;
                adapter.notifyDataSetChanged();
                if (type == Constants.PersonalCenter.TXT_TYPE_CITY||type == Constants.PersonalCenter.TXT_TYPE_PROVINCE) {//地址选择
                    // Falls back to the first row when the position lies outside the list, so
                    // getItem below does not read past its end.
                    if (checkIndex < 0 || checkIndex >= adapter.getCount())
                        checkIndex = 0;

                    Intent intent = new Intent();
                    intent.putExtra("value", adapter.getItem(checkIndex));
                    // Integer.MAX_VALUE as result code sets address picks apart from the position
                    // codes of other types; the chosen name travels in the "value" extra.
                    setResult(Integer.MAX_VALUE, intent);
                    finish();
                } else {
                    // For the other types the result code is the tapped position itself, so a
                    // caller of a 0 to 15 list gets the chosen number directly. Choosing the first
                    // pet row never starts an upload, and when the value is unchanged nothing more
                    // happens after setResult.
                    setResult(checkIndex, new Intent());
                    //判断是否将数据保存在本地
                    if (!isSubmit)
                        finish();
                    else if (originalIntV != checkIndex && !(type == Constants.PersonalCenter.TXT_TYPE_PET && checkIndex == 0)) {//不一样 修改，一样就什么也不做
                        //提交修改信息
                        new AsyncTask<Void, Void, Void>() {
                            // Runs the HTTP call off the main thread; onPostExecute closes the
                            // screen once it returns, whether or not it succeeded.
                            @Override
                            protected Void doInBackground(Void... params) {
                                PrintWriter out = null;
                                BufferedReader in = null;
                                try {
                                    // Posts to the fixed user-info update address; every request
                                    // carries the stored token and exactly one field.
                                    URL realUrl = new URL(Constants.URL.UPDATEUSERINFO);
                                    URLConnection conn = realUrl.openConnection();
                                    conn.setRequestProperty("accept", "*/*");
                                    conn.setRequestProperty("connection", "Keep-Alive");
                                    // 发送POST请求必须设置如下两行
                                    conn.setDoOutput(true);
                                    conn.setDoInput(true);
                                    // Getting the output stream opens the connection; if that
                                    // fails the catch below runs before any preference is written,
                                    // so the local value stays as it was.
                                    out = new PrintWriter(conn.getOutputStream());
                                    SharedPreferences sp = getSharedPreferences
                                            ("info", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    StringBuffer stringBuffer = new StringBuffer();
                                    // Body is form-encoded: "token=<stored token>&" followed by
                                    // one "key=value" pair from the switch below, e.g.
                                    // "token=abc&tingshuliang=3".
                                    stringBuffer.append("token").append("=").append(sp
                                                    .getString("token", "")).
                                            append("&");
                                    // Each case pairs the upload field with the preference key of
                                    // the same name, so the local copy and the server always use
                                    // the same spelling.
                                    switch (type) {
                                        case Constants.PersonalCenter.TXT_TYPE_CHANGZHU:
                                            stringBuffer.append("jiatingchangzhu").append("=").append(checkIndex);
                                            editor.putInt("jiatingchangzhu", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_ADULT:
                                            stringBuffer.append("chengnianrenrenshu").append("=").append(checkIndex);
                                            editor.putInt("chengnianrenrenshu", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_SIX_EIGHTEEN:
                                            stringBuffer.append("liuzhishibasuirenshu").append("=").append(checkIndex);
                                            editor.putInt("liuzhishibasuirenshu", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_THREE_SIX:
                                            stringBuffer.append("sanzhiliusuirenshu").append("=").append(checkIndex);
                                            editor.putInt("sanzhiliusuirenshu", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_UNDER_THREE:
                                            stringBuffer.append("sansuiyixiarenshu").append("=").append(checkIndex);
                                            editor.putInt("sansuiyixiarenshu", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_PET:
                                            // The pet value is sent and stored as position plus
                                            // one, the code that every reader of "chongwu" expects.
                                            stringBuffer.append("chongwu").append("=").append(checkIndex + 1);
                                            editor.putInt("chongwu", checkIndex + 1);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_TOTAL_AREA:
                                            // Area is stored and sent as position plus one:
                                            // tapping the third area row (position 2) sends and
                                            // saves 3, which initView later turns back into 2.
                                            stringBuffer.append("zongmianji").append("=").append(checkIndex + 1);
                                            editor.putInt("zongmianji", checkIndex + 1);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_LIVING_ROOM:
                                            stringBuffer.append("tingshuliang").append("=").append(checkIndex);
                                            editor.putInt("tingshuliang", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_BEDROOM:
                                            stringBuffer.append("fangjianshuliang").append("=").append(checkIndex);
                                            editor.putInt("fangjianshuliang", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_WASHROOM:
                                            stringBuffer.append("weishengjianshuliang").append("=").append(checkIndex);
                                            editor.putInt("weishengjianshuliang", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_BALCONY:
                                            stringBuffer.append("yangtaishuliang").append("=").append(checkIndex);
                                            editor.putInt("yangtaishuliang", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_GARDEN:
                                            stringBuffer.append("huayuanshuliang").append("=").append(checkIndex);
                                            editor.putInt("huayuanshuliang", checkIndex);
                                            break;
                                        case Constants.PersonalCenter.TXT_TYPE_SEX:
                                            // Same plus-one rule as area: position 0 is sent as 1
                                            // and position 1 as 2.
                                            stringBuffer.append("sex").append("=").append(checkIndex + 1);
                                            editor.putInt("sex", checkIndex + 1);
                                            break;
                                    }
                                    // Writes the new value locally before the server has answered,
                                    // so the screen that opens next shows it even when the upload
                                    // is later rejected.
                                    editor.apply();
                                    out.print(stringBuffer.toString());
                                    // Flush pushes the buffered body to the connection before the
                                    // response is read, which the server needs to see the full
                                    // request.
                                    out.flush();
                                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                    String line;
                                    // Each non-empty response line is parsed on its own, so a bad
                                    // line is logged by the inner catch and reading goes on with
                                    // the next one.
                                    while ((line = in.readLine()) != null) {
                                        if (TextUtils.isEmpty(line))
                                            continue;
                                        try {
                                            JSONObject jsonObject = new JSONObject(line);
                                            // The status field is read as text and parsed as an
                                            // int; a missing or non-numeric status throws and is
                                            // caught per line.
                                            int status = Integer.parseInt(jsonObject.get("status")
                                                    .toString());
                                            // Status -1 means the server refused the change; the
                                            // field's preference key is then added to
                                            // "submitFailureSet" so it can be found and sent
                                            // again, while the local value stays as written.
                                            if (status == -1) {
                                                SharedPreferences.Editor editor1 =
                                                        getSharedPreferences("info", MODE_PRIVATE).edit();
                                                //返回的集合不可直接修改，复制一份
                                                Set<String> submitFailureSet = new HashSet<String>(getSharedPreferences("info",
                                                        MODE_PRIVATE).getStringSet("submitFailureSet", new HashSet<
                                                        String>()));
                                                // Adds the same key that the upload used; since the
                                                // set holds strings, adding a key already listed
                                                // changes nothing.
                                                switch (type) {
                                                    case Constants.PersonalCenter.TXT_TYPE_CHANGZHU:
                                                        submitFailureSet.add("jiatingchangzhu");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_ADULT:
                                                        submitFailureSet.add("chengnianrenrenshu");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_SIX_EIGHTEEN:
                                                        submitFailureSet.add("liuzhishibasuirenshu");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_THREE_SIX:
                                                        submitFailureSet.add("sanzhiliusuirenshu");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_UNDER_THREE:
                                                        submitFailureSet.add("sansuiyixiarenshu");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_PET:
                                                        submitFailureSet.add("chongwu");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_TOTAL_AREA:
                                                        submitFailureSet.add("zongmianji");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_LIVING_ROOM:
                                                        submitFailureSet.add("tingshuliang");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_BEDROOM:
                                                        submitFailureSet.add("fangjianshuliang");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_WASHROOM:
                                                        submitFailureSet.add("weishengjianshuliang");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_BALCONY:
                                                        submitFailureSet.add("yangtaishuliang");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_GARDEN:
                                                        submitFailureSet.add("huayuanshuliang");
                                                        break;
                                                    case Constants.PersonalCenter.TXT_TYPE_SEX:
                                                        submitFailureSet.add("sex");
                                                        break;
                                                }
                                                // Writes the whole copied set back, keeping any keys
                                                // from earlier failures alongside the new one.
                                                editor1.putStringSet("submitFailureSet",
                                                        submitFailureSet);
                                                editor1.apply();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Covers failures outside the per-line parsing, such as a bad
                                    // connection or stream error.
                                    e.printStackTrace();
                                    // 没有送到服务器：告诉用户
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), R.string.tips_submit_failure, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } finally {
                                    // Closes both streams if they were opened, whatever path the
                                    // try took; a failure while closing is only logged.
                                    try {
                                        if (out != null)
                                            out.close();
                                        if (in != null)
                                            in.close();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                finish();
                            }
                        }.execute();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_title_left:
                // Clearing isSubmit here stops any later tap handling from uploading while the
                // screen is closing.
                isSubmit = false;
                finish();
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shows one text row per string with a check mark on the row at checkIndex and a divider under
     * every row.
     */
    private class ListViewAdapter extends BaseAdapter {
        private List<String> data;

        public ListViewAdapter(List<String> datas) {
            // Keeps the same list object that initView filled, not a copy, so the adapter shows
            // exactly the rows built there.
            data = datas;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is its position, which the tap handler uses directly as checkIndex.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up the child views only for new rows; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent; the divider's parameters are read back below as
                // RelativeLayout parameters, so the row layout must place it in a RelativeLayout.
                convertView = LayoutInflater.from(ListCheckActivity.this).inflate(R.layout
                        .list_text_item, null);
                holder.content = (TextView) convertView.findViewById(R.id.list_item_txt);
                holder.checked = (ImageView) convertView.findViewById(R.id.list_item_img);
                holder.divider = convertView.findViewById(R.id.list_item_divider);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider
                    .getLayoutParams();
            // The last row's divider spans the full width, while every other divider is indented
            // by marginSize from the left.
            if (position == getCount() - 1)
                params.setMargins(0, 0, 0, 0);
            else
                params.setMargins(marginSize, 0, 0, 0);
            holder.divider.setLayoutParams(params);
            String s = getItem(position);
            holder.content.setText(s);
            // INVISIBLE rather than GONE keeps the mark's space, so the row text does not shift
            // when the marked row changes.
            if (checkIndex == position)
                holder.checked.setVisibility(View.VISIBLE);
            else
                holder.checked.setVisibility(View.INVISIBLE);
            return convertView;
        }


        /**
         * Caches the three child views of a row so getView does not look them up again on each
         * redraw.
         */
        public final class ViewHolder {
            public TextView content;
            public ImageView checked;
            public View divider;
        }
    }
}
