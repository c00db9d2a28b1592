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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists members grouped by blood group under sticky headers. Tapping a row opens that member's
 * detail, passing the same credentials on.
 */
public class BloodFragment extends Fragment implements AdapterView.OnItemClickListener {

    JSONParser jsonParser = new JSONParser(); // Creating JSONParser object
    String username, password; // Credentials sent with the request

    private StickyListHeadersListView stickyList;
    private View myFragmentView;
    private ProgressDialog pDialog; // Progress Dialog

    private static final String BLOOD_URL = "https://server.example/api/getBlood"; // url to get members

    /**
     * Holds each distinct "kan" value once, in the order it first appears in the response.
     * sections.get(i) is the header for group i.
     */
    List<String> sections = new ArrayList<String>(); // blood group names used as section headers
    /**
     * Holds members in display order, grouped by section and sorted by name within each group, so
     * a list position indexes straight into it.
     */
    JSONArray bloodArray = new JSONArray(); // constructs a JSON array with data items we extracted successfully
    /**
     * Holds the row count of each section, not its start offset. Groups X with 3 members and Y
     * with 2 give sections [X, Y] and sectionIndices [3, 2]; rows 0-2 are X and rows 3-4 are Y.
     */
    ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments carrying "username" and "password", because
        // getString is called on them directly.
        final Bundle bundle = getArguments();
        username = bundle.getString("username");
        password = bundle.getString("password");

        myFragmentView = inflater.inflate(R.layout.fragment_blood, container, false); // Inflate the layout for this fragment
        // Started after inflating, since the task reads myFragmentView
        new AttemptGetCalendar().execute();
        stickyList = (StickyListHeadersListView) myFragmentView.findViewById(R.id.list); // find the listview
        stickyList.setOnItemClickListener(this);
        return myFragmentView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String memberId = null;
        try {
            // This works only because bloodArray is in the same order as the adapter rows built
            // from it.
            memberId = bloodArray.getJSONObject(position).getString("id"); // Gets member id
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle b = new Bundle();
        // The id arrives as a JSON string and is parsed here. A non-numeric id throws
        // NumberFormatException.
        b.putInt("memberId", Integer.parseInt(memberId)); // it is an integer...
        b.putString("username", username);
        b.putString("password", password);
        ((MainActivity)getActivity()).setFragment(0, new PhonebookDetailFragment(), b, "");
    }




    /**
     * Background Async Task to get the blood group list
     * */
    class AttemptGetCalendar extends AsyncTask<String, String, String> {
        boolean failure = false;

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Sunucuya ulaşılıyor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Getting the blood group list in background thread
         * */
        @Override
        protected String doInBackground(String... args) {
            String streturn = null;
            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                Log.d("request!", "starting");
                // getting the list by making HTTP request
                JSONArray json = jsonParser.makeHttpsRequest(
                        BLOOD_URL, "POST", params);

                if (json != null) {
                    if (json.length() > 0) {
                        // successfully received the list
                        final StickyListHeadersListView stickyList = (StickyListHeadersListView) myFragmentView.findViewById(R.id.list);

                        // prepareJSON refills sections, sectionIndices and bloodArray. The array it
                        // returns is the bloodArray field itself.
                        JSONArray jArray = prepareJSON(json); // Converts to the span-supported JSON variable
                        // The adapter is built on the worker thread, but setAdapter must run on
                        // the UI thread, since views may only be changed there.
                        final MyBloodAdapter adapter = new MyBloodAdapter(getActivity(), jArray, sections, sectionIndices);
                        BloodFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                stickyList.setAdapter(adapter);
                            }
                        });

                        // onPostExecute ignores this result and only dismisses the dialog.
                        streturn = "OK";

                    } else {
                        // json received is incomplete!
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getActivity(), "Giriş Hatalı", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("get Failure!", "null1");
                        streturn = "NOT";
                    }
                } else {
                    Log.d("get Failure!", "null2");
                    streturn = "NOT";
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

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

        /**
         * Works in two passes. The first collects the distinct "kan" values. The second, for each
         * value in that order, gathers the matching members, sorts them by "ad" and appends them.
         * The cost is sections × members lookups.
         */
        JSONArray prepareJSON(JSONArray memberArray){
            // A fetch that runs again on the same fragment, back from the back stack, starts empty
            sections.clear();
            sectionIndices.clear();
            bloodArray = new JSONArray();
            for (int i = 0; i < memberArray.length(); i++) {
                JSONObject member = null;
                try {
                    member = memberArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String c = null;
                try {
                    c = member.getString("kan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The indexOf check keeps sections free of duplicates.
                if (sections.indexOf(c) == -1) {
                    sections.add(c);
                }
            }

            JSONArray tempBloodArray = new JSONArray();
            JSONArray sortedTempBloodArray = new JSONArray();
            for (int i = 0; i < sections.size(); i++) {
                JSONObject member = null;
                for (int j = 0; j < memberArray.length(); j++) {
                    try {
                        member = memberArray.getJSONObject(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Get the string of the retrieved JSON Object and compare if it's equal to the currently iterated section
                        if (member.getString("kan").equals(sections.get(i))) {
                            tempBloodArray.put(member); // It is equal, so we put this member into the tempBloodArray
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sortedTempBloodArray = sortJsonArraybyName(tempBloodArray);
                for (int q = 0; q < sortedTempBloodArray.length(); q++) {
                    JSONObject m = null;
                    try {
                        m = sortedTempBloodArray.getJSONObject(q);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bloodArray.put(m); // my real data
                }
                // Stores the group size. A group with no members cannot occur, because every
                // section came from at least one member.
                sectionIndices.add(sortedTempBloodArray.length()); // size of this section
                sortedTempBloodArray = new JSONArray(); // clean
                tempBloodArray = new JSONArray(); // clean
            }
            return bloodArray;
        }

        /**
         * Returns a new array with the same objects ordered by their "ad" field.
         */
        JSONArray sortJsonArraybyName(JSONArray array) {
            List<JSONObject> jsons = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    jsons.add(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // String.compareTo orders by UTF-16 code units, not by locale, so "Z" sorts before
            // "a". Collections.sort is stable, so equal names keep the server's order.
            Collections.sort(jsons, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    String leftName = null;
                    String rightName = null;
                    // Get member name
                    try {
                        leftName = lhs.getString("ad");
                        rightName = rhs.getString("ad");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Compare members
                    return leftName.compareTo(rightName);
                }
            });

            return new JSONArray(jsons);
        }

    }

}
