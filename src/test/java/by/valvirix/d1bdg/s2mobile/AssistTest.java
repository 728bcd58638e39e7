/*
 * Robolectric tests for the status list that opens from MainActivity's notification icon, covering
 * certificate login, row rendering, the badge, batch deletion, attached documents and timer
 * reloads, plus direct checks of the XML parser, count parsing, request URLs and BBCode styling.
 * In setUp the server is cleared and the first start is marked as done. openFromMain captures the
 * intent started by the icon, pauses MainActivity and builds AssistActivity from that intent;
 * loggedIn picks the certificate and waits until the adapter reaches an exact row count. Answered
 * overrides TLSRequest to return a fixed body and record each URL, and Counts turns the listener's
 * count or error into a string that count returns.
 */
package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.chooseCertificate;
import static by.valvirix.d1bdg.s2mobile.TestSupport.idle;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.press;
import static by.valvirix.d1bdg.s2mobile.TestSupport.started;
import static by.valvirix.d1bdg.s2mobile.TestSupport.text;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitDialog;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AssistTest {
    /**
     * The certificate's common name, which is also the user the server files the statuses under.
     */
    static final String CN = "Сидоров Сидор";
    ActivityController<MainActivity> main;
    ActivityController<AssistActivity> assist;

    @Before
    public void setUp() throws Exception {
        TestSupport.emptyServer();
        TestSupport.pastFirstStart();
    }

    @After
    public void tearDown() {
        // Pauses whichever activities are still built; openFromMain clears main once
        // AssistActivity takes over, so it is never paused twice.
        if (assist != null) assist.pause();
        if (main != null) main.pause();
    }

    /** MainActivity's toolbar notification icon, then the activity it starts. */
    AssistActivity openFromMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.get().findViewById(R.id.imageViewNotification).performClick();
        // started picks the first started intent with an explicit component, which must name
        // AssistActivity.
        Intent started = started(main.get(), i -> i.getComponent() != null);
        assertEquals(AssistActivity.class.getName(), started.getComponent().getClassName());
        main.pause();
        main = null;
        assist = Robolectric.buildActivity(AssistActivity.class, started).setup();
        return assist.get();
    }

    static ListView list(AssistActivity a) {
        return a.findViewById(R.id.listViewAssist);
    }

    static View row(AssistActivity a, int i) {
        // With a null convertView each call inflates a fresh row, so a row read after a click
        // shows the adapter's current state.
        return list(a).getAdapter().getView(i, null, list(a));
    }

    void loggedIn(AssistActivity a, int rows) {
        chooseCertificate(TestPki.PASSWORD);
        // After the list reaches the expected count, idle runs the UI work still queued so rows
        // and badge are final.
        waitFor("the list", () -> list(a).getAdapter().getCount() == rows);
        idle();
    }

    @Test
    public void statusListFromTheNotificationIcon() throws Exception {
        TestPki.installUser(CN);
        prefs().edit().putString("pref_assist_days", "5").putBoolean("pref_assist_show_numbers", true)
                .putString("pref_auto_refresh_notif_period", "4").commit();
        // The 9-day-old status lies outside the 5-day window, so only two rows are expected.
        StandInServer.addStatus(CN, "Старый", "вне периода", 9, false);
        StandInServer.addStatus(CN, "Прочитанный", "Груз [b]принят[/b]", 2, false);
        StandInServer.addStatus(CN, "Новый", "Вагон прибыл", 0, true);
        AssistActivity a = openFromMain();
        assertEquals("Дней: 5", text(a.getWindow().getDecorView(), R.id.textViewDaysAssist));

        // A wrong password is rejected with a toast, and clicking refresh offers the certificate
        // choice again.
        chooseCertificate("неверный");
        waitFor("the rejection", () -> ShadowToast.showedToast("Ошибка создания соединения"));
        a.findViewById(R.id.imageViewAssistRefresh).performClick();
        loggedIn(a, 2);
        // The status request carries days=5 and the CN.
        assertTrue(StandInServer.requests().contains("GET ep.portal.example/assist/status?days=5 " + CN));

        View first = row(a, 0), second = row(a, 1);
        assertEquals("Новый", text(first, R.id.textViewAssistSubject));
        assertEquals("1", text(first, R.id.textViewAssistNumber));
        // The new status gets the light primary background, and the read one gets white.
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimaryLight), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals("Прочитанный", text(second, R.id.textViewAssistSubject));
        assertEquals(ContextCompat.getColor(a, R.color.colorWhite), ((ColorDrawable) second.getBackground()).getColor());
        Spanned styled = (Spanned) ((TextView) second.findViewById(R.id.textViewAssistText)).getText();
        assertEquals("Груз принят", styled.toString());
        // The BBCode tags are removed from the text, and the bold span starts at 5, just after
        // "Груз ".
        assertEquals(5, styled.getSpanStart(styled.getSpans(0, styled.length(), StyleSpan.class)[0]));
        TextView badge = a.findViewById(R.id.badge_notification);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows 2, the number of listed statuses, although only one of them is new.
        assertEquals("2", badge.getText().toString());

        StandInServer.addStatus(CN, "Ещё один", "Вагон убыл", 1, true);
        // Nothing is clicked here; only the periodic reload set by pref_auto_refresh_notif_period
        // can bring in the third status, which then becomes the first row.
        waitFor("the timer's reload", () -> list(a).getAdapter().getCount() == 3 && badge.getText().toString().equals("3"));
        assertEquals("Ещё один", text(row(a, 0), R.id.textViewAssistSubject));
    }

    @Test
    public void checkedStatusesAreDeletedInBatches() throws Exception {
        TestPki.installUser(CN);
        // three-digit chids, as a server with others' statuses gives: 25 of them make exactly 100 characters
        for (int i = 0; i < 99; i++) StandInServer.addStatus("Другой", "", "", 0, false);
        // The list shows the newest first, so row 0 is "Статус 149".
        for (int i = 0; i < 150; i++) StandInServer.addStatus(CN, "Статус " + i, "", 0, false);
        AssistActivity a = openFromMain();
        loggedIn(a, 150);

        // The check icon ticks every row, and clicking row 0 then unticks it, leaving 149 statuses
        // ticked.
        a.findViewById(R.id.imageViewAssistCheck).performClick();
        row(a, 0).performClick();
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.imageViewAssistCheck).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.imageViewAssistCheck).getVisibility());
        a.findViewById(R.id.imageViewAssistSave).performClick();
        press(waitDialog("Удалить отмеченные статусы?"), AlertDialog.BUTTON_POSITIVE);
        waitFor("the reload", () -> list(a).getAdapter().getCount() == 1);
        assertEquals("Статус 149", text(row(a, 0), R.id.textViewAssistSubject));
        assertEquals(1, StandInServer.statuses(CN).size());
        // Deleting the 149 ticked statuses takes exactly two POSTs to the delete endpoint, and
        // only the unticked "Статус 149" is left on the server.
        assertEquals(2, StandInServer.requests().stream().filter(r -> r.startsWith("POST ep.portal.example/assist/delete ")).count());
    }

    @Test
    public void refreshedRowsReachTheListOnlyOnTheUiThread() throws Exception {
        TestPki.installUser(CN);
        StandInServer.addStatus(CN, "Первый", "", 0, false);
        AssistActivity a = openFromMain();
        loggedIn(a, 1);
        StandInServer.addStatus(CN, "Второй", "", 0, false);
        a.findViewById(R.id.imageViewAssistRefresh).performClick();
        // the UI thread runs nothing until waitFor, so the task's answer must not reach the adapter's list before it
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20))
            assertEquals(1, list(a).getAdapter().getCount());
        // Both the adapter and the ListView must report two rows, so the view has been told about
        // the change.
        waitFor("the refreshed list", () -> list(a).getAdapter().getCount() == 2 && list(a).getCount() == 2);
    }

    @Test
    public void attachedDocumentIsFetchedViewedAndDeleted() throws Exception {
        TestSupport.forgetFileProviderRoots();
        TestPki.installUser(CN);
        int chid = StandInServer.addStatus(CN, "Накладная", "Документ готовится", 0, false);
        byte[] pdf = "%PDF-1.4 накладная".getBytes("UTF-8");
        // The document is registered with false and switched to true only after the first request
        // arrives, so the VIEW intent below comes from a later request.
        StandInServer.setDocument(chid, pdf, false);
        AssistActivity a = openFromMain();
        loggedIn(a, 1);

        row(a, 0).findViewById(R.id.imageViewAssistPdf).performClick();
        waitFor("the first request", () -> StandInServer.requests().contains("GET ep.portal.example/assist/doc/" + chid + " " + CN));
        StandInServer.setDocument(chid, pdf, true);
        Intent view = started(a, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/pdf", view.getType());
        // The download is saved as "F" followed by the chid and ".pdf", for example F7.pdf for
        // chid 7.
        File file = new File(a.getExternalFilesDir(AppInfo.S2_APP_NAME), "F" + chid + ".pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));

        // Returning any result for the viewer's intent removes the downloaded file.
        shadowOf(a).receiveResult(view, 0, null);
        assertFalse(file.exists());
    }

    @Test
    public void mainBadgeShowsTheServerCountWithAutomaticAuthentication() throws Exception {
        TestPki.User u = TestPki.installUser(CN);
        // Auto-auth with the certificate serial and the key password lets MainActivity log in with
        // no picker and fill the badge on start.
        prefs().edit().putBoolean("pref_auto_auth", true).putString("pref_cert_sn", u.sn)
                .putString("pref_key_pass", TestPki.PASSWORD).commit();
        StandInServer.addStatus(CN, "Прочитанный", "", 0, false);
        StandInServer.addStatus(CN, "Новый", "", 0, true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView badge = main.get().findViewById(R.id.badge_notification);
        waitFor("the badge on start", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));

        StandInServer.addStatus(CN, "Второй", "", 0, true);
        // The toolbar's refresh item counts again at once, so the badge rises to 3.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_wv_notif_refresh));
        waitFor("the badge from the toolbar", () -> badge.getText().toString().equals("3"));

        // Period 1, applied by pause and resume, makes the timer fetch the fourth status without
        // any action.
        prefs().edit().putString("pref_auto_refresh_notif_period", "1").commit();
        main.pause().resume();
        StandInServer.addStatus(CN, "Третий", "", 0, true);
        waitFor("the badge on the timer", () -> badge.getText().toString().equals("4"));
    }

    /** The task with the server's answer in place of the TLS exchange. */
    static class Answered extends AssistAsyncTasks {
        final String body;
        final List<String> urls = new ArrayList<>();

        Answered(String body, EventListener l) {
            super(null, 3, l, false);
            this.body = body;
        }

        @Override
        int TLSRequest(int id, D1ACrypto.TLSResponse r, String url, CookieManager cm, String method, String headers, byte[] b) {
            // Every call records its URL, answers status 200 with the same body and returns 0,
            // without any network.
            urls.add(url);
            r.StatusCode = 200;
            r.Body = body.getBytes();
            return 0;
        }
    }

    static class Counts implements AssistAsyncTasks.EventListener {
        String count;
        public void onStartTask() {}
        public void onEndTask() {}
        public String onGetString(int index) { return null; }
        public void onFileDownloaded(byte[] data, String name, String type) {}
        /**
         * The count is stored as "new/all"; an error overwrites the same field with its message,
         * so count returns whichever came last.
         */
        public void onObjectsCount(int countNew, int countAll) { count = countNew + "/" + countAll; }
        public void onObjects(ArrayList<HashMap<String, String>> objects) {}
        public void onError(String error) { count = error; }
    }

    String count(String body) {
        Counts c = new Counts();
        // Called directly on the test thread, so the listener has been called before c.count is
        // read.
        new Answered(body, c).getObjectsCount(prefs(), 1, new D1ACrypto.TLSResponse(), CookieManager.getInstance());
        return c.count;
    }

    @Test
    public void statusXmlNewMarksCountFormatsAndDayQueries() {
        String xml = "<?xml version=\"1.0\"?><status version=\"2.0\" new=\"2\"><doc><hid>1</hid><chid>11</chid>"
                + "<link>null</link></doc><doc><chid>12</chid></doc><doc><chid>13</chid></doc></status>";
        // The root's new="2" marks the last two docs with "new" = "1" and leaves the first without
        // the key; an unclosed doc makes the parser return null.
        ArrayList<HashMap<String, String>> docs = new Answered("", null).XMLParser(xml.getBytes());
        assertEquals(3, docs.size());
        assertEquals("11", docs.get(0).get("chid"));
        assertNull(docs.get(0).get("new"));
        assertEquals("1", docs.get(1).get("new"));
        assertEquals("1", docs.get(2).get("new"));
        assertNull(new Answered("", null).XMLParser("<status><doc></status>".getBytes()));

        // A bare "7" reads as 0 new of 7, "3/7" passes through, and the XML body gives -1 new with
        // its 3 docs.
        assertEquals("0/7", count("7"));
        assertEquals("3/7", count("3/7"));
        assertEquals("-1/3", count(xml));

        Answered t = new Answered(xml, new Counts());
        t.getObjectsCount(prefs(), 1, new D1ACrypto.TLSResponse(), CookieManager.getInstance());
        t.getObjects(prefs(), 1, new D1ACrypto.TLSResponse(), CookieManager.getInstance());
        prefs().edit().putString("pref_assist_days", "7").commit();
        t.getObjectsCount(prefs(), 1, new D1ACrypto.TLSResponse(), CookieManager.getInstance());
        t.getObjects(prefs(), 1, new D1ACrypto.TLSResponse(), CookieManager.getInstance());
        // With pref_assist_days unset, neither URL has a days query; once it is 7, days=7 is
        // added, joined with & after cnt=true.
        assertEquals(List.of("https://ep.portal.example/assist/status?cnt=true", "https://ep.portal.example/assist/status",
                "https://ep.portal.example/assist/status?cnt=true&days=7", "https://ep.portal.example/assist/status?days=7"), t.urls);
    }

    @Test
    public void bbCodeBecomesStyledText() {
        // Each tag becomes its own span (bold, italic, underline at 2, strikethrough at 3, red
        // colour), while the newline and the literal "<b>&" stay as plain text; null gives an
        // empty result.
        Spanned s = Tools.BBCode2Spanned("[b]Ж[/b][i]К[/i][u]П[/u][s]З[/s][color=#ff0000]Ц[/color]\n<b>&");
        assertEquals("ЖКПЗЦ\n<b>&", s.toString());
        assertEquals(Typeface.BOLD, s.getSpans(0, 1, StyleSpan.class)[0].getStyle());
        assertEquals(Typeface.ITALIC, s.getSpans(1, 2, StyleSpan.class)[0].getStyle());
        assertEquals(2, s.getSpanStart(s.getSpans(0, 5, UnderlineSpan.class)[0]));
        assertEquals(3, s.getSpanStart(s.getSpans(0, 5, StrikethroughSpan.class)[0]));
        assertEquals(0xFFFF0000, s.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("", Tools.BBCode2Spanned(null).toString());
    }
}
