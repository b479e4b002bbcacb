/*
 * Changes the logged-in user's password after checking a verification code sent to the stored
 * mobile number. The code button posts the user id and mobile to getVerifyCode; the commit button
 * first compares the typed old password with the stored one, then the two new-password fields, and
 * only then posts updatePassword. The OkHttp callbacks run on a background thread, so they only
 * store the server's msg in callback_msg and send a what code to the handler, which runs on the
 * main thread and shows toasts, starts the 180-second countdown, or saves the new password and
 * shows a dialog that closes the activity. onDestroy cancels the countdown.
 */
package com.example.moniapplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends AppCompatActivity {
    private EditText et_oldPassword, et_password, et_password2,et_code;
    private TextView tv_userName_edit,tv_count_down_timer;
    private Button btn_code,btn_commit;
    /**
     * callback_msg is shared by both callbacks; it is set before each message is sent, so the
     * handler shows the text of the latest response.
     */
    private String oldPassword,callback_msg;
    //点击获取验证码
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every value comes from the "login" preferences; a missing key becomes an empty
            // string in the request.
            SharedPreferences spf = getSharedPreferences("login",MODE_PRIVATE);
            String userId = spf.getString("userId","");
            String clientId  = spf.getString("clientId","");
            String accessToken = spf.getString("access_token","");
            String phoneNumber = spf.getString("mobile","");
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("text/plain");
            String json = "{\"userId\":\""+userId+"\",\"mobile\":\""+phoneNumber+"\"}";
            RequestBody body = RequestBody.create(mediaType, json);
            Request request = new Request.Builder()
                    .url("https://api.tlink.io/api/user/getVerifyCode")//请求的url
                    .post(body)
                    .addHeader("tlinkAppId", clientId)
                    .addHeader("Authorization", "Bearer " + accessToken)
                    .build();
            // The result is routed through callback, which sends 100 on success and 101 or 102
            // otherwise.
            client.newCall(request).enqueue(callback);
            //通过client发起请求
        }
    };
    //点击提交按钮
    View.OnClickListener onClickListener_commit = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences spf = getSharedPreferences("login",MODE_PRIVATE);
            String userId = spf.getString("userId","");
            String clientId  = spf.getString("clientId","");
            String accessToken = spf.getString("access_token","");
            String oPwd = spf.getString("password","");
            String userName = spf.getString("userName","");
            // The old password is checked first, so when both checks fail only message 202 is
            // sent.
            if (oPwd.equals(et_oldPassword.getText().toString())){
                if (et_password.getText().toString().equals(et_password2.getText().toString())){
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("text/plain");
                    // userId goes in unquoted, while the other values pass through
                    // JSONObject.quote, which adds the quotes and escapes special characters such
                    // as quotes or backslashes typed into the fields.
                    String json = "{\"userId\":"+userId+",\"userName\": "+JSONObject.quote(userName)+",\"oldPassword\": "+JSONObject.quote(oPwd)+",\"password\": "+JSONObject.quote(et_password.getText().toString())+",\"code\":"+JSONObject.quote(et_code.getText().toString())+"}";
                    RequestBody body = RequestBody.create(mediaType, json);
                    Request request = new Request.Builder()
                            .url("https://api.tlink.io/api/user/updatePassword")//请求的url
                            .post(body)
                            .addHeader("tlinkAppId", clientId)
                            .addHeader("Authorization", "Bearer " + accessToken)
                            .build();
                    // The result is routed through callback_commit, which sends 200 on success and
                    // 203 or 204 otherwise.
                    client.newCall(request).enqueue(callback_commit);
                    //通过client发起请求
                } else handler.sendEmptyMessage(201);
            } else handler.sendEmptyMessage(202);
        }
    };
    //子线程发来的消息
    Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 100: //获取成功
                    // Hiding the button and starting the timer stops new code requests until the
                    // countdown finishes.
                    Toast.makeText(UpdatePasswordActivity.this,"获取成功，3分钟内有效！",Toast.LENGTH_SHORT).show();
                    btn_code.setVisibility(View.GONE);
                    tv_count_down_timer.setVisibility(View.VISIBLE);
                    countDownTimer.start();
                    break;
                case 101: //获取失败
                    Toast.makeText(UpdatePasswordActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
                    break;
                case 102: //服务器返回的错误信息
                    // Shows the server's own msg text when flag is not "00".
                    Toast.makeText(UpdatePasswordActivity.this,callback_msg,Toast.LENGTH_LONG).show();
                    break;
                case 200:
                    // The next change of this session checks the old password against the new one.
                    getSharedPreferences("login",MODE_PRIVATE).edit().putString("password",et_password.getText().toString()).apply();
                    new AlertDialog.Builder(UpdatePasswordActivity.this).setMessage("修改密码成功").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
                    break;
                case 201:
                    Toast.makeText(UpdatePasswordActivity.this,"确认密码不对",Toast.LENGTH_SHORT).show();
                    break;
                case 202:
                    Toast.makeText(UpdatePasswordActivity.this,"原密码不对",Toast.LENGTH_SHORT).show();
                    break;
                case 203:
                    Toast.makeText(UpdatePasswordActivity.this,"修改密码失败",Toast.LENGTH_SHORT).show();
                    break;
                case 204:
                    Toast.makeText(UpdatePasswordActivity.this,callback_msg,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    //服务器返回的结果
    okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(101);
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                // A response counts as success only when its flag is exactly "00"; a missing flag
                // or msg key throws JSONException.
                JSONObject jsonObject = new JSONObject(response.body().string());
                String flag = jsonObject.getString("flag");
                callback_msg = jsonObject.getString("msg");
                if (flag.equals("00"))  handler.sendEmptyMessage(100);
                else handler.sendEmptyMessage(102);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure is reported with the same message as a network failure.
                handler.sendEmptyMessage(101);
            }
        }
    };
    //修改密码检测返回结果
    okhttp3.Callback callback_commit = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Network failure and parse failure of the update share message 203, while a server
            // rejection uses 204 with the server's text.
            handler.sendEmptyMessage(203);
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                String flag = jsonObject.getString("flag");
                callback_msg = jsonObject.getString("msg");
                if (flag.equals("00"))  handler.sendEmptyMessage(200);
                else handler.sendEmptyMessage(204);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(203);
            }
        }
    };
    //验证码倒计时
    CountDownTimer countDownTimer = new CountDownTimer(180000,1000) {
        //每隔1秒执行一次
        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds by integer division, e.g. 125400 ms gives "125秒后重试".
            tv_count_down_timer.setText(millisUntilFinished/1000+"秒后重试");
        }
        //倒计时结束后执行此方法
        @Override
        public void onFinish() {
            // Brings back the code button so a new code can be requested after 180 seconds.
            btn_code.setVisibility(View.VISIBLE);
            tv_count_down_timer.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        Toolbar toolbar = findViewById(R.id.toolbar_password);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        et_oldPassword = findViewById(R.id.et_oldPassword);
        et_password = findViewById(R.id.et_password);
        et_password2 = findViewById(R.id.et_password_again);
        et_code = findViewById(R.id.et_code);
        tv_userName_edit = findViewById(R.id.tv_userName_edit);
        tv_count_down_timer = findViewById(R.id.tv_count_down_timer);
        btn_code = findViewById(R.id.btn_code);
        btn_commit = findViewById(R.id.btn_commit);
        SharedPreferences spf = getSharedPreferences("login",MODE_PRIVATE);
        tv_userName_edit.setText(spf.getString("userName",""));
        oldPassword = spf.getString("password","");

        // Each button has its own listener; the commit listener sends a request only after both
        // local checks pass.
        btn_code.setOnClickListener(onClickListener);
        btn_commit.setOnClickListener(onClickListener_commit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and onFinish from running against the views of a
        // destroyed activity.
        countDownTimer.cancel();
    }
}
