/*
 * Robolectric tests of the bulletin board. Each test signs in through Phone, opens the "Duyurular"
 * drawer entry and taps rows of R.id.bulletinlist. They check the row texts, the bulletin shown,
 * the PDF button's visibility, the read list kept in shared preferences and the unread count in
 * the drawer. Every action is followed by Phone.settle before anything is checked.
 */
package com.draveto.adana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class BulletinTest {

    static MainActivity board() throws Exception {
        MainActivity main = (MainActivity) Phone.signIn("ayse", "gul2026");
        Phone.tapDrawer(main, "Duyurular");
        return main;
    }

    static void open(MainActivity main, int row) throws Exception {
        ((ListView) main.findViewById(R.id.bulletinlist)).performItemClick(null, row, row);
        Phone.settle();
    }

    @Test
    public void theBoardListsTheTopicsAndATapOpensTheBulletin() throws Exception {
        MainActivity main = board();
        assertEquals(List.of("Yıllık genel kurul", "Aidat hatırlatması", "Yeni yönetmelik"),
                PhonebookTest.rows(main.findViewById(R.id.bulletinlist)));
        open(main, 0);
        // The screen dump must show the tapped bulletin's title, date and text as indented lines
        // under "Screen:".
        assertTrue(Phone.screen(main).contains("Screen:\n  Yıllık genel kurul\n  2026-11-20\n  Genel kurul ayın son cuması"));
    }

    @Test
    public void aBulletinIsReadOnceAndThePdfButtonNeedsALink() throws Exception {
        MainActivity main = board();
        open(main, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageButton).getVisibility());
        // Reading one bulletin lowers the drawer's unread count from 3, as seen after sign-in, to
        // 2.
        assertTrue(Phone.screen(main).contains("  - Duyurular   2\n"));

        main.onBackPressed();
        Phone.settle();
        open(main, 1);
        // This bulletin has no link, so the PDF button is hidden rather than shown.
        assertEquals(View.GONE, main.findViewById(R.id.imageButton).getVisibility());
        main.onBackPressed();
        Phone.settle();
        // Opening row 1 a second time must not add it again: the stored list holds one id per
        // bulletin in the order first read, and the count falls only to 1.
        open(main, 1);
        assertEquals("[\"123\",\"12\"]", main.getSharedPreferences("readList", Context.MODE_PRIVATE).getString("readList", ""));
        assertTrue(Phone.screen(main).contains("  - Duyurular   1\n"));
    }

    @Test
    public void thePdfButtonShowsTheLinkInTheApp() throws Exception {
        MainActivity main = board();
        open(main, 2);
        main.findViewById(R.id.imageButton).performClick();
        Phone.settle();
        assertTrue(PhonebookTest.shown(main) instanceof PDFFragment);
        WebView web = main.findViewById(R.id.webView);
        // The WebView inside PDFFragment must have loaded the bulletin's link.
        assertEquals("https://server.example/files/yonetmelik.pdf", shadowOf(web).getLastLoadedUrl());
    }
}
