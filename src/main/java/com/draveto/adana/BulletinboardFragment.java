/*
 * Fetches the bulletin board from the server, lists each bulletin's topic, and opens a detail
 * screen for the tapped one. onCreateView reads the username and password from the fragment
 * arguments, inflates the layout and starts AttemptGetBB. AttemptGetBB shows a progress dialog,
 * posts the credentials to BB_URL, keeps the returned array in the json field, and attaches a
 * string adapter of each entry's "konu" value on the UI thread. The click listener reads that same
 * json field, using the tapped row's position as the index, which works because topics are added
 * in array order.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class BulletinboardFragment extends Fragment {

    JSONParser jsonParser = new JSONParser(); // Creating JSONParser object
    String username, password; // Credentials sent with the request


    private View myFragmentView;
    private ProgressDialog pDialog;

    private static final String BB_URL = "https://server.example/api/getBB"; // url to get bulletinboard

    ListView listView;

    /**
     * One topic per bulletin, in the same order as json, so list row i always corresponds to json
     * entry i.
     */
    String[] topicArray = null;
    /**
     * Written by the background task and read by the click listener; the row position is used
     * directly as an index into it.
     */
    JSONArray json;
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with an arguments bundle holding "username" and "password";
        // both are read here, before the task starts, because doInBackground sends them.
        final Bundle bundle = getArguments();
        username = bundle.getString("username");
        password = bundle.getString("password");

        myFragmentView = inflater.inflate(R.layout.fragment_bulletinboard, container, false); // Inflate the layout for this fragment
        // Started after inflating, since the task reads myFragmentView
        new AttemptGetBB().execute();
        listView = (ListView) myFragmentView.findViewById(R.id.bulletinlist); // find the listview
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position,
                                    long id) {
                Bundle b = new Bundle();
                try {
                    // The whole bulletin object is passed as JSON text so the detail fragment can
                    // rebuild it; if this throws, the bundle reaches the detail fragment without a
                    // "bulletin" entry.
                    b.putString("bulletin", json.getJSONObject(position).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((MainActivity)getActivity()).setFragment(0, new BulletinoardDetailFragment(), b, "");
            }
        });
        return myFragmentView;
    }




    /**
     * Background Async Task to get the bulletin board
     * */
    class AttemptGetBB extends AsyncTask<String, String, String> {
        boolean failure = false;

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the fragment field so onPostExecute can dismiss it; setCancelable(true)
            // lets the user close it with back while the request is still running.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Sunucuya ulaşılıyor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Getting the bulletin board in background thread
         * */
        @Override
        protected String doInBackground(String... args) {
            // Stays null if anything below throws, otherwise becomes "OK" or "NOT"; it is handed
            // to onPostExecute, which only dismisses the dialog.
            String streturn = null;
            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                Log.d("request!", "starting");
                // getting the bulletins by making HTTP request
                json = jsonParser.makeHttpsRequest(
                        BB_URL, "POST", params);

                // A null result and an empty array are handled separately: only the empty case
                // shows a toast, and both end as "NOT".
                if (json != null) {
                    if (json.length() > 0) {
                        // successfully received the bulletins
                        List<String> topicTemp = new ArrayList<String>();
                        for(int i=0;i<json.length(); i++) {
                            // getString throws if any entry lacks "konu", which jumps to the outer
                            // catch, so no adapter is set and the list stays empty.
                            topicTemp.add(json.getJSONObject(i).getString("konu"));
                        }
                        topicArray = new String[topicTemp.size()];
                        // The array is already sized to the list, so toArray fills it in place
                        // instead of allocating a new one.
                        topicTemp.toArray(topicArray); // converts arraylist into string array
                        listView = (ListView) myFragmentView.findViewById(R.id.bulletinlist); // find the listview
                        // The adapter is built on the background thread; only setAdapter, which
                        // touches the view, is posted to the UI thread.
                        adapter = new ArrayAdapter<String> (getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, topicArray);
                        BulletinboardFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                listView.setAdapter(adapter);
                            }
                        });


                        streturn = "OK";

                    } else {
                        // json received is incomplete!
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), "Bağlantı Hatası", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.d("Login Failure!", "null1");
                        streturn = "NOT";
                    }
                } else {
                    Log.d("Login Failure!", "null2");
                    streturn = "NOT";
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null when an exception was caught, "OK" after the adapter was posted, "NOT" on a
            // null or empty response.
            return streturn;

        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog once got all details
            pDialog.dismiss();
        }
    }
}
