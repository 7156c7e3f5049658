/*
 * Edits one text field of the user profile, chosen by the integer "type" extra and prefilled from
 * the "info" preferences. On save it either just hands the text back to the caller as the "value"
 * extra with result code Integer.MAX_VALUE, or also writes it to preferences and posts it to the
 * server from a background task. In the second case the screen closes without waiting for the
 * upload. The server reply is read line by line as JSON, and a status of -1 adds the field's
 * preference key to the stored "submitFailureSet". A failed connection only shows a toast.
 */
package com.welroren.myself;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welroren.R;
import com.welroren.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class TextMofityActivity extends Activity implements View.OnClickListener {

    private TextView title;
    private TextView save;
    private TextView cancel;
    private EditText content;
    /**
     * Selects the field being edited and defaults to 1 when the caller passes no "type" extra;
     * both initView and the upload switch on it.
     */
    private int type;
    private ImageView clear;
    /**
     * The text first shown, used to skip saving an unchanged value; it stays null for the address
     * type and whenever the stored value is empty.
     */
    private String originalValue;
    /**
     * Taken from the "save" extra, default true; false makes the save button only return the text,
     * without storing or uploading it.
     */
    private boolean needSave = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_txt_modify);
        type = getIntent().getIntExtra("type", 1);
        needSave = getIntent().getBooleanExtra("save", true);
        View titleView = findViewById(R.id.txt_modify_title);
        cancel = (TextView) titleView.findViewById(R.id.modify_title_left);
        cancel.setOnClickListener(this);
        title = (TextView) titleView.findViewById(R.id.modify_title_txt);
        save = (TextView) titleView.findViewById(R.id.modify_title_right);
        save.setOnClickListener(this);
        content = (EditText) findViewById(R.id.activity_modify_txt);

        // Shows the clear icon only while the field holds text.
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && !TextUtils.isEmpty(s.toString())) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // clear must be found before initView runs, because setText there fires onTextChanged,
        // which touches clear.
        clear = (ImageView) findViewById(R.id.activity_modity_clear);
        clear.setOnClickListener(this);
        initView();
    }

    /**
     * Each case sets the title, reads its own preference key and prefills the field only when that
     * value is non-empty; a type that matches no case leaves both title and field as the layout
     * set them.
     */
    private void initView() {
        switch (type) {
            case Constants.PersonalCenter.TXT_TYPE_NAME:
                title.setText(R.string.user_info_name);
                String name = getSharedPreferences("info", Context.MODE_PRIVATE).getString("name", null);
                if (!TextUtils.isEmpty(name)) {
                    originalValue = name;
                    content.setText(name);
                }
                break;
            case Constants.PersonalCenter.TXT_TYPE_ID:
                title.setText(R.string.user_info_ID_number);
                String ID = getSharedPreferences("info", Context.MODE_PRIVATE).getString("ID_number", null);
                if (!TextUtils.isEmpty(ID)) {
                    originalValue = ID;
                    content.setText(ID);
                }
                break;
            case Constants.PersonalCenter.TXT_TYPE_OTHERID:
                title.setText(R.string.user_info_other_number);
                String other = getSharedPreferences("info", Context.MODE_PRIVATE).getString("other_certificates_number", null);
                if (!TextUtils.isEmpty(other)) {
                    originalValue = other;
                    content.setText(other);
                }
                break;
            case Constants.PersonalCenter.TXT_TYPE_EMAIL:
                title.setText(R.string.user_info_email);
                String email = getSharedPreferences("info", Context.MODE_PRIVATE).getString("email", null);
                if (!TextUtils.isEmpty(email)) {
                    originalValue = email;
                    content.setText(email);
                }
                break;
            case Constants.PersonalCenter.TXT_TYPE_POSTCODE:
                title.setText(R.string.user_info_postcode);
                String postCode = getSharedPreferences("info", Context.MODE_PRIVATE).getString("postal_code", null);
                if (!TextUtils.isEmpty(postCode)) {
                    originalValue = postCode;
                    content.setText(postCode);
                }
                break;
            case Constants.PersonalCenter.TXT_TYPE_ADDRESS:
                title.setText(R.string.user_info_address_detail);
                // The address is read with an empty default and always set, so originalValue is
                // never recorded for it.
                String detailAddress = getSharedPreferences("info", Context.MODE_PRIVATE).getString("address", "");
                content.setText(detailAddress);
                break;
            case Constants.PersonalCenter.TXT_TYPE_PHONE:
                title.setText("电话");
                String telephone = getSharedPreferences("info", Context.MODE_PRIVATE).getString("telephone", null);
                if (!TextUtils.isEmpty(telephone)) {
                    originalValue = telephone;
                    content.setText(telephone);
                }
                // Set after the text so the phone keyboard applies to typing; the prefilled number
                // stays as stored.
                content.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_title_left:
                finish();
                break;
            case R.id.modify_title_right:
                // The detail address and non-saving callers only hand the value back
                if (!needSave || type == Constants.PersonalCenter.TXT_TYPE_ADDRESS) {
                    Intent intent = new Intent();
                    intent.putExtra("value", content.getText().toString());
                    setResult(Integer.MAX_VALUE, intent);
                    finish();
                    break;
                }
                // Empty or unchanged text does nothing and leaves the screen open, so no request
                // goes out for a no-op edit; for example, a name still equal to the stored one is
                // ignored.
                if (TextUtils.isEmpty(content.getText()) || content.getText().toString().equals(originalValue)) {
                    break;
                }
                final String content = this.content.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("value", content);
                // The result is set before the upload starts, so the caller sees the new value
                // even if the upload fails.
                setResult(Integer.MAX_VALUE, intent);

                // The task outlives the screen, since finish is called right after execute; it
                // reaches the field and preferences through TextMofityActivity.this.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        PrintWriter printWriter = null;
                        BufferedReader bufferedReader = null;
                        try {
                            URL realUrl;
                            // Only type 1 goes to the second endpoint; every other type posts to
                            // the shared profile-update endpoint.
                            if (type != 1) {
                                realUrl = new URL("https://www.service.example/appapi/index.php/user/user_info_up");
                            } else {
                                realUrl = new URL("https://www.service.example/appapi/index.php/user/user_name");
                            }
                            URLConnection connection = realUrl.openConnection();
                            connection.setRequestProperty("accept", "*/*");
                            connection.setRequestProperty("connection", "Keep-Alive");
                            // setDoOutput makes the request a POST carrying the form body written
                            // below.
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            printWriter = new PrintWriter(connection.getOutputStream());
                            SharedPreferences preferences = TextMofityActivity.this.getSharedPreferences("info", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // The form body is "token=<stored token>&<key>=<URL-encoded text>",
                            // e.g. token=T&email=a%40b.c for an email edit; the token itself is
                            // not encoded.
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append("token")
                                    .append("=")
                                    .append(preferences.getString("token", ""))
                                    .append("&");
                            // Reads the field again on the worker thread, shadowing the final copy
                            // taken on click.
                            String content = TextMofityActivity.this.content.getText().toString();
                            switch (type) {
                                case Constants.PersonalCenter.TXT_TYPE_NAME:
                                    stringBuffer.append("name")
                                            .append("=")
                                            .append(URLEncoder.encode(content, "UTF-8"));
                                    editor.putString("name", content);
                                    break;
                                case Constants.PersonalCenter.TXT_TYPE_ID:
                                    stringBuffer.append("ID_number")
                                            .append("=")
                                            .append(URLEncoder.encode(content, "UTF-8"));
                                    editor.putString("ID_number", content);
                                    break;
                                case Constants.PersonalCenter.TXT_TYPE_OTHERID:
                                    stringBuffer.append("other_certificates_number")
                                            .append("=")
                                            .append(URLEncoder.encode(content, "UTF-8"));
                                    editor.putString("other_certificates_number", content);
                                    break;
                                case Constants.PersonalCenter.TXT_TYPE_EMAIL:
                                    stringBuffer.append("email")
                                            .append("=")
                                            .append(URLEncoder.encode(content, "UTF-8"));
                                    editor.putString("email", content);
                                    break;
                                case Constants.PersonalCenter.TXT_TYPE_POSTCODE:
                                    stringBuffer.append("postal_code")
                                            .append("=")
                                            .append(URLEncoder.encode(content, "UTF-8"));
                                    editor.putString("postal_code", content);
                                    break;
                                case Constants.PersonalCenter.TXT_TYPE_PHONE:
                                    stringBuffer.append("telephone")
                                            .append("=")
                                            .append(URLEncoder.encode(content, "UTF-8"));
                                    editor.putString("telephone", content);
                                    break;
                            }
                            // The value is stored locally before the request is sent, so
                            // preferences hold it even when the server refuses it or the
                            // connection fails.
                            editor.apply();
                            printWriter.print(stringBuffer.toString());
                            printWriter.flush();
                            // Opening the input stream sends the request and waits for the reply;
                            // each non-empty line is expected to be a complete JSON object.
                            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                if (TextUtils.isEmpty(line)) {
                                    continue;
                                }
                                try {
                                    JSONObject jObject = new JSONObject(line);
                                    // status may come as a JSON number or a string, since it is
                                    // turned into text before parsing.
                                    int status = Integer.parseInt(jObject.get("status").toString());
                                    // Remember fields the server refused so they can be submitted again
                                    if (status == -1) {
                                        SharedPreferences sharedPreferences = TextMofityActivity.this.getSharedPreferences("info", Context.MODE_PRIVATE);
                                        // The stored set is copied because the set returned by
                                        // getStringSet must not be modified; a key already present
                                        // is kept only once.
                                        Set<String> set = new HashSet<String>(sharedPreferences.getStringSet("submitFailureSet", new HashSet<String>()));
                                        switch (type) {
                                            case Constants.PersonalCenter.TXT_TYPE_NAME:
                                                set.add("name");
                                                break;
                                            case Constants.PersonalCenter.TXT_TYPE_ID:
                                                set.add("ID_number");
                                                break;
                                            case Constants.PersonalCenter.TXT_TYPE_OTHERID:
                                                set.add("other_certificates_number");
                                                break;
                                            case Constants.PersonalCenter.TXT_TYPE_EMAIL:
                                                set.add("email");
                                                break;
                                            case Constants.PersonalCenter.TXT_TYPE_POSTCODE:
                                                set.add("postal_code");
                                                break;
                                            case Constants.PersonalCenter.TXT_TYPE_PHONE:
                                                set.add("telephone");
                                                break;
                                        }
                                        // Reuses the editor from above; the second apply commits
                                        // the set along with the earlier field value.
                                        editor.putStringSet("submitFailureSet", set);
                                        editor.apply();
                                    }
                                } catch (Exception e) {
                                    // A line that fails to parse is logged and skipped, and
                                    // reading continues with the next one.
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 没有送到服务器：告诉用户
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread because a toast cannot be shown from
                                    // the background thread; the application context is used since
                                    // the activity has already finished.
                                    Toast.makeText(getApplicationContext(), R.string.tips_submit_failure, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } finally {
                            // Closes both streams whatever happened; either may still be null if
                            // the failure came before it was opened.
                            try {
                                if (printWriter != null) {
                                    printWriter.close();
                                }
                                if (bufferedReader != null) {
                                    bufferedReader.close();
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        return null;
                    }
                }.execute();
                // Closes the screen right away, without waiting for the upload.
                finish();
                break;
            case R.id.activity_modity_clear:
                // Emptying the field also hides the clear icon through the text watcher.
                this.content.setText("");
                break;
        }
    }

}
