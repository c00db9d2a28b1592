/*
 * Robolectric tests of the phonebook: the member list, the toolbar search and the member detail
 * screen. The helpers are shared with the other test classes. shown returns the fragment currently
 * in R.id.container, and rows reads each adapter item's toString, which matches the displayed text
 * when the items are the shown strings. Each test signs in first, and several then put a fragment
 * into the container through main.setFragment with hand-built arguments.
 */
package com.draveto.adana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Reads the adapter, not the child views, so it sees every item whether or not it is laid out.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    @Test
    public void theMembersAreDecryptedSortedAndATapOpensOne() throws Exception {
        MainActivity main = (MainActivity) Phone.signIn("ayse", "gul2026");
        ListView list = main.findViewById(R.id.phonelist);
        // Six members, decrypted and in alphabetical order of full name. The tap at position 4
        // hits the fifth one, whose detail must carry id 101 and show the same name.
        assertEquals(List.of("Ali Demir", "Ayşe Gül", "Can Öztürk", "Deniz Aksoy", "Mehmet Çınar", "Zeynep Kaya"), rows(list));
        list.performItemClick(null, 4, 4);
        Phone.settle();
        assertEquals(101, shown(main).getArguments().getInt("memberId"));
        assertEquals("Mehmet Çınar", ((TextView) main.findViewById(R.id.ad_soyad)).getText().toString());
    }

    @Test
    public void searchReplacesTheListUntilItCloses() throws Exception {
        MainActivity main = (MainActivity) Phone.signIn("ayse", "gul2026");
        PhonebookFragment phonebook = (PhonebookFragment) shown(main);
        Menu menu = Phone.find(main.getWindow().getDecorView(), Toolbar.class).get(0).getMenu();
        MenuItem item = menu.findItem(R.id.menu_search);
        SearchView search = (SearchView) item.getActionView();

        // A query submitted before the search item is expanded must leave the original adapter in
        // place.
        search.setQuery("ali", true); // not selected yet: no search
        Phone.settle();
        assertSame(phonebook.adapter, phonebook.listView.getAdapter());

        // Expanding the item through performIdentifierAction enables search, so the same query now
        // filters the list to one row.
        menu.performIdentifierAction(R.id.menu_search, 0);
        search.setQuery("ali", true);
        Phone.settle();
        assertEquals(List.of("Ali Demir"), rows(phonebook.listView));
        // Collapsing must restore the very same adapter object, as assertSame checks.
        item.collapseActionView();
        Phone.settle();
        assertSame(phonebook.adapter, phonebook.listView.getAdapter());

        menu.performIdentifierAction(R.id.menu_search, 0);
        // Matching ignores case and finds the text anywhere in the full name, so "AY" matches both
        // a name that starts with it and one that only contains it.
        search.setQuery("AY", true);
        Phone.settle();
        assertEquals(List.of("Ayşe Gül", "Zeynep Kaya"), rows(phonebook.listView));
        // Row 1 of the filtered list is the member with id 104, so positions count within the
        // filtered rows, not within the full list.
        phonebook.listView.performItemClick(null, 1, 1);
        Phone.settle();
        assertEquals(104, shown(main).getArguments().getInt("memberId"));

        // a result that the sign-in reply did not list opens too
        Bundle b = new Bundle(phonebook.getArguments());
        // Copies the sign-in reply but with an empty "uyeler" array, so the new fragment has no
        // local members to match a result against.
        b.putString("jsonobj", new JSONObject(main.jsonobj.toString()).put("uyeler", new JSONArray()).toString());
        PhonebookFragment empty = new PhonebookFragment();
        main.setFragment(0, empty, b, "");
        Phone.settle();
        // Sets the query and runs the search task directly, bypassing the menu. The tap must still
        // open member 104, taken only from the search reply.
        empty.searchString = "kaya";
        empty.new AttemptSearch().execute();
        Phone.settle();
        empty.listView.performItemClick(null, 0, 0);
        Phone.settle();
        assertEquals(104, shown(main).getArguments().getInt("memberId"));
    }

    @Test
    public void theDetailShowsThePhotoAndRowsByType() throws Exception {
        MainActivity main = (MainActivity) Phone.signIn("ayse", "gul2026");
        PhonebookDetailFragment detail = new PhonebookDetailFragment();
        Bundle b = new Bundle();
        b.putString("username", "ayse");
        b.putString("password", "gul2026");
        b.putInt("memberId", 101);
        // Opens the detail screen for member 101 directly, with only the credentials and memberId
        // as arguments.
        main.setFragment(0, detail, b, "");
        Phone.settle();

        assertEquals("Mehmet Çınar", ((TextView) main.findViewById(R.id.ad_soyad)).getText().toString());
        LinearLayout body = main.findViewById(R.id.bodyLinearLayout);
        List<String> texts = new ArrayList<>();
        List<Boolean> clickable = new ArrayList<>();
        // From child 2 onward the children come in label/value pairs, with the value second; the
        // first two children are skipped.
        for (int i = 2; i < body.getChildCount(); i += 2) {
            TextView value = (TextView) body.getChildAt(i + 1);
            texts.add(((TextView) body.getChildAt(i)).getText() + "=" + value.getText());
            clickable.add(value.hasOnClickListeners());
        }
        // Rows must appear in this order with these labels, and dates are shown as dd.MM.yyyy.
        assertEquals(List.of("Cep Telefonu=05321112233", "E-posta=mehmet.cinar@example.com", "Doğum Tarihi=23.04.1965",
                "Meslek=Mimar", "Giriş Tarihi=12.09.1998"), texts);
        // Only the phone, e-mail and birth-date values are clickable; profession and entry date
        // are not.
        assertEquals(List.of(true, true, true, false, false), clickable);
        // An empty date string comes back empty rather than throwing.
        assertEquals("", detail.dateStringFormatter(""));

        // Child 3 is the phone value. Clicking it must start ACTION_DIAL with a tel: URI, which
        // opens the dialer without placing a call.
        body.getChildAt(3).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:05321112233", dial.getDataString());

        ImageView photo = main.findViewById(R.id.imageView1);
        // Polls up to 100 times, each time advancing the main looper by 100 ms and sleeping 10 ms,
        // which gives a photo loaded on another thread about ten seconds of looper time to arrive.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertNotNull(photo.getDrawable());
    }
}
