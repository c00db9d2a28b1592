/*
 * Shows one bulletin, passed in the arguments as JSON text under "bulletin", by filling the
 * subject, date and text views from its "konu", "tarih" and "duyuru" fields. Each time the view is
 * created, the bulletin's "id" is added to a JSON array string stored as "readList" in shared
 * preferences, and MainActivity is then asked to refresh its unread count, so the write has to
 * come first. If the bulletin has a usable "link", the image button opens PDFFragment with that
 * link; otherwise the button is hidden.
 */
package com.draveto.adana;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinoardDetailFragment extends Fragment {

    private View myFragmentView;
    ImageButton imageButton;

    JSONObject bulletin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_bulletinoard_detail, container, false); // Inflate the layout for this fragment

        final Bundle bundle = getArguments();
        try {
            // Rebuilds the object from the JSON text set by the list screen; if parsing fails,
            // bulletin stays null.
            bulletin = new JSONObject(bundle.getString("bulletin"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView konu_view = (TextView)myFragmentView.findViewById(R.id.konu);
        try {
            konu_view.setText(bulletin.getString("konu"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView tarih_view = (TextView)myFragmentView.findViewById(R.id.tarih);
        try {
            tarih_view.setText(bulletin.getString("tarih"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView duyuru_view = (TextView)myFragmentView.findViewById(R.id.duyuru);
        try {
            duyuru_view.setText(bulletin.getString("duyuru"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read the string preference as read list (json format)
        // and append this one into it if it doesn't exist already.
        // The idea is that if it's opened once, consider it read
        SharedPreferences settings = getActivity().getSharedPreferences("readList", Context.MODE_PRIVATE);
        // The empty default means nothing has been stored yet, which leads to a fresh empty array
        // below.
        String readListString = settings.getString("readList", "");
        JSONArray readListJSON = null;
        if (readListString.length() > 0) { // Eğer readListString boş değilse bunu json'a dönüştür.
            try {
                readListJSON = new JSONArray(readListString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            readListJSON = new JSONArray();
        }
        // The id is appended only when it is not already listed, so opening the same bulletin
        // twice stores it once, and the preference is rewritten only in that case.
        try {
            // readListJSON, istediğimiz konu, aranıyor.
            if (!topicexists(readListJSON, bulletin.getString("id"))) {
                try {
                    readListJSON.put(bulletin.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SharedPreferences.Editor edit = settings.edit();
                // clear() empties the whole "readList" preferences file before the list is written
                // back, so afterwards the file holds only this one key.
                edit.clear();
                edit.putString("readList", readListJSON.toString());
                // commit() writes synchronously, so the updated list is already stored when
                // updateUnreadCount runs below.
                edit.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("readJSON : " + readListJSON.toString());

        ((MainActivity) getActivity()).updateUnreadCount();

        imageButton = (ImageButton) myFragmentView.findViewById(R.id.imageButton);

        // And the pdf
        try {
            final String link = bulletin.getString("link");
            // An empty value and the literal text "null" both count as having no link.
            if (link.equals("") || link == null || link.equals("null")) { // eğer link yoksa
                imageButton.setVisibility(View.GONE);
            } else {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        try {
                            // The link is read again from bulletin when the button is clicked,
                            // not taken from the value checked above.
                            b.putString("link", bulletin.getString("link")); // Duyurunun linkini al
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((MainActivity)getActivity()).setFragment(0, new PDFFragment(), b, "");
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return myFragmentView;
    }

    /**
     * Searches the array's JSON text for the id wrapped in double quotes; ids are stored as
     * strings, so "12" is found in ["3","12"] but is not matched inside ["123"].
     */
    private boolean topicexists(JSONArray jsonArray, String topicToFind) {
        if (jsonArray.toString().contains("\"" + topicToFind + "\"")) {
            return true;
        }
        return false;
    }
}
