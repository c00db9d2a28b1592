/*
 * Shows a month calendar with event days highlighted, plus the title and description of the event
 * on a tapped day. onCreate takes the credentials from the arguments and starts AttemptGetCalendar
 * at once, while onCreateView only inflates the layout and finds the two text views. The task
 * posts the credentials to CALENDAR_URL and maps each event's day, at midnight, to a DailyEvent in
 * eventData. It then places a CaldroidFragment into R.id.calendar1 with a listener that colours
 * event days once the calendar view is created and shows the stored event text when one of those
 * days is tapped.
 */
package com.draveto.adana;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends Fragment {

    JSONParser jsonParser = new JSONParser(); // Creating JSONParser object
    String username, password; // Credentials sent with the request


    private View myFragmentView;
    private ProgressDialog pDialog; // Progress Dialog

    private static final String CALENDAR_URL = "https://server.example/api/getEvents"; // url to get calendar

    ListView listView;
    CaldroidFragment caldroidFragment;
    TextView textViewTitle, textViewDesc;
    /**
     * Keys are midnight of each event's day, so a lookup matches only a Date at exactly 00:00:00;
     * when two events fall on the same day, the later one in the array overwrites the earlier one.
     */
    HashMap<Date, DailyEvent> eventData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Credentials must be set before the background request reads them
        final Bundle bundle = getArguments();
        // onCreate runs once per fragment instance, so the request below is sent once and is not
        // repeated when the view is recreated.
        username = bundle.getString("username");
        password = bundle.getString("password");
        new AttemptGetCalendar().execute();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_calendar, container, false); // Inflate the layout for this fragment
        // Kept in fields because the calendar listener writes the tapped day's event into these
        // two views.
        textViewTitle = (TextView)myFragmentView.findViewById(R.id.textViewTitle);
        textViewDesc = (TextView)myFragmentView.findViewById(R.id.textViewDesc);

        return myFragmentView;
    }




    /**
     * Background Async Task to get the calendar events
     * */
    class AttemptGetCalendar extends AsyncTask<String, String, String> {
        boolean failure = false;

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the fragment field so onPostExecute can dismiss it; the user can close it
            // with back while the request is still running.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Sunucuya ulaşılıyor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Getting the calendar events in background thread
         * */
        @Override
        protected String doInBackground(String... args) {
            // Stays null if anything below throws; otherwise it is "OK" or "NOT", which
            // onPostExecute does not read.
            String streturn = null;
            try {
                // Building Parameters
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                Log.d("request!", "starting");
                // getting the events by making HTTP request
                final JSONArray json = jsonParser.makeHttpsRequest(
                        CALENDAR_URL, "POST", params);

                // A null result and an empty array each show their own toast and both return
                // "NOT"; only a non-empty array builds the calendar.
                if (json != null) {
                    if (json.length() > 0) {
                        // successfully received the events
                        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        eventData = new HashMap<Date, DailyEvent>(); // hatırlasın diye hashmap at. Sonra bakılıyor.
                        for (int i=0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);
                            DailyEvent dailyEvent = new DailyEvent();
                            dailyEvent.title = obj.getString("konu");
                            dailyEvent.desc = obj.getString("aciklama");
                            // The "tarih" text is split at the space and only the day part is
                            // kept, so every event on one day maps to the same midnight key; if
                            // that day text does not parse, a ParseException aborts the whole loop
                            // into the outer catch.
                            String[] tarihArray = obj.getString("tarih").split(" "); // tarihi gün ve saat olarak ikiye böl
                            eventData.put(formatter.parse(tarihArray[0]+" 00:00:00"), dailyEvent); // gün başına
                        }


                        // A new calendar fragment is built for each successful fetch and
                        // configured only through the arguments bundle below.
                        caldroidFragment = new CaldroidFragment();
                        Bundle argz = new Bundle();
                        Calendar cal = Calendar.getInstance();
                        // Calendar.MONTH counts from 0 while this argument counts from 1, so
                        // January gives 0 + 1 = 1 and the calendar opens on the current month.
                        argz.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH)+1);
                        argz.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
                        argz.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
                        argz.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false); // make it rectangular
                        argz.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true); // always 6 weeks

                        caldroidFragment.setArguments(argz);
                        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                        // replace removes whatever fragment currently sits in R.id.calendar1, so a
                        // later fetch swaps in a new calendar instead of stacking one on top.
                        t.replace(R.id.calendar1, caldroidFragment);

                        final CaldroidListener listener = new CaldroidListener() {
                            @Override
                            public void onSelectDate(Date date, View view) {
                                // Only dates equal to a stored midnight key match; a tap on any
                                // other day leaves the title and description unchanged.
                                if (eventData.containsKey(date)) { // if contains
                                    System.out.println(formatter.format(date));
                                    DailyEvent clickedDailyEvent = eventData.get(date);
                                    System.out.print(clickedDailyEvent.title);
                                    textViewTitle.setText(clickedDailyEvent.title);
                                    textViewDesc.setText(clickedDailyEvent.desc);
                                }

                            }

                            @Override
                            public void onChangeMonth(int month, int year) {
                            }

                            @Override
                            public void onLongClickDate(Date date, View view) {
                            }

                            @Override
                            public void onCaldroidViewCreated() {
                                // Dates are coloured only when the calendar's left arrow button
                                // exists.
                                if (caldroidFragment.getLeftArrowButton() != null) {

                                    // Walks the raw json array again rather than eventData,
                                    // re-parsing each event's day, so a day with several events is
                                    // simply coloured once per event.
                                    for (int i = 0; i < json.length(); i++) {
                                        String[] tarihArray = null; // tarihi gün ve saat olarak ikiye böl
                                        try {
                                            tarihArray = json.getJSONObject(i).getString("tarih").split(" ");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Date eventDate = null; // gün başına
                                        try {

                                            eventDate = formatter.parse(tarihArray[0] + " 00:00:00");
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // Every event day gets the same blue background; days
                                        // without events keep the calendar's default look.
                                        caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.blue)), eventDate);
                                    }
                                }
                            }

                        };

                        // Setup listener
                        caldroidFragment.setCaldroidListener(listener);
                        // Committed only now, so the calendar is never built before its listener is set
                        t.commit();


                        // "OK" is set after the commit is issued; the result only reaches
                        // onPostExecute, which dismisses the dialog.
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
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(), "Bağlantı Hatası", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.d("get Failure!", "null2");
                    streturn = "NOT";
                }


            } catch (Exception e) {
                // Any JSONException from a missing field or ParseException from a bad date ends up
                // here, leaving the result null and no calendar committed.
                e.printStackTrace();
            }

            // Null when an exception was caught, "OK" after the calendar transaction was
            // committed, and "NOT" on a null or empty response.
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
