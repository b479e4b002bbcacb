/*
 * Logs the user in and provides the request helpers that the other screens use. The login button
 * posts the user name and password to the token endpoint. On success, callback stores the returned
 * token and account fields, the typed name and password and the app's client id in the "login"
 * preferences, then posts 100 so that handler opens the tab screen. post builds authenticated JSON
 * requests from those stored values. onMainThread reads each reply fully on the OkHttp thread
 * before handing it to the caller's callback on the main thread. post can only send a usable token
 * after a login has succeeded.
 */
package com.example.moniapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher and login screen. A successful login stores in the "login" preferences every key that
 * the other screens read, then opens MainFragmentActivity; this screen stays below it, so that
 * screens that can no longer read a reply can return here with FLAG_ACTIVITY_CLEAR_TOP.
 */
public class MainActivity extends AppCompatActivity {
    private EditText et_userName, et_password;
    /**
     * Kept from the click so that callback, which runs later on another thread, stores the same
     * name and password that the request used.
     */
    private String userName, password;

    //点击登录
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            userName = et_userName.getText().toString();
            password = et_password.getText().toString();
            // Empty fields are refused with a toast, and no request is made.
            if (userName.isEmpty() || password.isEmpty()) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.login_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            // OAuth2 password grant with the app's own client id and secret.
            RequestBody body = new FormBody.Builder()
                    .add("grant_type", "password")
                    .add("username", userName)
                    .add("password", password)
                    .add("client_id", getResources().getString(R.string.client_id))
                    .add("client_secret", getResources().getString(R.string.client_secret))
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.tlink.io/oauth/token")
                    .post(body)
                    .build();
            // enqueue runs the request off the main thread; callback is called on an OkHttp thread
            // and reports back only through handler messages.
            new OkHttpClient().newCall(request).enqueue(callback);
        }
    };
    //服务器返回的结果
    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // 101: no reply at all, shown as a connection failure.
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                // A refused login is an HTTP 400 whose body has no access_token.
                JSONObject jsonObject = new JSONObject(response.body().string());
                SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
                // getString throws JSONException for a missing key, so a reply without any one of
                // these four fields ends in 102. In that case nothing is stored, because apply is
                // never reached.
                editor.putString("access_token", jsonObject.getString("access_token"));
                editor.putString("userId", jsonObject.getString("userId"));
                editor.putString("mobile", jsonObject.getString("mobile"));
                editor.putString("websocket_key", jsonObject.getString("websocket_key"));
                editor.putString("clientId", getResources().getString(R.string.client_id));
                editor.putString("userName", userName);
                editor.putString("password", password);
                // apply writes to disk later but updates the in-memory preferences at once, so the
                // next screen already reads the new token.
                editor.apply();
                handler.sendEmptyMessage(100);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(102);
            }
        }
    };
    //子线程发来的消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100: //登录成功
                    // This screen is not finished, so it stays on the back stack below the tab
                    // screen.
                    startActivity(new Intent(MainActivity.this, MainFragmentActivity.class));
                    break;
                case 101: //连接失败
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.link_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 102: //用户名或密码错误
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        et_userName = findViewById(R.id.et_userName);
        et_password = findViewById(R.id.et_password);
        Button btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(onClickListener);
    }

    /**
     * Posts a JSON body to the cloud API with the credentials saved at login, as the other screens
     * do; the reply arrives in callback on the main thread.
     */
    static void post(Context context, String path, String json, okhttp3.Callback callback) {
        // The token and client id come from what the last successful login stored.
        SharedPreferences spf = context.getSharedPreferences("login", MODE_PRIVATE);
        Request request = new Request.Builder()
                .url("https://api.tlink.io" + path)
                .post(RequestBody.create(MediaType.parse("text/plain"), json))
                .addHeader("tlinkAppId", spf.getString("clientId", ""))
                .addHeader("Authorization", "Bearer " + spf.getString("access_token", ""))
                .build();
        // The caller's callback is wrapped so that it runs on the main thread.
        new OkHttpClient().newCall(request).enqueue(onMainThread(callback));
    }

    /**
     * Hands a reply, already read, to the callback on the main thread, so that the lists that a
     * screen's adapter reads are only changed there.
     */
    static okhttp3.Callback onMainThread(final okhttp3.Callback callback) {
        // Bound to the main looper, whichever thread calls onMainThread.
        final Handler main = new Handler(Looper.getMainLooper());
        return new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read fully here, on the OkHttp thread, into a copy of the response,
                // so the main-thread callback can call string() on the copy without network reads.
                final Response read = response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.body().bytes())).build();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the main thread, so the handlers and adapters that the
                            // callback touches are used from their own thread.
                            callback.onResponse(call, read);
                        } catch (IOException e) {
                            // An IOException thrown by the callback while handling the reply is
                            // passed on as a failure of the call.
                            callback.onFailure(call, e);
                        }
                    }
                });
            }
        };
    }
}
