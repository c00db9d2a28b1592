/*
 * Signs a member in. The button hands the two typed fields to AttemptLogin, which posts them to
 * the login endpoint off the main thread and decides on the UI thread what the reply means. A null
 * reply is a connection failure, an empty array is a rejected login, and anything else is a
 * success that carries the credentials and the reply on to MainActivity. The progress dialog is a
 * field of the activity, shown in onPreExecute and dismissed in onPostExecute.
 */
package com.draveto.adana;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Sign-in screen. A non-empty reply from LOGIN_URL opens MainActivity with the credentials and
 * the reply's text in the "json" extra.
 */
public class LoginActivity extends AppCompatActivity {

    JSONParser jsonParser = new JSONParser();
    private ProgressDialog pDialog;
    EditText usernameText, passwordText;

    private static final String LOGIN_URL = "https://server.example/api/login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameText = (EditText) findViewById(R.id.username);
        passwordText = (EditText) findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field texts are read on the main thread at click time and passed to
                // execute(), so doInBackground never touches the views. Each tap starts a new,
                // independent task.
                new AttemptLogin().execute(usernameText.getText().toString(), passwordText.getText().toString());
            }
        });
    }

    /**
     * Posts the username and password given to execute().
     */
    class AttemptLogin extends AsyncTask<String, String, JSONArray> {
        /**
         * Set in doInBackground so that onPostExecute can put the same values into the Intent.
         */
        String username, password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Sunucuya ulaşılıyor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONArray doInBackground(String... args) {
            // args must hold at least two strings, username first, as onClick passes them.
            username = args[0];
            password = args[1];
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            Log.d("request!", "starting");
            return jsonParser.makeHttpsRequest(LOGIN_URL, "POST", params);
        }

        @Override
        protected void onPostExecute(JSONArray json) {
            pDialog.dismiss();
            // Null is tested first because json.length() on null would throw; only after that does
            // an empty array mean wrong credentials.
            if (json == null) {
                Toast.makeText(LoginActivity.this, "Bağlantı Hatası", Toast.LENGTH_SHORT).show();
            } else if (json.length() == 0) {
                Toast.makeText(LoginActivity.this, "Giriş Hatalı", Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                i.putExtra("username", username);
                i.putExtra("password", password);
                // The reply travels as its JSON text because JSONArray cannot be put in an Intent
                // extra; the receiver has to parse it again.
                i.putExtra("json", json.toString());
                startActivity(i);
            }
        }
    }
}
