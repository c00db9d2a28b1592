/*
 * Builds a drawer menu and fragment switcher from a login payload passed in the launching intent's
 * "username", "password" and "json" extras. onInt parses the first object of the "json" array,
 * fills the drawer from its "menu" titles, registers with Google Cloud Messaging when Play
 * Services are present, and shows one answer dialog per entry in "events". Each drawer click swaps
 * in the fragment whose title matches and then recomputes the unread counter for "Duyurular". The
 * background tasks read the shared fields username, password, regId, response and eventId, so
 * those fields must be set before each task starts.
 */
package com.draveto.adana;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.View;

import br.liveo.interfaces.NavigationLiveoListener;
import br.liveo.navigationliveo.NavigationLiveo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NavigationLiveo implements NavigationLiveoListener{
    /**
     * First object of the "json" extra array; read by the menu build, checkEvents and
     * updateUnreadCount, and passed whole to the "Rehber" fragment.
     */
    public JSONObject jsonobj = null;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String EVENTRESPONSE_URL = "https://backend.example/api/eventResponse";
    private static final String PUSH_URL = "https://backend.example/api/push";

    public Fragment phonebookFragment = null;
	public Fragment bulletinboardFragment = null;
	public Fragment calendarFragment = null;
	public Fragment housesFragment = null;
	public Fragment bloodFragment = null;
	public Fragment numbersToCallFragment = null;
	public Fragment staticsFragment = null;

    /**
     * Container id from the latest drawer click; setFragment falls back to it when called with
     * container id 0.
     */
    public int containerInt;
	public List<String> mListNameItem;
	int duyurularIndex = 0;
    GoogleCloudMessaging gcmObj;
    Context applicationContext;
    /**
     * Written by the background GCM registration and then read by onPostExecute and
     * AttemptSendPushToken.
     */
    String regId = "";
    public static final String REG_ID = "regId";

    String username;
    String password;
    /**
     * Set by a dialog button just before AttemptSendResponse starts.
     */
    String response;
    String eventId;
    JSONParser jsonParser= new JSONParser();
    List<String> menuList;
    /**
     * Sender id handed to GoogleCloudMessaging.register.
     */
    static final String GOOGLE_PROJ_ID = "YOUR_GCM_SENDER_ID";

	@Override
	public void onUserInformation() {
        // Fixed drawer header: the label and image never depend on the logged-in user.
        mUserName.setText("Sample Lodge");
        mUserName.setTextColor(Color.BLACK);
        mUserPhoto.setImageResource(R.drawable.adana_ml);
        mUserPhoto.setMaxHeight(70);
        mUserPhoto.setMaxWidth(70);
	}
	
	@Override
	public void onInt(Bundle savedInstanceState) {
        // Expects the extras "username", "password" and "json", the last being a JSON array whose
        // first object holds "menu", "events" and "duyurular".
        Intent i = getIntent();

        // get credentials and json from intent extras
        username = i.getStringExtra("username");
        password = i.getStringExtra("password");

        try {
            // Only element 0 of the array is used; a parse failure is printed and leaves jsonobj
            // null.
            jsonobj = new JSONArray(i.getStringExtra("json")).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray menu = null;
        try {
            menu = jsonobj.getJSONArray("menu");
        } catch (JSONException e) {
            e.printStackTrace();
        }

		SparseIntArray mSparseCounterItem = new SparseIntArray();
		mListNameItem = new ArrayList<>();
		List<Integer> mListIconItem = new ArrayList<>();
        List<Integer> mListHeaderItem = new ArrayList<>();
        menuList = new ArrayList<>();

        // Titles go in at index f, so drawer position f maps to mListNameItem.get(f);
        // onItemClickNavigation relies on this. Every item gets icon 0, with no headers and no
        // counters at this point.
        for (int f=0; f < menu.length(); f++) {
            String menuTitle = "";
            try {
                // A missing "baslik" leaves an empty title that still takes its slot, so positions
                // stay aligned.
                menuTitle = menu.getJSONObject(f).getString("baslik");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            menuList.add(menuTitle);
            mListNameItem.add(f, menuTitle);
            mListIconItem.add(f, 0);
        }

		setNavigationAdapter(mListNameItem, mListIconItem, mListHeaderItem, mSparseCounterItem);
		setNavigationListener(this);
        // The first menu entry is opened at start-up.
        setDefaultStartPositionNavigation(0);

        applicationContext = getApplicationContext();

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            // Registration runs only when checkPlayServices returns true; the username is passed
            // through as emailID.
            registerInBackground(username);
        }

        // check for events
        checkEvents();
	}

    public void checkEvents() {
        JSONArray events = null;

        try {
            events = jsonobj.getJSONArray("events");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every event gets its own dialog; all of them are built and shown in this one loop.
        if (events.length() > 0) {
            for (int ev = 0; ev < events.length(); ev++) {
                String question = null;
                try {
                    question = events.getJSONObject(ev).getString("question");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final JSONArray finalEvents = events;
                final String finalQuestion = question;

                // setCancelable(false) means the dialog closes only through one of its two
                // buttons, and each button sends an answer.
                new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Organizasyon")
                    .setMessage(question)
                    .setPositiveButton("Katılacağım", new DialogInterface.OnClickListener() {

                        // The positive button sends "true"; the id is found by matching this
                        // dialog's question against the events array.
                        public void onClick(DialogInterface dialog, int which) {
                            // set response global
                            response = "true";

                            // loop events and pick event from list
                            for (int fev = 0; fev < finalEvents.length(); fev++) {
                                String eventQuestion = null;
                                try {
                                    eventQuestion = finalEvents.getJSONObject(fev).getString("question");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The questions are compared by reference, so each dialog finds
                                // its own event even when two events ask the same question.
                                if (finalQuestion == eventQuestion) {
                                    // matched correct event pick id
                                    try {
                                        eventId = finalEvents.getJSONObject(fev).getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The answer is handed to the task now, so an answer given before it
                            // runs cannot change it.
                            new AttemptSendResponse().execute(response, eventId);
                        }
                    })
                    .setNegativeButton("Katılamayacağım", new DialogInterface.OnClickListener() {
                        // Same lookup as the positive button, but it sends "false".
                        public void onClick(DialogInterface dialog, int which) {
                            // set response global
                            response = "false";

                            // loop events and pick event from list
                            for (int fev = 0; fev < finalEvents.length(); fev++) {
                                String eventQuestion = null;
                                try {
                                    eventQuestion = finalEvents.getJSONObject(fev).getString("question");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (finalQuestion == eventQuestion) {
                                    // matched correct event pick id
                                    try {
                                        eventId = finalEvents.getJSONObject(fev).getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            new AttemptSendResponse().execute(response, eventId);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            }
        }
    }

	//If you need managed or call the position of a particular menu
    @Override
    public void onItemClickNavigation(int position, int layoutContainerId) {
        // remember the container id for later fragment replacements
        containerInt = layoutContainerId;

        // Dispatch goes by title text, not position; a title that matches none of the strings
        // below does nothing. Each click builds a new fragment instance, even when the same item
        // is chosen again.
        String menuTitle = mListNameItem.get(position);
        System.out.println("menuTitle: " + menuTitle);

        if (menuTitle.equals("Rehber")) {
            phonebookFragment = new PhonebookFragment();
            Bundle bundle = new Bundle();
            // Only the phonebook receives the full payload, serialized back to a string.
            bundle.putString("jsonobj", jsonobj.toString());
            bundle.putString("username", username);
            bundle.putString("password", password);
            setFragment(layoutContainerId, phonebookFragment, bundle, "");
        }

        if (menuTitle.equals("Duyurular")) {
            bulletinboardFragment = new BulletinboardFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            setFragment(layoutContainerId, bulletinboardFragment, bundle, "");
        }

        if (menuTitle.equals("Ajanda")) {
            calendarFragment = new CalendarFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            setFragment(layoutContainerId, calendarFragment, bundle, "");
        }

        if (menuTitle.equals("Vadi Evleri")) {
            housesFragment = new HousesFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            setFragment(layoutContainerId, housesFragment, bundle, "");
        }

        if (menuTitle.equals("Kan Grupları")) {
            bloodFragment = new BloodFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            setFragment(layoutContainerId, bloodFragment, bundle, "");
        }

        if (menuTitle.equals("Aranacak Numaralar")) {
            staticsFragment = new StaticsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            // "Aranacak Numaralar" is the only branch that passes an extra argument beyond the
            // credentials.
            bundle.putString("staticId", "1");
            setFragment(layoutContainerId, staticsFragment, bundle, "");
        }
    }

    public void setFragment(int layoutContainerId, Fragment frag, Bundle b, String tag) {

        // If layoutContainerId is 0, the id saved from the last drawer click is used; for example,
        // (0, frag) after a click on container 5 replaces inside container 5.
        int containerId = layoutContainerId == 0 ? containerInt : layoutContainerId;

        frag.setArguments(b);
        FragmentManager fm = getSupportFragmentManager();
        // Callers here pass the "" literal, which produces an unnamed back-stack entry.
        String backStackName = tag =="" ? null:tag;
        // Each replacement is added to the back stack, so Back returns to the previous fragment.
        fm.beginTransaction().replace(containerId, frag).addToBackStack(backStackName).commit();
        // The unread counter is recomputed after every fragment change.
        updateUnreadCount();
    }

	@Override
	public void onPrepareOptionsMenuNavigation(Menu menu, int position, boolean visible) {
		// The search item is hidden while the drawer is visible, but only at positions 0 and 1;
		// other positions leave it as it was.
		if(menu.findItem(R.id.menu_search) != null){
			switch (position) {
	    	case 0:
	    		menu.findItem(R.id.menu_search).setVisible(!visible);
	    		break;
	    	case 1:
	    		menu.findItem(R.id.menu_search).setVisible(!visible);
	    	break;
	    }				
		}
		else{
	    	// Reached when the current options menu has no search item.
	    	System.out.println("menu item YOK");
		}
	}	

	@Override
	public void onClickUserPhotoNavigation(View v) {
	}

	@Override
	public void onClickFooterItemNavigation(View v) {
	}

    @Override
    public void onStop() {
        super.onStop();
        // The activity finishes whenever it stops, so returning to the app needs a fresh launch
        // with new intent extras.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored here; an unavailable Play Services can show its error dialog again
        // on every resume.
        checkPlayServices();
    }

    /**
     * Unread count = number of "duyurular" minus the length of the JSON array stored under
     * "readList". For example, 7 announcements with 3 stored give 7 - 3 = 4.
     */
    public void updateUnreadCount() {
        // count unread list and change the counter value of duyuru menu

        SharedPreferences prefs = getSharedPreferences("readList", Context.MODE_PRIVATE);
        // With nothing stored, the "" default fails to parse and the read count falls back to 0
        // below.
        String readList = prefs.getString("readList", "");

        JSONArray readListJSON = null;
        try {
            readListJSON = new JSONArray(readList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Integer readListCount;
        if (readListJSON != null) {
            readListCount = readListJSON.length();
        }
        else {
            readListCount = 0;
        }

        JSONArray duyurular = null;

        try {
            // Requires a "duyurular" array in the payload, whose length is the total count.
            duyurular = jsonobj.getJSONArray("duyurular");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Integer totalListCount = duyurular.length();
        int unreadCount = totalListCount - readListCount;
        System.out.println("unreadCount " + unreadCount);
        // set unread count
        setNewCounterValue(mListNameItem.indexOf("Duyurular"), unreadCount);
    }

    /**
     * Posts one event answer; args[0] is "true" or "false" and args[1] is the event id.
     */
    class AttemptSendResponse extends AsyncTask<String, String, String> {
        boolean failure = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = null;

            try {
                // Building Parameters
                final List<NameValuePair> params = new ArrayList<>();
                // Credentials come from the activity's fields and are read on the background
                // thread.
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("response", args[0]));
                params.add(new BasicNameValuePair("eventId", args[1]));
                Log.d("request!", "starting");

                // A non-empty array gives "OK", while a null or empty reply gives "NOT".
                JSONArray json = jsonParser.makeHttpsRequest(EVENTRESPONSE_URL,"POST", params);

                if (json != null) {
                    if(json.length() > 0) {
                        Log.d("event response send Successful!", json.toString());
                        result = "OK";
                    }else{
                        Log.d("Login Failure!", "null1");
                        result = "NOT";
                    }
                }else{
                    Log.d("Login Failure!", "null2");
                    result = "NOT";
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a network failure, yields null instead of "OK" or
                // "NOT".
                result = null;
            }
            return result;
        }

        /**
         * The result string is discarded, so a failed answer is neither reported nor retried.
         */
        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Registers with GCM off the main thread and, on success, stores the id and uploads it.
     */
    private void registerInBackground(final String emailID) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // The instance is created once and kept in the field for later calls.
                    if (gcmObj == null) {
                        gcmObj = GoogleCloudMessaging
                                .getInstance(applicationContext);
                    }
                    // A blocking network call; the id is written to the shared field, not just
                    // returned.
                    regId = gcmObj
                            .register(GOOGLE_PROJ_ID);
                    msg = "Registration ID received";

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                // Success is judged by regId, not by msg, so an id from an earlier successful call
                // also counts.
                if (!TextUtils.isEmpty(regId)) {
                    storeRegIdinSharedPref(applicationContext, regId, emailID);
                    System.out
                            .println("Registered with GCM Server successfully.\n\n"
                                    + msg);
                } else {
                    System.out
                            .println("Reg ID Creation Failed.\n\nEither you haven't enabled Internet or GCM server is busy right now. Make sure you enabled Internet and try registering again after some time."
                                    + msg);
                }
            }
        }.execute(null, null, null);

    }

    private void storeRegIdinSharedPref(Context context, String regId,
                                        String emailID) {
        // The id is saved in the "UserDetails" preferences under REG_ID.
        SharedPreferences prefs = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REG_ID, regId);
        editor.commit();
        // Started only after regId is set, because AttemptSendPushToken reads that field.
        new AttemptSendPushToken().execute();

    }

    /**
     * Uploads the GCM id with the credentials and the fixed platform "android"; it uses the same
     * reply mapping as AttemptSendResponse.
     */
    class AttemptSendPushToken extends AsyncTask<String, String, String> {
        boolean failure = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = null;

            try {
                // Building Parameters
                final List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("username", username));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("platform", "android"));
                params.add(new BasicNameValuePair("pushToken", regId));
                Log.d("request!", "starting");

                // "OK" for a non-empty array, "NOT" for null or empty, and null on an exception;
                // onPostExecute ignores it.
                JSONArray json = jsonParser.makeHttpsRequest(PUSH_URL,"POST", params);

                if (json != null) {
                    if(json.length() > 0) {
                        Log.d("pushToken send Successful!", json.toString());
                        result = "OK";
                    }else{
                        Log.d("Login Failure!", "null1");
                        result = "NOT";
                    }
                }else{
                    Log.d("Login Failure!", "null2");
                    result = "NOT";
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String file_url) {

        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A recoverable error shows Google's fix-up
     * dialog and returns false; an unrecoverable one finishes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                System.out.println("This device doesn't support Play services");
                // The activity closes on devices that can never get Play Services.
                finish();
            }
            return false;
        }
        System.out.println("This device supports Play services");
        return true;
    }

}
