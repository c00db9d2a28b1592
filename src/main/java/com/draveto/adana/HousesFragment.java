/*
 * Fetches the valley houses for the signed-in member and shows each house's name as one row of a
 * ListView. onCreateView reads the credentials from the arguments, starts AttemptGetHouses and
 * then inflates the layout. The task's background step turns the reply array into a string array.
 * Its UI step either fills the list or shows a connection toast. The pDialog field links
 * onPreExecute, which shows the dialog, with onPostExecute, which dismisses it.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the valley houses by their "ad".
 */
public class HousesFragment extends Fragment {

    JSONParser jsonParser = new JSONParser();
    String username, password;

    private ProgressDialog pDialog;
    ListView listView;

    private static final String HOUSES_URL = "https://server.example/api/getHouses";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null and carry "username" and "password"; a fragment added
        // without arguments throws NullPointerException here.
        final Bundle bundle = getArguments();
        username = bundle.getString("username");
        password = bundle.getString("password");

        // Starting the task before inflating is fine: onPreExecute runs right away, but
        // onPostExecute is posted to the main thread, so it cannot run until this method has
        // returned and listView is assigned.
        new AttemptGetHouses().execute();

        View myFragmentView = inflater.inflate(R.layout.fragment_houses, container, false);
        listView = (ListView) myFragmentView.findViewById(R.id.houseslist);
        return myFragmentView;
    }

    /**
     * Returns the house names, or null when the request or its reply fails.
     */
    class AttemptGetHouses extends AsyncTask<String, String, String[]> {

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
        protected String[] doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            Log.d("request!", "starting");
            JSONArray json = jsonParser.makeHttpsRequest(HOUSES_URL, "POST", params);
            if (json == null) {
                return null;
            }
            // One slot per array element, kept in server order; [{"ad":"Çam Evi"},{"ad":"Meşe
            // Evi"}] gives {"Çam Evi","Meşe Evi"}, and an empty array gives an empty list rather
            // than the error toast.
            String[] houses = new String[json.length()];
            try {
                for (int i = 0; i < json.length(); i++) {
                    houses[i] = json.getJSONObject(i).getString("ad");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return houses;
        }

        @Override
        protected void onPostExecute(String[] houses) {
            // Dismissed before either branch, so the dialog closes on success and on failure
            // alike.
            pDialog.dismiss();
            if (houses == null) {
                Toast.makeText(getActivity(), "Bağlantı Hatası", Toast.LENGTH_SHORT).show();
            } else {
                // simple_list_item_1 with its text1 view shows each name as a single line of text.
                listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, android.R.id.text1, houses));
            }
        }
    }
}
