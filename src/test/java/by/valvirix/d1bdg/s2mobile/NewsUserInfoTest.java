package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestSupport.chooseCertificate;
import static by.valvirix.d1bdg.s2mobile.TestSupport.drawerIntent;
import static by.valvirix.d1bdg.s2mobile.TestSupport.idle;
import static by.valvirix.d1bdg.s2mobile.TestSupport.prefs;
import static by.valvirix.d1bdg.s2mobile.TestSupport.started;
import static by.valvirix.d1bdg.s2mobile.TestSupport.text;
import static by.valvirix.d1bdg.s2mobile.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewsUserInfoTest {
    static final String CN = "Козлов Козьма";
    /**
     * Kept so tearDown can pause the last MainActivity that fromDrawer started.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Each test starts with an empty server and the first-start screens already passed.
        TestSupport.emptyServer();
        TestSupport.pastFirstStart();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause();
    }

    /** The drawer item of a MainActivity, and the intent it starts (MainActivity paused). */
    Intent fromDrawer(int item, Class<? extends Activity> screen) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent i = drawerIntent(main.get(), item, screen);
        // Pausing MainActivity leaves the new screen to run on its own, as it would after the
        // drawer click.
        main.pause();
        return i;
    }

    @Test
    public void newsFromTheDrawer() throws Exception {
        TestPki.installUser(CN);
        StandInServer.addNews("01.03.2024", "31.03.2024", "Первая <b>полностью</b>", "Первая <s>кратко</s>");
        StandInServer.addNews("02.03.2024", "02.04.2024", "Вторая полностью", "Вторая кратко");
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, fromDrawer(R.id.nav_action_news, NewsActivity.class)).setup().get();
        chooseCertificate(TestPki.PASSWORD);
        ListView list = a.findViewById(R.id.listViewNews);
        waitFor("the news", () -> list.getAdapter().getCount() == 2);
        // The news list is fetched as page 1, with up to 300 items, over a connection made with
        // the chosen certificate.
        assertTrue(StandInServer.requests().contains("GET ep.portal.example/news/list?type=mobile&page=1&start=0&limit=300 " + CN));

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("01.03.2024", text(first, R.id.textViewDate));
        Spanned abbr = (Spanned) ((TextView) first.findViewById(R.id.textViewNews)).getText();
        assertEquals("Первая кратко", abbr.toString());
        // The strike-through span starts at 7, the length of "Первая " (six letters and a space),
        // so it covers the text that was inside the <s> tag.
        assertEquals(7, abbr.getSpanStart(abbr.getSpans(0, abbr.length(), StrikethroughSpan.class)[0]));

        // Clicking the second row moves the pager to page 1, the detail of that item.
        list.getAdapter().getView(1, null, list).performClick();
        idle();
        ViewPager pager = a.findViewById(R.id.viewPagerNews);
        assertEquals(1, pager.getCurrentItem());
        View detail = NewsDetailFragment.newInstance().getView();
        assertEquals("02.03.2024", text(detail, R.id.textViewDate));
        assertEquals("Вторая полностью", text(detail, R.id.textViewText));
        // Back returns from the detail to the list page.
        a.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void newsRowsStopAtAMissingField() {
        NewsFragment f = new NewsFragment();
        // Three rows: row 1 has dateEnd null, row 2 has no dateEnd at all, and row 3 has an empty
        // dateEnd.
        f.refreshNews(("{\"total\":3,\"rows\":[{\"dateBegin\":\"01.03.2024\",\"dateEnd\":null,\"hid\":1,\"message\":\"М\",\"messageAbbr\":\"К\"},"
                + "{\"dateBegin\":\"02.03.2024\",\"hid\":2,\"message\":\"М\",\"messageAbbr\":\"К\"},"
                + "{\"dateBegin\":\"03.03.2024\",\"dateEnd\":\"\",\"hid\":3,\"message\":\"М\",\"messageAbbr\":\"К\"}]}").getBytes());
        // totalNews comes from the total field, even though rows are dropped.
        assertEquals(3, f.totalNews);
        // Only row 1 is kept: reading stops at row 2's missing field, so row 3 is never added.
        assertEquals(1, f.dataSet.size());
        // The JSON null is stored as the string "null".
        assertEquals("null", f.dataSet.get(0).dateEnd);
        f.refreshNews("{\"rows\":[{\"dateBegin\":\"01.03.2024\",\"dateEnd\":\"\",\"hid\":1,\"message\":\"М\",\"messageAbbr\":\"К\"}]}".getBytes());
        // The second answer has no total field and leaves the list empty; the earlier row is not
        // kept.
        assertEquals(0, f.dataSet.size());
    }

    /** The rows as shown: a group as "[icon] caption", a parameter as its text. */
    static List<String> rows(UserInfoActivity a) {
        ListView list = a.findViewById(R.id.listviewUserInfo);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            ImageView icon = v.findViewById(R.id.imageViewUserInfoIcon);
            // A group row has an icon and shows as "[entry name] caption". A parameter row has no
            // icon view and shows its text.
            out.add(icon == null ? text(v, R.id.textViewUserInfoParam) : "[" + a.getResources().getResourceEntryName(
                    shadowOf(icon.getDrawable()).getCreatedFromResId()) + "] " + text(v, R.id.textViewUserInfoGroup));
        }
        return out;
    }

    @Test
    public void userInfoFromTheDrawer() throws Exception {
        TestPki.User u = TestPki.installUser(CN);
        // The answer holds a null phone, a pass key, two services and a nested status array. The
        // expected rows below show no pass row, and nulls as not set.
        StandInServer.setUserData(CN, "{\"userSettings\":{\"usr\":\"kozlov\",\"telPhone\":null,\"pass\":\"секрет\"},"
                + "\"services\":[{\"serviceName\":\"Перевозки\",\"active\":true},{\"serviceName\":\"Статусы\",\"end\":null}],"
                + "\"statuses\":[[\"a\",\"b\"]]}");
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, fromDrawer(R.id.nav_action_user_info, UserInfoActivity.class)).setup().get();
        chooseCertificate(TestPki.PASSWORD);
        waitFor("the tree", () -> ((ListView) a.findViewById(R.id.listviewUserInfo)).getAdapter().getCount() > 0);
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        // The certificate group comes first, from the user's certificate, with its dates in
        // dd.MM.yyyy; the server's groups follow. Service and status groups count their members in
        // the caption.
        assertEquals(List.of("[id_card] Сертификат", "Серийный номер: " + u.sn, "ФИО: " + CN, "Организация: ООО Тест",
                "Действителен с: " + df.format(u.cert.getNotBefore()), "Действителен по: " + df.format(u.cert.getNotAfter()),
                "e-mail: не задано", "[business_user] Настройки пользователя", "Идентификатор: kozlov", "Номер телефона: не задано",
                "[settings] Услуги (2)", "[settings] №1", "Наименование: Перевозки", "Активно: да",
                "[settings] №2", "Наименование: Статусы", "Срок действия по: не задано",
                "[notification] Статусы", "[folder] №1 (2)", "№1: a", "№2: b"), rows(a));

        // Turning the switch off stores false and hides the three not-set rows (e-mail, phone, end
        // date): 21 rows become 18.
        a.findViewById(R.id.switchShowNulls).performClick();
        assertFalse(prefs().getBoolean("pref_user_info_show_nulls", true));
        assertFalse(rows(a).contains("e-mail: не задано"));
        assertEquals(18, rows(a).size());

        a.findViewById(R.id.imageViewUserInfoSend).performClick();
        // Send shares the server's JSON as plain text.
        Intent send = started(a, s -> Intent.ACTION_SEND.equals(s.getAction()));
        assertEquals("text/plain", send.getType());
        JSONObject sent = new JSONObject(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("kozlov", sent.getJSONObject("userSettings").getString("usr"));

        StandInServer.setUserData(CN, "{\"userSettings\":{\"usr\":\"kozlov2\"}}");
        a.findViewById(R.id.imageViewUserInfoRefresh).performClick();
        // The refresh brings new data without another certificate dialog, and the server sees
        // exactly two userinfo requests.
        waitFor("the refreshed tree", () -> rows(a).contains("Идентификатор: kozlov2"));
        assertNull(TestSupport.dialog());
        assertEquals(2, StandInServer.requests().stream().filter(r -> r.startsWith("GET ep.portal.example/userinfo?vtype=json ")).count());

        // An answer that is not JSON gives a toast and leaves the list empty.
        StandInServer.setUserData(CN, "\"userSettings\":");
        a.findViewById(R.id.imageViewUserInfoRefresh).performClick();
        waitFor("the bad answer", () -> ShadowToast.showedToast("Некорректный ответ сервера"));
        assertEquals(0, ((ListView) a.findViewById(R.id.listviewUserInfo)).getCount());
    }

    static List<String> parsed(UserInfoActivity a, String json) throws Exception {
        // Cleared first, because parseObject adds to dataSet.
        a.dataSet.clear();
        a.parseObject("", new JSONObject(json), "", false, 0, false);
        List<String> out = new ArrayList<>();
        for (UserInfoActivity.UserInfoItem i : a.dataSet)
            out.add(i.group ? "#" + i.groupCaption : i.paramName + ": " + i.paramDetails);
        return out;
    }

    @Test
    public void userInfoCaptionsHiddenKeysAndNulls() throws Exception {
        // Started with auth false and no server data, only to host parseObject.
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("auth", false)).setup().get();
        String json = "{\"userRole\":{\"name\":\"Администратор\",\"sname\":\"null\",\"hid\":7},"
                + "\"userWorkplace\":{\"name\":\"Склад\",\"extra\":false},\"ep\":{\"mainID\":null},"
                + "\"userSettings\":{\"doc_status_sms\":true,\"numTelPer\":\"1\"}}";
        // Known groups and keys get captions. hid and doc_status_sms give no rows, the string
        // "null" shows as not set like a JSON null, false shows as "нет", and unknown keys such as
        // extra and numTelPer keep their raw names.
        assertEquals(List.of("#Роль", "Наименование: Администратор", "Краткое наименование: не задано",
                "#Рабочее место", "Наименование: Склад", "extra: нет", "#АС \"Электронная перевозка\"", "Идентификатор: не задано",
                "#Настройки пользователя", "numTelPer: 1"), parsed(a, json));
        // With showNulls off, the not-set rows go, but group captions stay, even a group left with
        // no rows.
        a.showNulls = false;
        assertEquals(List.of("#Роль", "Наименование: Администратор", "#Рабочее место", "Наименование: Склад", "extra: нет",
                "#АС \"Электронная перевозка\"", "#Настройки пользователя", "numTelPer: 1"), parsed(a, json));
    }
}
