/*
 * Shows one member's details, fetched from the server when the fragment's view is created.
 * onCreateView reads memberId, username and password from the arguments and starts
 * AttemptGetMemberInfo, which posts them to MEMBER_URL and takes the first object of a non-empty
 * reply. On the UI thread it fills the name, loads the photo with Picasso, and appends a
 * label/value TextView pair to bodyLinearLayout for each entry of that object's "detay" array.
 * Values of type 1, 2 or 3 get a click listener that opens the dialer, an e-mail chooser or
 * addCalendarEvent. The pDialog field is shared by the task's onPreExecute and onPostExecute.
 */
package com.draveto.adana;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonebookDetailFragment extends Fragment {
    /**
     * Copied from the fragment arguments and sent with the member request.
     */
    String username, password;

    /**
     * Assigned on the background thread before the UI runnable is posted, then read by that
     * runnable to build the rows.
     */
    JSONArray detay;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the same task.
     */
    private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();
    MCrypt mcrypt = new MCrypt();
    /**
     * Filled with Bundle.getInt, which yields 0 when the "memberId" key is absent.
     */
    private Integer memberId;
    private View myFragmentView;
    /**
     * Set in onActivityCreated and used as the context for every row TextView and its text
     * appearance.
     */
    Context applicationContext;
    private static final String MEMBER_URL = "https://phonebook-server.example/api/getMember2";


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so this true replaces the false set there and the fragment takes
        // part in options menu callbacks.
        setHasOptionsMenu(true);
        System.out.println("PhonebookDeatilFragment : onActivityCreated");
        applicationContext = getActivity().getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();

        // Without arguments no request is made, and the inflated layout stays empty.
        if (bundle != null) {
            memberId = bundle.getInt("memberId");
            username = bundle.getString("username");
            password = bundle.getString("password");


            // The task's view updates are posted with runOnUiThread, and they cannot run while
            // this UI-thread callback is still executing, so myFragmentView is already assigned
            // below when they read it.
            new AttemptGetMemberInfo().execute();
        }
        myFragmentView = inflater.inflate(R.layout.fragment_phonebook_detail, container, false);

        return myFragmentView;
    }

    /**
     * Reverses a dash-separated date into dot-separated order, e.g. "1990-04-23" becomes
     * "23.04.1990"; "" returns "". Input with fewer than three parts throws
     * ArrayIndexOutOfBoundsException, which the caller catches.
     */
    public String dateStringFormatter(String date){
        String s;

        if (date.equals("")) {
            s = "";
        } else {
            String[] dateArray = date.split("-");

            s = dateArray[2] + "." + dateArray[1] + "." + dateArray[0];
        }

        return s;
    }

    /**
     * Opens the calendar app's editor for an all-day event on the given "dd.MM.yyyy" day, with
     * equal begin and end times. If parsing fails, convertedDate keeps the current time from its
     * initialization. The event's start is the midnight returned by the parse; for "23.04.2025"
     * both extras hold that day's start in milliseconds.
     */
    public void addCalendarEvent(String startDate, String title, String desc) {
        System.out.println(startDate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        GregorianCalendar calDate = (GregorianCalendar) GregorianCalendar.getInstance();
        calDate.setTime(convertedDate);
        // ACTION_EDIT with the calendar event item type, plus the title, description, allDay,
        // beginTime and endTime extras read by the calendar provider's event intents, opens a
        // prefilled editor and does not save directly.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", title);
        intent.putExtra("description", desc);
        intent.putExtra("allDay", true);
        intent.putExtra("beginTime", calDate.getTimeInMillis());
        intent.putExtra("endTime", calDate.getTimeInMillis());
        // Throws ActivityNotFoundException when no app handles the intent; the birthday click
        // catches any exception around this call.
        startActivity(intent);
    }

    /**
     * Fetches the member record and builds the detail rows; doInBackground returns "OK" for a
     * non-empty reply, "NOT" for an empty or null one and null on any exception, and onPostExecute
     * ignores that value.
     */
    class AttemptGetMemberInfo extends AsyncTask<String, String, String> {
        boolean failure = false;
        JSONArray json;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Needs the activity context, so the task must start while the fragment is attached.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Sunucuya ulaşılıyor...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("id", String.valueOf(memberId)));
                Log.d("request!", "starting");

                json = jsonParser.makeHttpsRequest(
                        MEMBER_URL, "POST", params);

                if (json != null) {
                    if (json.length() > 0) {

                        // Declared final so the UI runnable and the birthday click listener can
                        // read the name from it later.
                        final JSONObject firstjson = json.getJSONObject(0);
                        detay = firstjson.getJSONArray("detay");

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                // Looked up through the activity, while the photo view below is
                                // looked up in myFragmentView; both lookups rely on the fragment's
                                // layout being inflated.
                                TextView ad_soyad = (TextView) getActivity().findViewById(R.id.ad_soyad);

                                try {
                                    ad_soyad.setText(new String(mcrypt.decrypt(firstjson.getString("adsoyad"))));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                ImageView profile_photo = (ImageView) myFragmentView.findViewById(R.id.imageView1);
                                String photo_url_str = null;

                                try {
                                    // The photo file name is the decrypted "mid" value plus
                                    // ".jpg"; if the lookup or decryption throws, photo_url_str
                                    // stays null.
                                    photo_url_str = "https://phonebook-server.example/photos/"
                                            + new String(mcrypt.decrypt(firstjson.getString("mid"))) + ".jpg";
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                // The image is scaled to 75 by 100 pixels before being placed in
                                // the view.
                                Picasso.with(getActivity())
                                        .load(photo_url_str)
                                        .resize(75, 100)
                                        .into(profile_photo);

                                LinearLayout bodyLinearLayout = (LinearLayout) getActivity().findViewById(R.id.bodyLinearLayout);


                                // Each entry adds two views in order: the "c1" label in small gray
                                // text with a 20-pixel top margin, then the value from "c2" with a
                                // 5-pixel top margin.
                                for (int w = 0; w < detay.length(); w++) {

                                    TextView col1 = new TextView(applicationContext);
                                    try {
                                        col1.setText(detay.getJSONObject(w).getString("c1"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                    // setTextAppearance can reset the text color from the style,
                                    // so the gray color is applied after it.
                                    col1.setTextAppearance(applicationContext, android.R.style.TextAppearance_DeviceDefault_Small);
                                    col1.setTextColor(Color.GRAY);

                                    LinearLayout.LayoutParams col1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                    col1Params.setMargins(0, 20, 0, 0);

                                    col1.setLayoutParams(col1Params);


                                    bodyLinearLayout.addView(col1);


                                    final TextView col2 = new TextView(applicationContext);


                                    // Stays black for plain values and becomes blue for the
                                    // clickable types.
                                    int textColor = Color.BLACK;

                                    col2.setTextAppearance(applicationContext, android.R.style.TextAppearance_DeviceDefault_Small);

                                    LinearLayout.LayoutParams col2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                    col2Params.setMargins(0, 5, 0, 0);

                                    col2.setLayoutParams(col2Params);

                                    // Both start empty so a failed lookup leaves a plain,
                                    // unclickable row; since "c2" is decrypted before "t" is read,
                                    // a decrypt failure also leaves colType as "".
                                    String colType = "";
                                    String col2String = "";

                                    try {
                                        col2String = new String(mcrypt.decrypt(detay.getJSONObject(w).getString("c2")));
                                        colType = detay.getJSONObject(w).getString("t");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                    // Types 1-3 (phone, e-mail, birthday) are clickable
                                    if (colType.equals("1") || colType.equals("2") || colType.equals("3")) {
                                        textColor = Color.BLUE;

                                        // Copied into a final local so the anonymous listener can
                                        // capture it.
                                        final String finalColType = colType;

                                        col2.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {

                                                if (finalColType.equals("1")) {
                                                    Intent call = new Intent(Intent.ACTION_DIAL);
                                                    // The number is taken from the shown text;
                                                    // ACTION_DIAL only fills in the dialer and does not
                                                    // place the call.
                                                    call.setData(Uri.parse("tel:" + ((TextView) v).getText()));
                                                    startActivity(call);
                                                    System.out.println("onClick: gsm " + ((TextView) v).getText());
                                                }
                                                if (finalColType.equals("2")) {
                                                    System.out.println("onClick: email " + ((TextView) v).getText());

                                                    // The message/rfc822 type steers the chooser toward
                                                    // mail apps, and EXTRA_EMAIL must be a String array
                                                    // of recipients.
                                                    Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                                                    intent.setType("message/rfc822");

                                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{((TextView) v).getText().toString()});

                                                    try {
                                                        startActivity(Intent.createChooser(intent, "Eposta istemcisi seçin ..."));
                                                    } catch (ActivityNotFoundException ex) {
                                                        // Reached when no app can take the send intent.
                                                        Toast.makeText(getActivity().getApplicationContext(), "Eposta istemcisi kurulu değil.", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                if (finalColType.equals("3")) {

                                                    try {
                                                        System.out.println("onClick: dogum gunu " + ((TextView) v).getText() + " " + new String(mcrypt.decrypt(firstjson.getString("adsoyad"))));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Type 3 text was already reformatted to
                                                    // "dd.mm.yyyy", so splitting on a literal dot gives
                                                    // day, month and birth year; e.g. "23.04.1990"
                                                    // yields an event on "23.04" of the current year.
                                                    String[] dogumGunuArray = ((String) ((TextView) v).getText()).split("\\.");

                                                    Calendar c = Calendar.getInstance();
                                                    try {
                                                        addCalendarEvent(dogumGunuArray[0] + "." + dogumGunuArray[1] + "." + c.get(Calendar.YEAR),
                                                                new String(mcrypt.decrypt(firstjson.getString("adsoyad"))) + " Doğum Günü", "");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }
                                        });
                                    }

                                    // This replaces the small appearance set earlier: type 4
                                    // values are shown large and all others medium.
                                    if (colType.equals("4"))
                                        col2.setTextAppearance(applicationContext, android.R.style.TextAppearance_DeviceDefault_Large);
                                    else {
                                        col2.setTextAppearance(applicationContext, android.R.style.TextAppearance_DeviceDefault_Medium);
                                    }

                                    // Types 3 and 5 hold dash-separated dates and are shown
                                    // through dateStringFormatter; if it throws, the value view
                                    // keeps no text.
                                    if (colType.equals("3") || colType.equals("5")) {
                                        try {
                                            col2.setText(dateStringFormatter(col2String));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        col2.setText(col2String);
                                    }
                                    // Applied after the last setTextAppearance so the style does
                                    // not override the black or blue color.
                                    col2.setTextColor(textColor);

                                    bodyLinearLayout.addView(col2);

                                }

                            }
                        });

                        // Returned as soon as the runnable is posted; the rows may not be built
                        // yet.
                        return "OK";
                    } else {
                        // An empty reply array only shows a short error toast on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), "Bağlantı Hatası", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Log.d("Login Failure!", "null1");
                    }
                } else {
                    Log.d("Login Failure!", "null2");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return "NOT";
        }

        protected void onPostExecute(String file_url) {
            // Dismissed for every outcome, including a null or "NOT" result.
            pDialog.dismiss();
        }
    }
}
