/*
 * Shows a list of status notifications loaded through AssistAsyncTasks, lets the user open an
 * item's PDF, mark items and delete the marked ones, and refreshes the list on a timer. A load
 * goes from setNotificationsData, which on the UI thread either asks for a certificate through
 * CertSelector or reuses the stored serial and password, to getObjects, whose onObjects callback
 * builds item records and swaps them into notificationData, the list the adapter wraps. The timer
 * is rebuilt in onCreate and onResume and cancelled in onPause. stopNotification holds back timer
 * refreshes while a delete runs.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AssistActivity extends AppCompatActivity {

    AssistListAdapter listAdapter;
    ListView listView;
    /**
     * Current timer and its task. setNotificationEvents cancels both before making new ones, and
     * removeNotificationEvents cancels them, so at most one periodic refresh is scheduled at a
     * time.
     */
    TimerTask taskNotification;
    Timer timeNotification;
    /**
     * Refilled on the UI thread when a load arrives, and read there and by the delete task's
     * thread; the adapter wraps this same list instance.
     */
    volatile ArrayList<AssistListAdapter.AssistListItemData> notificationData = new ArrayList<>();
    /**
     * Set just before a delete task starts and cleared in its onEndTask; while it is true the
     * timer task skips refreshing, so notificationData is not replaced while the task reads marks
     * from it.
     */
    volatile boolean stopNotification = false;
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
    /**
     * Last PDF written by the download callback; onActivityResult may delete it afterwards.
     */
    File edocFile;
    /**
     * Empty until a load reports a count or objects; while it is empty, each refresh opens the
     * certificate picker instead of loading directly.
     */
    String serialn = "";
    String password = "";
    /**
     * Decides whether onResume runs AppSecurity.authActivity; when false, onResume skips the check
     * once and sets it back to true.
     */
    boolean auth;

    /**
     * Alias for use inside the anonymous listeners, where this refers to the listener.
     */
    final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarAssist));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        TextView textViewDaysAssist = findViewById(R.id.textViewDaysAssist);
        // The preference is stored as a string; a value of 0 or below means no day limit and shows
        // the all-period label instead of a count.
        int Days = Integer.parseInt(prefs.getString("pref_assist_days", "0"));
        if(Days > 0)
            textViewDaysAssist.setText("Дней: " + Integer.toString(Days));
        else
            textViewDaysAssist.setText("Весь период");

        listView= findViewById(R.id.listViewAssist);
        // The adapter wraps notificationData itself, so clearing and refilling that list and
        // calling notifyDataSetChanged updates the rows; the sort and numbering flags are read
        // only once, here.
        listAdapter = new AssistListAdapter(listView,
                notificationData,
                AppInfo.getContext(),
                prefs.getBoolean("pref_assist_back_sort", true)
                ,prefs.getBoolean("pref_assist_show_numbers", false)
                ,new AssistListAdapter.eventsListener() {
            @Override
            public void onClickDetail(int position, AssistListAdapter.AssistListItemData data) {
                AssistAsyncTasks task = new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_GET_DOC, new AssistAsyncTasks.EventListener() {
                    @Override
                    public void onStartTask() {

                    }

                    @Override
                    public void onEndTask() {

                    }

                    @Override
                    public void onError(String errorMsg) {

                    }

                    @Override
                    public void onObjectsCount(int countNew, int countAll) {

                    }

                    @Override
                    public void onObjects(ArrayList<HashMap<String, String>> objects) {

                    }

                    @Override
                    public void onFileDownloaded(byte[] bytes, String fileName, String fileType) {
                        // The file goes to the public Downloads folder when pref_save_to_downloads
                        // is on, otherwise to the app's external files folder named by
                        // AppInfo.S2_APP_NAME; in both cases ".pdf" is appended to the given name.
                        if (PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext()).
                                getBoolean("pref_save_to_downloads", false)) {
                            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (!downloads.exists())
                                downloads.mkdir();
                            edocFile = new File(downloads, fileName + ".pdf");
                        } else
                            edocFile = new File(activity.getExternalFilesDir(AppInfo.S2_APP_NAME).getAbsolutePath(), fileName + ".pdf");
                        // A failure from either writing or opening is shown as a toast posted
                        // through runOnUiThread, so it appears whichever thread runs this
                        // callback. The request code 0 given to Tools.uriStarter is the one
                        // onActivityResult checks.
                        try {
                            Tools.writeFile(edocFile, bytes);
                            Tools.uriStarter(activity, edocFile, fileType, 0);
                        } catch (final Exception ex) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "Ошибка сохранения файла: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public String onGetString(int index) {
                        return null;
                    }
                }, true);
                // Parameters are link, serial and password in that order; items exist only after
                // onObjects, which stores serialn first, so a clicked row always has credentials
                // to send.
                task.execute(new String[]{data.link, serialn, password});
            }

            @Override
            public void onClickCheck(int position, AssistListAdapter.AssistListItemData data) {

            }
        });
        listView.setAdapter(listAdapter);
        // Badge stays hidden until the first count arrives.
        setNotificationCount(0);
        findViewById(R.id.imageViewAssistCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inverts each item's mark rather than marking all: with items A marked and B
                // unmarked, one tap leaves B marked and A unmarked.
                for(int i=0; i<notificationData.size(); i++)
                    notificationData.get(i).Checked = !notificationData.get(i).Checked;
                listAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.imageViewAssistRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNotificationsData();
            }
        });
        findViewById(R.id.imageViewAssistSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog appears only if at least one item is marked; otherwise
                // the button does nothing.
                boolean isChecked = false;
                for(int i=0; i<notificationData.size(); i++)
                    if(notificationData.get(i).Checked){
                        isChecked = true;
                        break;
                    }
                if(isChecked)
                    Tools.QuestionDialog(activity, "Статусы", "Удалить отмеченные статусы?",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final AssistAsyncTasks task = new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_DELETE_NOTIF, new AssistAsyncTasks.EventListener() {
                                @Override
                                public void onStartTask() {

                                }

                                @Override
                                public void onEndTask() {
                                    // Turns timer refreshes back on and reloads at once, so the
                                    // deleted items drop off the list.
                                    stopNotification = false;
                                    setNotificationsData();
                                }

                                @Override
                                public void onError(String errorMsg) {

                                }

                                @Override
                                public void onObjectsCount(int countNew, int countAll) {

                                }

                                @Override
                                public void onObjects(ArrayList<HashMap<String, String>> objects) {

                                }

                                @Override
                                public void onFileDownloaded(byte[] bytes, String fileName, String fileType) {

                                }

                                // Returns the checked ids for batch number index as "chids=..."
                                // with a trailing comma, or null when no items remain, which
                                // presumably lets the task request batches until null. The counter
                                // starts at 1, so batch 0 holds counter values 1 to 99 and later
                                // batches 100 each.
                                @Override
                                public String onGetString(int index) {
                                    int counter = 0;
                                    StringBuilder chids = new StringBuilder();
                                    for(int i=0; i< notificationData.size(); i++){
                                        AssistListAdapter.AssistListItemData item = notificationData.get(i);
                                        if(item.Checked) {
                                            counter++;
                                            // Example with 150 marked items: index 0 takes counter
                                            // 1 to 99 (99 ids), index 1 takes 100 to 199 (51 ids),
                                            // and index 2 matches none, so it returns null.
                                            if (counter >= index * 100 && counter < (index + 1) * 100)
                                                chids.append(item.chid + ",");
                                        }
                                    }
                                    if(chids.length()>0)
                                        return "chids=" + chids.toString();
                                    return null;
                                }
                            }, true);
                            // Set before execute so that a timer tick during the deletion does not
                            // reload the list; the link parameter is empty because the ids come
                            // from onGetString.
                            stopNotification = true;
                            task.execute(new String[]{"", serialn, password});
                        }
                    });
            }
        });
        findViewById(R.id.imageViewAssistBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.fabUpAssist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setSelection(0);
            }
        });
        findViewById(R.id.fabDownAssist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setSelection(listView.getCount() - 1);
            }
        });

        setNotificationEvents();

        // getExtras() is used without a check, so the launching intent must carry extras; the
        // value read here decides whether the first onResume runs the security check.
        auth = getIntent().getExtras().getBoolean("auth");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than 30469 clears auth, so the onResume that follows this return
        // skips the security check once and then sets auth back to true.
        if (resultCode != 30469)
            auth = false;
        // Request code 0 is the one passed when a downloaded PDF is opened; the file is removed on
        // return unless pref_delete_downloaded is off.
        if(requestCode == 0){
            if(edocFile.isFile()) {
                if (sharedPrefs.getBoolean("pref_delete_downloaded", true))
                    edocFile.delete();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause cancelled the timer, so it is rebuilt here, and the list is reloaded on each
        // return to the screen, before any security check.
        setNotificationEvents();
        setNotificationsData();
        if(auth)
            new AppSecurity(this).authActivity(this);
        else
            auth = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeNotificationEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void setNotificationEvents(){
        if(timeNotification != null) {
            // A cancelled Timer cannot schedule further tasks, so each call cancels the old one
            // and builds a fresh Timer and TimerTask.
            timeNotification.purge();
            timeNotification.cancel();
        }
        if(taskNotification != null) {
            taskNotification.cancel();
        }
        // With auto refresh off, no timer is made, and the list changes only on refresh, resume or
        // delete.
        if(sharedPrefs.getBoolean("pref_auto_refresh_notif", true)) {
            timeNotification = new Timer();
            taskNotification = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; setNotificationsData posts its work to the UI
                    // thread.
                    if (!stopNotification)
                        setNotificationsData();
                }
            };
            // The preference is in seconds: the default "300" gives 300000 ms. The first tick
            // comes one period after scheduling, since onResume already loads at once. A period of
            // 0 or below makes scheduleAtFixedRate throw IllegalArgumentException.
            int period = Integer.parseInt(sharedPrefs.getString("pref_auto_refresh_notif_period", "300")) * 1000;
            timeNotification.scheduleAtFixedRate(taskNotification, period, period);
        }

    }


    /**
     * Called from onPause; onResume creates the timer again.
     */
    void removeNotificationEvents(){
        if(timeNotification != null) {
            timeNotification.purge();
            timeNotification.cancel();
        }
        if(taskNotification != null) {
            taskNotification.cancel();
        }
    }

    void showProgressBar(int visibility){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.progressBar).setVisibility(visibility);
            }
        });
    }

    /**
     * Callable from any thread, because the picker and the task are both created inside
     * runOnUiThread. Cancelling the picker leaves the list as it is.
     */
    void setNotificationsData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serialn.isEmpty()) {

                    CertSelector certSelector = new CertSelector(activity, "", new CertSelector.events() {
                        @Override
                        public void doActionOK(String uri, String serial, String keyId, String password, boolean useErrorSign) {
                            // The password parameter shadows the field; credentials go to
                            // getObjects and are stored only when results come back.
                            getObjects(serial,password);
                        }

                        @Override
                        public void doActionCancel() {

                        }
                    }, "", true);
                    certSelector.show();
                }
                else
                    getObjects(serialn, password);
            }
        });
    }

    /**
     * Credentials are saved only in onObjectsCount and onObjects, so if neither fires, serialn
     * stays empty and the next refresh shows the picker again.
     */
    void getObjects(final String serial, final String password) {
        AssistAsyncTasks task = new AssistAsyncTasks(activity, AssistAsyncTasks.ASSIST_TASK_GET_OBJECTS, new AssistAsyncTasks.EventListener() {
            @Override
            public void onStartTask() {
                activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onEndTask() {
                activity.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(String errorMsg) {

            }

            @Override
            public void onObjectsCount(int countNew, final int countAll) {
                serialn = serial;
                // AssistActivity.this is needed because the captured parameter has the same name
                // as the field.
                AssistActivity.this.password = password;
                // The badge shows countAll; countNew is not used.
                setNotificationCountThreaded(countAll);
            }

            @Override
            public void onObjects(ArrayList<HashMap<String, String>> objects) {
                serialn = serial;
                AssistActivity.this.password = password;
                // Items are built in a separate list, so nothing the adapter reads changes until
                // the swap below.
                final ArrayList<AssistListAdapter.AssistListItemData> items = new ArrayList<>();
                boolean isBBCode = sharedPrefs.getBoolean("pref_assist_bbcode", true);
                for(int i = 0; i< objects.size(); i++){
                    HashMap<String,String> dataMap = objects.get(i);
                    boolean pdfExists = false;
                    String link = dataMap.get("link");
                    // A link counts as a PDF only when it is present and does not contain the text
                    // "null"; other items show the plain page icon and ignore taps on it.
                    if(link != null && !link.contains("null"))
                        pdfExists = true;
                    // hid and chid must be present and numeric, since Integer.parseInt throws on
                    // null or non-numeric text; "new" is kept as the raw string, and any non-null
                    // value marks the row as new in the adapter.
                    AssistListAdapter.AssistListItemData itemData = new AssistListAdapter.AssistListItemData(
                            Integer.parseInt(dataMap.get("hid")),
                            Integer.parseInt(dataMap.get("chid")),
                            dataMap.get("subject"),
                            dataMap.get("text"),
                            dataMap.get("date"),
                            dataMap.get("packid"),
                            dataMap.get("link"),
                            pdfExists,
                            false,
                            dataMap.get("new"),
                            isBBCode);
                    items.add(itemData);
                }
                // The adapter's list is changed and notified on the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notificationData.clear();
                        notificationData.addAll(items);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFileDownloaded(byte[] bytes, String fileName, String fileType) {

            }

            @Override
            public String onGetString(int index) {
                return null;
            }

        }, false);
        // Parameters are an empty link, serial and password; the false flag differs from the true
        // passed by the document and delete tasks.
        task.execute(new String[]{"", serial, password});
    }

    /**
     * Entry point for callers off the UI thread; it posts setNotificationCount, which touches
     * views.
     */
    public void setNotificationCountThreaded(final int cnt){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNotificationCount(cnt);
            }
        });
    }

    /**
     * Must run on the UI thread. A count of 5 shows "5"; 0 or below hides the badge.
     */
    public void setNotificationCount(int cnt){
        TextView badge = findViewById(R.id.badge_notification);
        if( cnt > 0){
            badge.setText(Integer.toString(cnt));
            badge.setVisibility(View.VISIBLE);
        } else
            badge.setVisibility(View.INVISIBLE);
    }

}
