/*
 * Loads one static page for the signed-in member and shows its "icerik" text. onCreateView takes
 * the credentials and the page id from the arguments, starts AttemptGetStatic and inflates the
 * view. The task posts all three values to STATIC_URL and takes the first element of the reply.
 * onPostExecute then either sets the text or shows a connection toast, and the pDialog field links
 * it with onPreExecute.
 */
package com.draveto.adana;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Shows the "icerik" of the static page named by the "staticId" argument.
 */
public class StaticsFragment extends Fragment {

    JSONParser jsonParser = new JSONParser();
    String username, password, staticId;

    private ProgressDialog pDialog;
    TextView icerikView;

    private static final String STATIC_URL = "https://server.example/api/getStatic";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        username = bundle.getString("username");
        password = bundle.getString("password");
        // Read as a String; an id stored with putInt would come back null here and be sent as
        // such.
        staticId = bundle.getString("staticId");

        // onPostExecute is posted to the main thread, so it runs only after this method returns
        // and icerikView is assigned.
        new AttemptGetStatic().execute();

        View myFragmentView = inflater.inflate(R.layout.fragment_statics, container, false);
        icerikView = (TextView) myFragmentView.findViewById(R.id.icerik);
        return myFragmentView;
    }

    /**
     * Returns the page's text, or null when the request fails or names no page.
     */
    class AttemptGetStatic extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Sunucuya ulaşılıyor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("staticId", staticId));
            Log.d("request!", "starting");
            JSONArray json = jsonParser.makeHttpsRequest(STATIC_URL, "POST", params);
            // One catch covers every failure: a null reply throws NullPointerException, an empty
            // array fails getJSONObject(0) and a missing "icerik" fails getString, and all of them
            // give null. Elements after the first are ignored.
            try {
                return json.getJSONObject(0).getString("icerik");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String icerik) {
            pDialog.dismiss();
            if (icerik == null) {
                Toast.makeText(getActivity(), "Bağlantı Hatası", Toast.LENGTH_SHORT).show();
            } else {
                // An empty "icerik" still counts as success and leaves the view blank.
                icerikView.setText(icerik);
            }
        }
    }
}
