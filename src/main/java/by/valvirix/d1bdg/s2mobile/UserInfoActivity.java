/*
 * Downloads a user's account details as JSON and shows them as an indented list of group headers
 * and parameter rows. onCreate wires the buttons and the null-values switch, binds
 * `listViewAdapter` to `dataSet`, then calls getUserInfo. getUserInfo either asks for a
 * certificate through CertSelector or reuses the cached serial and password. runGetUserInfoTask
 * runs the download, keeps the raw text in `jsonUserInfo`, clears `dataSet` and calls parseObject.
 * parseObject and parseArray walk the tree depth-first and append rows through addGroupDataSetItem
 * and addParamDataSetItem, which look up captions and icons in `refGroups` and `refParams`. The
 * switch re-parses the stored text without downloading again, and every rebuild ends with
 * notifyDataSetChanged.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoActivity extends AppCompatActivity {

    /**
     * Backing list shared with `listViewAdapter`; the parsers append to it in traversal order, so
     * row order is JSON order with each group header just before its children. It is cleared
     * before every rebuild.
     */
    ArrayList<UserInfoItem> dataSet;
    UserInfoListAdapter listViewAdapter;
    ListView listView;

    SharedPreferences sharedPrefs;

    /**
     * When false, addParamDataSetItem drops any value whose text is exactly "null"; loaded from
     * the preference in onCreate and updated by the switch.
     */
    boolean showNulls;

    /**
     * Overwritten from the intent extra in onCreate. If the extra is false, the first onResume
     * skips AppSecurity and resets this to true, so later resumes authenticate again.
     */
    boolean auth = true;

    /**
     * Stays empty until a download succeeds; after that, refresh reuses this serial and `password`
     * instead of showing the certificate selector.
     */
    String serialn = "";
    String password = "";
    /**
     * Raw response text, kept so the switch can re-parse it and the send button can share it.
     */
    String jsonUserInfo = "";

    /**
     * One list row: a group header (second constructor, `group` true) or a parameter (first
     * constructor). `level` is the nesting depth used for indentation. Both constructors set
     * `collapsed` to false; a collapsed parameter row renders blank.
     */
    public static class UserInfoItem {
        UserInfoItem(String parentName, String paramName, String paramDetails, int level) {
            this.parentName = parentName;
            this.group = false;
            this.paramName = paramName;
            this.paramDetails = paramDetails;
            this.level = level;
            this.collapsed = false;
        }
        UserInfoItem(String parentName, String groupName, int icon, String groupCaption, int level) {
            this.parentName = parentName;
            this.groupName = groupName;
            this.group = true;
            this.icon = icon;
            this.groupCaption = groupCaption;
            this.level = level;
            this.collapsed = false;
        }
        public boolean group;
        boolean collapsed;
        public boolean arrayItem;
        public int icon;
        public String groupName;
        public String groupCaption;
        public String paramName;
        public String paramDetails;
        public String parentName;
        int level;
    }

    /**
     * Reference entry that maps a JSON key to a header icon and display caption.
     */
    public static class GroupItem {
        GroupItem(int icon, String name, String caption) {
            this.icon = icon;
            this.name = name;
            this.caption = caption;
        }
        int icon;
        String name;
        String caption;
    }

    /**
     * Reference entry for a parameter key; an empty `parentName` matches the key under any parent,
     * and `show` false drops the row.
     */
    public static class ParamItem {
        ParamItem(String parentName, String name, String caption, boolean show) {
            this.parentName = parentName;
            this.name = name;
            this.caption = caption;
            this.show = show;
        }
        String parentName;
        String name;
        String caption;
        boolean show;
    }

    /**
     * Searched linearly by exact key in addGroupDataSetItem. A key not listed here gets the folder
     * icon and its raw name as caption.
     */
    final GroupItem[] refGroups = {
        new GroupItem(R.mipmap.id_card, "cert", "Сертификат"),
        new GroupItem(R.mipmap.promotion, "ep", "АС \"Электронная перевозка\""),
        new GroupItem(R.mipmap.business_user, "userSettings", "Настройки пользователя"),
        new GroupItem(R.mipmap.notification, "statuses", "Статусы"),
        new GroupItem(R.mipmap.settings, "services", "Услуги"),
        new GroupItem(R.mipmap.settings, "epServices", "Доступ к АС \"Электронная перевока\""),
        new GroupItem(R.mipmap.home, "userWorkplace", "Рабочее место"),
        new GroupItem(R.mipmap.info, "userSlaves", "Дополнительные атрибуты"),
        new GroupItem(R.mipmap.info, "userRole", "Роль"),
        new GroupItem(R.mipmap.promotion, "cabinet", "Web-cервис \"Личный кабинет\""),
    };

    // Parameters with show == false are hidden from the list
    final ParamItem[] refParams = {
        new ParamItem("", "hid", "", false),
        new ParamItem("", "workplace", "", false),
        new ParamItem("userSettings", "doc_status", "", false),
        new ParamItem("userSettings", "doc_status_sms", "", false),
        new ParamItem("userSettings", "pass", "", false),

        new ParamItem("", "workplacen", "Рабочее место", true),
        new ParamItem("", "roleName", "Наименование роли", true),
        new ParamItem("", "priv", "Привилегии", true),
        new ParamItem("", "doljnost", "Должность", true),
        new ParamItem("", "typeName", "Наименование", true),
        new ParamItem("", "userPrivileges", "Привилегии пользователя", true),
        new ParamItem("", "rolePrivileges", "Привилегии роли", true),
        new ParamItem("userSettings", "usr", "Идентификатор", true),
        new ParamItem("userSettings", "telPhone", "Номер телефона", true),
        new ParamItem("userSettings", "nflp", "nflp", true),
        new ParamItem("userSettings", "doc_status_sms", "doc_status_sms", true),
        new ParamItem("userSettings", "numTelPer", "numTelPer", true),
        new ParamItem("userSettings", "numTelOED", "numTelOED", true),
        new ParamItem("userSettings", "numTelOtm", "numTelOtm", true),
        new ParamItem("", "prim", "Примечание", true),
        new ParamItem("", "active", "Активно", true),
        new ParamItem("", "type", "Тип", true),
        new ParamItem("", "reciever", "Получатель", true),
        new ParamItem("", "role", "Роль", true),
        new ParamItem("", "bank", "Банк", true),
        new ParamItem("", "bankt", "bankt", true),
        new ParamItem("", "gorod", "Город", true),
        new ParamItem("", "street", "Улица", true),
        new ParamItem("", "mfo", "МФО", true),
        new ParamItem("", "okpo", "ОКПО", true),
        new ParamItem("", "unp", "УНП", true),
        new ParamItem("", "dom", "Номер дома", true),
        new ParamItem("", "ndogp", "Номер договора", true),
        new ParamItem("", "ddogp", "Дата договора", true),
        new ParamItem("", "subcode", "Подкод", true),
        new ParamItem("ep", "usersSubcodes", "Подкоды", true),
        new ParamItem("ep", "mainID", "Идентификатор", true),
        new ParamItem("userRole", "name", "Наименование", true),
        new ParamItem("userRole", "sname", "Краткое наименование", true),
        new ParamItem("statuses", "name", "Наименование", true),
        new ParamItem("statuses", "docType", "Тип документа", true),
        new ParamItem("statuses", "mobile", "Мобильный", true),
        new ParamItem("statuses", "check", "Проверять", true),
        new ParamItem("epServices", "bgn", "Срок действия с", true),
        new ParamItem("epServices", "end", "Срок действия по", true),
        new ParamItem("services", "bgn", "Срок действия с", true),
        new ParamItem("services", "end", "Срок действия по", true),
        new ParamItem("services", "serviceName", "Наименование", true),
        new ParamItem("userWorkplace", "name", "Наименование", true),
        new ParamItem("cabinet", "gossuok", "ГосСУОК", true),
        new ParamItem("", "serial", "Серийный номер", true),
        new ParamItem("", "mail", "e-mail", true),
        new ParamItem("", "fio", "ФИО", true),
        new ParamItem("", "position", "Должность", true),
        new ParamItem("", "org", "Организация", true),
        new ParamItem("", "notBeforeDate", "Действителен с", true),
        new ParamItem("", "notAfterDate", "Действителен по", true),
        new ParamItem("", "rsa", "RSA сертификат", true),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarUserInfo);
        setSupportActionBar(toolbar);

        // Preferences come from the application context supplied by AppInfo, not from this
        // activity.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());

        Switch switchShowNulls = (Switch) findViewById(R.id.switchShowNulls);
        showNulls = sharedPrefs.getBoolean("pref_user_info_show_nulls", true);
        // The checked state is set before the listener is attached, so this call does not trigger
        // a re-parse while `dataSet` and the adapter are still null.
        switchShowNulls.setChecked(showNulls);

        switchShowNulls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Commits the choice synchronously, then rebuilds the list from the stored text.
                // If that text is empty or invalid, the JSONObject constructor throws and the
                // exception is ignored, so notifyDataSetChanged is not reached.
                showNulls = isChecked;
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                prefsEditor.putBoolean("pref_user_info_show_nulls", isChecked);
                prefsEditor.commit();
                dataSet.clear();
                try {
                    JSONObject jsonObject = new JSONObject(jsonUserInfo);
                    parseObject("",jsonObject, "", false, 0, false);
                    listViewAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });

        // Captured because `this` inside the anonymous listener refers to the listener, while
        // Toast needs a Context.
        final Context context = this;
        View imageViewSend = findViewById(R.id.imageViewUserInfoSend);
        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty `jsonUserInfo` means no download has succeeded yet; otherwise the raw
                // JSON is offered as plain text through ACTION_SEND.
                if (!jsonUserInfo.isEmpty()) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, jsonUserInfo);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
                else {
                    Toast.makeText(context, "Нет данных для отправки", Toast.LENGTH_SHORT).show();
                }
            }
        });

        View imageViewRefresh = findViewById(R.id.imageViewUserInfoRefresh);
        imageViewRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the selector again only if no download has succeeded yet; otherwise it
                // re-downloads with the cached credentials.
                getUserInfo();
            }
        });

        View imageViewBack = findViewById(R.id.imageViewUserInfoBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must exist before getUserInfo, because the download callback clears and refills this
        // list.
        dataSet = new ArrayList<UserInfoItem>();
        listView = (ListView) findViewById(R.id.listviewUserInfo);
        listViewAdapter = new UserInfoListAdapter(listView, dataSet, this);
        listView.setAdapter(listViewAdapter);

        getUserInfo();

        // Read after getUserInfo has started the request, but before the first onResume, which
        // depends on it.
        auth = getIntent().getExtras().getBoolean("auth");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (auth) {
            new AppSecurity(this).authActivity(this);
        } else {
            auth = true;
        }
    }

    /**
     * The selector's OK callback starts the download with the chosen serial and password. Cancel
     * only hides the progress bar, leaving the current list unchanged.
     */
    void getUserInfo() {
        if (serialn.isEmpty()) {
            CertSelector certSelector = new CertSelector(this,
                    "", new CertSelector.events() {
                public void doActionOK(String uri, String certSerial, String keyId, String certPass, boolean registered) {
                    runGetUserInfoTask(certSerial, certPass);
                }
                public void doActionCancel() {
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                }
            }, "", true);
            certSelector.show();
        }
        else {
            runGetUserInfoTask(serialn, password);
        }
    }

    /**
     * The URL is the preference value, or the AppInfo default, with "?vtype=json" appended; the
     * serial and password are passed as further task parameters. The credentials are cached only
     * in the success callback, so a failed attempt leaves the selector to appear again on the next
     * refresh.
     */
    void runGetUserInfoTask(final String serial, final String pass) {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        final Activity context = this;
        new AssistAsyncTasks(this, AssistAsyncTasks.ASSIST_TASK_DOWNLOAD, new AssistAsyncTasks.EventListenerSimple() {
            @Override
            public void onFileDownloaded(final byte[] content, String fileName, String fileType) {
                // The list is rebuilt inside runOnUiThread because `dataSet` backs the adapter
                // attached to the ListView.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serialn = serial;
                        password = pass;
                        dataSet.clear();
                        // Decodes the bytes with the platform default charset.
                        jsonUserInfo = new String(content);
                        context.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonUserInfo);
                            parseObject("", jsonObject, "", false, 0, false);
                            listViewAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Still notifies because `dataSet` was already cleared above, so the
                            // list shows empty together with the toast.
                            listViewAdapter.notifyDataSetChanged();
                            Toast.makeText(context, "Некорректный ответ сервера", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            @Override
            public void onError(String error) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    }
                });
            }
        }, false).execute(sharedPrefs.getString("pref_user_info_url", AppInfo.S2_APP_URL_USER_INFO) + "?vtype=json", serial, pass);
    }

    /**
     * Recursively flattens an object. Trace for {"cert":{"serial":"A1","active":true}} called as
     * ("", obj, "", false, 0, false): the root adds no header. "cert" recurses with name "cert",
     * level 1, adding header "Сертификат". "serial" becomes
     * addParamDataSetItem("cert","serial","A1",2), captioned "Серийный номер". "active" reads as
     * "true" and is shown as "да". Children receive `elementName` as their parent name, and an
     * exception on one key skips only that key.
     */
    void parseObject(String parentName, JSONObject jsonObject, String elementName, boolean isElement, int intLevel, boolean arrayItem) {
        if (isElement) {
            if (!arrayItem) addGroupDataSetItem(parentName, elementName, "", intLevel);

            else addGroupDataSetItem(parentName, elementName, "", intLevel, true);
        }
        for (Iterator<String> keysIt = jsonObject.keys(); keysIt.hasNext(); ) {
            String name = keysIt.next();
            try {
                Object jsonDataSetItem = jsonObject.get(name);
                if (jsonDataSetItem instanceof JSONObject)
                    parseObject(elementName, (JSONObject) jsonDataSetItem, name, true, intLevel + 1, false);
                else if (jsonDataSetItem instanceof JSONArray)
                    parseArray(elementName, (JSONArray) jsonDataSetItem, name, true, intLevel + 1);
                else if (!arrayItem) addParamDataSetItem(elementName, name, jsonObject.getString(name), intLevel + 1);
                else addParamDataSetItem(parentName, name, jsonObject.getString(name), intLevel + 1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds a header whose caption carries the element count only when there is more than one
     * element: three "services" entries give "Услуги (3)", one gives "Услуги", and none gives a
     * header with no children. Elements are labelled "№1", "№2"… (1-based). Object elements pass
     * arrayItem true, so their header takes the array's icon.
     */
    void parseArray(String parentName, JSONArray jsonArray, String elementName, boolean isElement, int intLevel) {
        if (isElement) {
            if (jsonArray.length()> 1) addGroupDataSetItem(parentName, elementName, " (" + Integer.toString(jsonArray.length()) + ")", intLevel);
            else addGroupDataSetItem(parentName, elementName, "", intLevel);
        }
        for (int nElement = 0; nElement < jsonArray.length(); nElement++) {
            try {
                Object jsonDataSetItem = jsonArray.get(nElement);
                if (jsonDataSetItem instanceof JSONObject)
                    parseObject(elementName, (JSONObject) jsonDataSetItem, "№" + Integer.toString(nElement + 1), true, intLevel + 1, true);
                else if (jsonDataSetItem instanceof JSONArray)
                    parseArray(elementName, (JSONArray) jsonDataSetItem, "№" + Integer.toString(nElement + 1), true, intLevel + 1);
                else {
                    // Primitive elements become parameters named "№n"; no `refParams` entry has
                    // such a name, so the label is shown as is.
                    addParamDataSetItem(elementName, "№" + Integer.toString(nElement + 1), jsonArray.getString(nElement), intLevel + 1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plain header with no icon inheritance; nested arrays come through here, so a "№n" group
     * inside an array gets the folder icon.
     */
    void addGroupDataSetItem(String parentName, String groupName, String addCaption, int intLevel) {
        addGroupDataSetItem(parentName, groupName, addCaption, intLevel, false);
    }

    // Array elements (replaceIcon) take the icon of their parent group
    void addGroupDataSetItem(String parentName, String groupName, String addCaption, int intLevel, boolean replaceIcon) {
        // -1 marks "no inherited icon". The parent header is already in `dataSet` because headers
        // are added before their children. Example: element "№2" of "services" matches nothing in
        // `refGroups`, so its caption is "№2" and it takes the "services" header's icon instead of
        // the folder.
        boolean added = false;
        int icon = -1;
        if (replaceIcon && !parentName.isEmpty()) icon = getGroupIconFromDataSet(parentName);
        for (int nGroup = 0; nGroup < refGroups.length; nGroup++) {
            if (refGroups[nGroup].name.equals(groupName)) {
                UserInfoItem dataSetItem =
                        new UserInfoItem(parentName, groupName, (icon == -1) ? refGroups[nGroup].icon : icon, refGroups[nGroup].caption + addCaption, intLevel);
                dataSet.add(dataSetItem);
                added = true;
                break;
            }
        }
        if (!added) {
            UserInfoItem dataSetItem = new UserInfoItem(parentName, groupName, (icon == -1) ? R.mipmap.folder : icon, groupName + addCaption, intLevel);
            dataSet.add(dataSetItem);
        }
    }

    /**
     * Linear scan of header rows only; the first header with that name wins, and -1 is returned
     * when none exists.
     */
    int getGroupIconFromDataSet(String groupName) {
        int icon = -1;
        for (int i = 0; i < dataSet.size(); i++) {
            UserInfoItem dataSetItem = dataSet.get(i);
            if (!dataSetItem.group) continue;
            if (dataSetItem.groupName.equals(groupName)) {
                icon = dataSetItem.icon;
                break;
            }
        }
        return icon;
    }

    /**
     * The first `refParams` entry whose name matches and whose parent is empty or equal decides
     * the outcome: shown with its caption, or dropped if hidden. Keys with no match keep their raw
     * name. Because the first match wins, "doc_status_sms" under "userSettings" hits the hidden
     * entry before the visible one and is never shown. When `showNulls` is true, null values still
     * appear, as "не задано".
     */
    void addParamDataSetItem(String parentName, String name, String paramDetails, int intLevel) {
        if (!showNulls && paramDetails.equals("null")) return;

        for (int nParam = 0; nParam < refParams.length; nParam++) {
            if (!refParams[nParam].name.equals(name)) continue;
            if (!refParams[nParam].parentName.equals("") && !refParams[nParam].parentName.equals(parentName)) continue;
            if (refParams[nParam].show) {
                UserInfoItem dataSetItem =
                        new UserInfoItem(parentName, refParams[nParam].caption, getParamDetails(paramDetails), intLevel);
                dataSet.add(dataSetItem);
            }
            return;
        }
        UserInfoItem dataSetItem = new UserInfoItem(parentName, name, getParamDetails(paramDetails), intLevel);
        dataSet.add(dataSetItem);
    }

    /**
     * Compares text only, so a JSON string "true" is rendered as "да" just like a boolean; any
     * other value passes through unchanged.
     */
    String getParamDetails(String paramDetails) {
        if (paramDetails.equals("null")) paramDetails = "не задано";
        else if (paramDetails.equals("true")) paramDetails = "да";
        else if (paramDetails.equals("false")) paramDetails = "нет";
        return paramDetails;
    }

    public static class UserInfoListAdapter extends ArrayAdapter<UserInfoItem> {

        public UserInfoListAdapter(ListView listView, ArrayList<UserInfoItem> dataSetList, Context context) {
            super(context, R.layout.cert_list_item, dataSetList);
            this.context = context;
        }

        Context context;

        /**
         * Inflates a fresh view for every row and does not reuse the incoming `convertView`. That
         * parameter is reassigned to the inner layout so the indentation margin can be applied to
         * it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            UserInfoItem dataSetItem = getItem(position);

            View viewItem;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (dataSetItem.group) {
                viewItem = inflater.inflate(R.layout.group_user_info_item, parent, false);

                ImageView imageViewIcon = (ImageView) viewItem.findViewById(R.id.imageViewUserInfoIcon);
                imageViewIcon.setImageResource(dataSetItem.icon);

                TextView textViewGroupCaption = (TextView) viewItem.findViewById(R.id.textViewUserInfoGroup);
                textViewGroupCaption.setText(dataSetItem.groupCaption);
                convertView = viewItem.findViewById(R.id.layoutUserInfoGroup);
            }
            else {
                // A collapsed parameter returns a blank view early, skipping indentation,
                // background and tag.
                if (dataSetItem.collapsed) {
                    viewItem = inflater.inflate(R.layout.blank_layout, parent, false);
                    return viewItem;
                }
                else {
                    viewItem = inflater.inflate(R.layout.param_user_info_item, parent, false);

                    TextView textViewParam = (TextView) viewItem.findViewById(R.id.textViewUserInfoParam);
                    // The caption is bolded through HTML. The value is inserted unescaped, so any
                    // markup in it is interpreted by Html.fromHtml with the Tools tag handler.
                    String strParam = "<b>" + dataSetItem.paramName + ":</b> " + dataSetItem.paramDetails;
                    textViewParam.setText(Html.fromHtml(strParam, null, new Tools.StrikeHtmlTagHandler()));

                    convertView = viewItem.findViewById(R.id.layoutUserInfoParam);
                }
            }

            // Indent the item according to its nesting level
            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margin is level × 6 dp converted to pixels; for example, level 2 on a 3.0-density
            // screen gives 36 px.
            float density = getContext().getResources().getDisplayMetrics().density;
            layoutParams.setMarginStart((int)(dataSetItem.level * 6.0f * density));
            convertView.setLayoutParams(layoutParams);

            // Level 1 rows are the direct children of the root object, headers and parameters
            // alike, and they get a gray background.
            if (dataSetItem.level == 1) viewItem.setBackgroundResource(R.color.colorGray);

            viewItem.setTag(position);

            return viewItem;
        }
    }
}
