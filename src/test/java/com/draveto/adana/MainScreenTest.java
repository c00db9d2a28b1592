/*
 * Robolectric tests of the main screen after sign-in: the drawer entries and the first fragment,
 * the invitation dialogs and the push registration. Requests are checked through the stub server's
 * records file. recorded notes the file size before an action, runs the action, waits, and then
 * reads back only the bytes appended since, so each check sees only the requests its own action
 * made.
 */
package com.draveto.adana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A relative path, so it resolves against the directory the tests run in.
     */
    static final Path RECORDS = Path.of("target/net/records.txt");

    /** What the stub server records while the action runs. */
    static String recorded(Action action) throws Exception {
        // A missing file counts as size 0, so the first records ever written are read in full.
        long before = Files.exists(RECORDS) ? Files.size(RECORDS) : 0;
        action.run();
        // The pause lets requests still in flight reach the server and be written before the file
        // is read.
        Thread.sleep(300);
        Phone.settle();
        byte[] records = Files.readAllBytes(RECORDS);
        // Decodes only the slice from the old size to the end.
        return new String(records, (int) before, records.length - (int) before, "UTF-8");
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so actions can call Phone.signIn.
     */
    interface Action {
        void run() throws Exception;
    }

    @Test
    public void theDrawerListsTheServersTitlesAndOpensTheFirst() throws Exception {
        MainActivity main = (MainActivity) Phone.signIn("ayse", "gul2026");
        // The dump is also the failure message. It must list the lodge name, six entries with 3
        // unread under Duyurular, and the phonebook's first row.
        assertTrue(Phone.screen(main), Phone.screen(main).contains("Drawer:\n  Sample Lodge\n  - Rehber\n  - Duyurular   3\n"
                + "  - Ajanda\n  - Vadi Evleri\n  - Kan Grupları\n  - Aranacak Numaralar\nScreen:\n  - Ali Demir\n"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhonebookFragment);
        Phone.tapDrawer(main, "Vadi Evleri");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HousesFragment);
        // Back from a fragment picked in the drawer must return to the phonebook.
        main.onBackPressed();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhonebookFragment);
    }

    @Test
    public void eachInvitationIsAskedAndItsAnswerReachesTheServer() throws Exception {
        Phone.signIn("mehmet", "cinar77");
        List<AlertDialog> dialogs = Phone.dialogs();
        assertEquals(2, dialogs.size());
        assertEquals("Aylık toplantıya katılacak mısınız?", org.robolectric.Shadows.shadowOf(dialogs.get(0)).getMessage());
        // The task waits on the latch and occupies AsyncTask.SERIAL_EXECUTOR, so every later
        // serial task queues behind it. countDown then releases the queued posts, and the server
        // must record them in answer order: event 7 with false, then event 8 with true.
        CountDownLatch slowPost = new CountDownLatch(1); // both answered while an earlier post still runs
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowPost.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        String answers = recorded(() -> {
            // The negative button answers the first invitation with false, and the positive button
            // answers the second with true.
            dialogs.get(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Phone.settle();
            dialogs.get(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Phone.settle();
            slowPost.countDown();
        }).replaceAll("push: .*\n", "");
        assertEquals("eventResponse: mehmet answered event 7 with false\neventResponse: mehmet answered event 8 with true\n", answers);
        // Both dialogs must be gone once answered.
        assertTrue(Phone.dialogs().isEmpty());
    }

    @Test
    public void theGcmIdIsStoredAndSentToTheServer() throws Exception {
        Activity[] main = new Activity[1];
        // An array holds the activity because a lambda can only assign into an effectively final
        // holder.
        String pushes = recorded(() -> main[0] = Phone.signIn("ayse", "gul2026"));
        String regId = main[0].getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString("regId", "");
        assertTrue(regId.length() > 0);
        // The token kept in "UserDetails" must be exactly the one reported to the server, and
        // nothing else may be recorded during sign-in.
        assertEquals("push: ayse registered android token " + regId + "\n", pushes);
    }
}
