/*
 * Adapts a flat, already ordered JSON array of members to a list with sticky group headers. Rows
 * come straight from members by position. The header of a row is found by walking sectionIndices,
 * whose entries are group sizes in the same order as sections and as the rows. The three
 * collections must agree: the sizes should sum to members.length(), and sections needs one name
 * per size.
 */
package com.draveto.adana;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows of the blood group list, built by BloodFragment.prepareJSON: members in display order,
 * the group names, and each group's size.
 */
public class MyBloodAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;
    private final JSONArray members;
    private final List<String> sections;
    private final ArrayList<Integer> sectionIndices;

    public MyBloodAdapter(Context context, JSONArray members, List<String> sections, ArrayList<Integer> sectionIndices) {
        this.inflater = LayoutInflater.from(context);
        // The collections are stored by reference, so later changes by the caller show up in the
        // list.
        this.members = members;
        this.sections = sections;
        this.sectionIndices = sectionIndices;
    }

    @Override
    public int getCount() {
        return members.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for a position out of range instead of throwing.
        return members.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow rows, not members.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one; the cast below relies on
        // simple_list_item_1's root being a TextView.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // optJSONObject gives null for an element that is not an object, which makes the next line
        // throw. optString gives "" for a missing key, so a member without "soyad" shows the first
        // name with a trailing space.
        JSONObject member = members.optJSONObject(position);
        ((TextView) convertView).setText(member.optString("ad") + " " + member.optString("soyad"));
        return convertView;
    }

    /**
     * The group whose rows hold the position: sectionIndices holds sizes, so their running sum
     * is where each group ends.
     */
    @Override
    public long getHeaderId(int position) {
        // With sizes [3, 2, 1] the running ends are 3, 5 and 6, so positions 0–2 give group 0,
        // positions 3–4 give group 1 and position 5 gives group 2.
        int end = 0;
        for (int group = 0; group < sectionIndices.size(); group++) {
            end += sectionIndices.get(group);
            if (position < end) {
                return group;
            }
        }
        // Reached only when the position lies at or past the sum of all sizes.
        return -1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.blood_header, parent, false);
        }
        ((TextView) convertView).setText(sections.get((int) getHeaderId(position)));
        // Header text uses the same lookup; if getHeaderId returned -1, sections.get would throw
        // IndexOutOfBoundsException.
        return convertView;
    }
}
