/*
 * Robolectric tests for the remaining drawer screens: the calendar and its events, the blood-group
 * list, the valley houses, the numbers page and the MyCalendar view itself. open signs in and taps
 * a drawer entry. Other tests build fragments with their own arguments or swap in a JSONParser
 * subclass to force a failure. The blood-group test walks every row through MyBloodAdapter to
 * check that header ids, header texts and row texts line up with BloodFragment's sections and
 * sectionIndices.
 */
package com.draveto.adana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static MainActivity open(String title) throws Exception {
        MainActivity main = (MainActivity) Phone.signIn("ayse", "gul2026");
        Phone.tapDrawer(main, title);
        return main;
    }

    @Test
    public void tappingABlueEventDayShowsItsEvent() throws Exception {
        MainActivity main = open("Ajanda");
        List<View> blue = new ArrayList<>();
        GridView month = null;
        for (GridView grid : Phone.find(main.getWindow().getDecorView(), GridView.class)) {
            // Only a visible GridView with more than seven cells counts as the month grid; grids
            // of seven cells or fewer are skipped.
            if (grid.getGlobalVisibleRect(new Rect()) && grid.getAdapter().getCount() > 7) {
                month = grid;
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View cell = grid.getChildAt(i);
                    // Marked days carry a ColorDrawable background, and it must be exactly
                    // R.color.blue.
                    if (cell.getBackground() instanceof ColorDrawable) {
                        assertEquals(main.getResources().getColor(R.color.blue), ((ColorDrawable) cell.getBackground()).getColor());
                        blue.add(cell);
                    }
                }
            }
        }
        // Exactly days 12 and 24 must be marked, in grid order.
        assertEquals(List.of("12", "24"), List.of(((TextView) blue.get(0)).getText().toString(), ((TextView) blue.get(1)).getText().toString()));
        // Clicking the second marked day, 24, must show that day's event title and description.
        month.performItemClick(blue.get(1), month.indexOfChild(blue.get(1)), 0);
        assertEquals("Yılsonu yemeği", ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Vadi Evleri'nde yılsonu yemeği.", ((TextView) main.findViewById(R.id.textViewDesc)).getText().toString());
    }

    @Test
    public void theCalendarSaysWhyItHasNoEvents() throws Exception {
        MainActivity main = (MainActivity) Phone.signIn("ayse", "gul2026");
        Bundle b = new Bundle();
        b.putString("username", "ayse");
        b.putString("password", "yanlis");
        main.setFragment(0, new CalendarFragment(), b, "");
        Phone.settle();
        // With a wrong password the calendar must show "Giriş Hatalı" rather than the connection
        // error.
        assertEquals("Giriş Hatalı", ShadowToast.getTextOfLatestToast());
        CalendarFragment unreachable = new CalendarFragment();
        // A subclass that always returns null stands for an unreachable server without any network
        // use. This works only because the field is replaced before the fragment is added and
        // starts its task.
        unreachable.jsonParser = new JSONParser() {
            @Override
            public JSONArray makeHttpsRequest(String url, String method, List<NameValuePair> params) {
                return null;
            }
        };
        // The same arguments are reused, so only the parser differs from the first case.
        main.setFragment(0, unreachable, b, "");
        Phone.settle();
        assertEquals("Bağlantı Hatası", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bloodGroupsStandUnderTheirHeadersSortedByName() throws Exception {
        MainActivity main = open("Kan Grupları");
        BloodFragment blood = (BloodFragment) PhonebookTest.shown(main);
        // Group sizes line up with the section names, in the same order: three, two and one
        // member, six rows in all.
        assertEquals(List.of("A Rh+", "0 Rh+", "B Rh-"), blood.sections);
        assertEquals(List.of(3, 2, 1), blood.sectionIndices);
        StickyListHeadersListView list = main.findViewById(R.id.list);
        MyBloodAdapter adapter = (MyBloodAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row string joins getHeaderId, the header text and the row text, so the
            // running-sum lookup is checked at every group boundary.
            rows.add(adapter.getHeaderId(i) + " " + ((TextView) adapter.getHeaderView(i, null, list)).getText()
                    + ": " + ((TextView) adapter.getView(i, null, list)).getText());
        }
        // Within each group, members are sorted by name.
        assertEquals(List.of("0 A Rh+: Ali Demir", "0 A Rh+: Deniz Aksoy", "0 A Rh+: Mehmet Çınar",
                "1 0 Rh+: Ayşe Gül", "1 0 Rh+: Can Öztürk", "2 B Rh-: Zeynep Kaya"), rows);
        // Position 3 is the first row of group 1, so the click uses the flat row position and must
        // open that member's detail.
        blood.onItemClick(null, null, 3, 3);
        Phone.settle();
        assertEquals("Ayşe Gül", ((TextView) main.findViewById(R.id.ad_soyad)).getText().toString());
        main.onBackPressed(); // the same fragment loads its list again
        Phone.settle();
        // The sizes must still be 3, 2, 1 with 6 rows, so reloading replaces the groups instead of
        // appending to them.
        assertEquals(List.of(3, 2, 1), blood.sectionIndices);
        assertEquals(6, ((StickyListHeadersListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void theValleyHousesAreListed() throws Exception {
        MainActivity main = open("Vadi Evleri");
        // The names must come out in the server's order, not sorted.
        assertEquals(List.of("Çam Evi", "Meşe Evi", "Çınar Evi"), PhonebookTest.rows(main.findViewById(R.id.houseslist)));
    }

    @Test
    public void theNumbersToCallShowStaticPageOne() throws Exception {
        MainActivity main = open("Aranacak Numaralar");
        // The numbers page's text must begin with the expected first line.
        assertTrue(((TextView) main.findViewById(R.id.icerik)).getText().toString().startsWith("Loca sekreterliği: 0322 000 00 01\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myCalendarPaintsItsCircleAndLogsATouchsColumn() {
        // Built with a Holo theme, sized and laid out at 400 by 400, and drawn into a bitmap so
        // pixels can be sampled.
        MyCalendar calendar = new MyCalendar(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Holo_Light));
        calendar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        calendar.draw(new Canvas(bitmap));
        // Native graphics mode renders real pixels: (80, 80) must have the circle's color and (80,
        // 125) must not.
        assertEquals(Color.parseColor("#CD5C5C"), bitmap.getPixel(80, 80));
        assertTrue(bitmap.getPixel(80, 125) != Color.parseColor("#CD5C5C"));

        long now = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390, 200, 0));
        // One touch at x 390, y 200 must log exactly one of the two column tags.
        assertTrue(ShadowLog.getLogsForTag("DIFFERENT COLUMN!").size() + ShadowLog.getLogsForTag("SAME COLUMN!").size() == 1);
        // the app's own theme draws the material calendar, which has no selected-date bar
        assertTrue(new MyCalendar(RuntimeEnvironment.getApplication()).getSelectedDateVerticalBar() == null);
        // Checks only that a touch on a calendar without the bar does not throw; there is no
        // assertion.
        new MyCalendar(RuntimeEnvironment.getApplication()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390, 200, 0));
    }
}
