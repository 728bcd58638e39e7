/*
 * Loads news items from a server and shows them in a list whose rows open a detail page. getNews
 * shows the CertSelector certificate chooser unless a serial number is already stored. runNewsTask
 * then downloads JSON with AssistAsyncTasks, refreshNews parses it into dataSet, and the adapter,
 * which wraps that same dataSet, is told to redraw. Progress goes to the hosting activity through
 * OnFragmentInteractionListener. Tapping a row passes its item to the shared NewsDetailFragment
 * and switches the news pager to page 1.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    /**
     * Single shared instance. newInstance reuses it and rebinds it to the latest activity each
     * time.
     */
    static NewsFragment mainFragment;
    /**
     * Backing list for listViewAdapter. It is cleared and refilled in place and never replaced, so
     * the adapter always sees the current rows.
     */
    ArrayList<NewsItem> dataSet;
    Activity context;
    SharedPreferences sharedPrefs;
    /**
     * Value of the "total" field from the last response. It is 0 before a load and is reset to 0
     * before each parse.
     */
    int totalNews = 0;
    /**
     * Serial number and password from the last successful download. An empty serial makes getNews
     * show the certificate chooser.
     */
    String serialn="";
    String password="";
    private OnFragmentInteractionListener eventsListener;
    View rootView;

    ListView listView;
    NewsListAdapter listViewAdapter;

    public NewsFragment() {
        dataSet = new ArrayList<>();
        totalNews = 0;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
    }

    /**
     * The activity must implement OnFragmentInteractionListener, or the cast throws
     * ClassCastException. The data string is stored under the "data" argument key.
     */
    public static NewsFragment newInstance(Activity context, String data) {
        if(mainFragment==null)
            mainFragment = new NewsFragment();
        mainFragment.context = context;
        mainFragment.eventsListener = (OnFragmentInteractionListener)context;
        Bundle args = new Bundle();
        args.putString("data", data);
        mainFragment.setArguments(args);

        return mainFragment;
    }

    void setActivePage(int pageNum) {
        ((ViewPager)getActivity().findViewById(R.id.viewPagerNews)).setCurrentItem(pageNum);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null) {
            getArguments().getString("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so rows survive view recreation. A fresh adapter
        // is attached each time over the same dataSet.
        if(rootView==null)
            rootView = inflater.inflate(R.layout.news_fragment, container, false);
        Context mContext = getActivity();

        listView = (ListView)rootView.findViewById(R.id.listViewNews);
        listViewAdapter = new NewsListAdapter(listView, dataSet, mContext);
        listView.setAdapter(listViewAdapter);

        return rootView;
    }

    void getNews(){
        if(serialn.isEmpty()) {
            // The chooser's OK callback starts the download with the chosen serial and key
            // password. Cancel only turns the progress indicator off.
            CertSelector cs = new CertSelector(context, "", new CertSelector.events() {
                @Override
                public void doActionOK(final String uri, final String sn, String keyId, String key_pass, boolean save_pass) {
                    runNewsTask(sn, key_pass);
                }
                @Override
                public void doActionCancel() {
                    eventsListener.onFragmentProgress(false);
                }
            }, "", true);
            cs.show();
        }
        else
        {
            runNewsTask(serialn, password);
        }
    }

    /**
     * Progress is switched on before the download and off in both the success and the error
     * callback.
     */
    void runNewsTask(final String sn, final String pass) {
        eventsListener.onFragmentProgress(true);
        AssistAsyncTasks atask = new AssistAsyncTasks(context, AssistAsyncTasks.ASSIST_TASK_DOWNLOAD
                , new AssistAsyncTasks.EventListenerSimple() {
            @Override
            public void onFileDownloaded(final byte[] FileBody, String fileName, String fileType) {
                eventsListener.onFragmentProgress(false);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Credentials are stored only after a download succeeds, so later calls to
                        // getNews skip the chooser.
                        NewsFragment.this.serialn =sn;
                        NewsFragment.this.password =pass;
                        dataSet.clear();
                        totalNews = 0;
                        try {
                            refreshNews(FileBody);
                            // The adapter is null if the view was never created. The parsed data
                            // stays in dataSet for when it is.
                            if(listViewAdapter!=null)
                                listViewAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Toast.makeText(context, "Ошибка: "+e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            @Override
            public void onError(String text) {
                eventsListener.onFragmentProgress(false);
            }
        }, false);
        eventsListener.onFragmentProgress(true);
        // The URL comes from the "pref_news_url" preference, falling back to
        // AppInfo.S2_APP_URL_NEWS. It asks for the first page with up to 300 rows.
        String serverURL = sharedPrefs.getString("pref_news_url", AppInfo.S2_APP_URL_NEWS);
        atask.execute((serverURL + "&page=1&start=0&limit=300"), sn, pass);
    }

    /**
     * Expects an object with an integer "total" and a "rows" array whose entries carry dateBegin,
     * dateEnd, hid, message and messageAbbr. A parse failure is caught here and leaves in dataSet
     * the rows added before the failing one.
     */
    void refreshNews(byte[] FileBody) {
        dataSet.clear();
        totalNews = 0;
        // Decoded with the platform default charset.
        String json = new String(FileBody);
        JSONObject object;
        try {
            object = new JSONObject(json);
            totalNews = object.getInt("total");
            JSONArray jsonArray = object.getJSONArray("rows");
            JSONObject row;
            for(int i=0; i<jsonArray.length(); i++) {
                row = jsonArray.getJSONObject(i);

                NewsFragment.NewsItem newsItem = new NewsFragment.NewsItem(
                        row.getString("dateBegin"), row.getString("dateEnd")
                        , row.getInt("hid"), row.getString("message")
                        , row.getString("messageAbbr"));
                dataSet.add(newsItem);
            }
        } catch (Exception e) {
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String data);
        void onFragmentAuth(String sn, String pass);
        void onFragmentProgress(boolean show);
    }

    public static class NewsItem {
        public String dateBegin, dateEnd;
        int hid;
        public String message, messageAbbr;

        NewsItem(String dateBegin, String dateEnd, int hid, String message, String messageAbbr) {
            this.dateBegin = dateBegin;
            this.dateEnd = dateEnd;
            this.hid = hid;
            this.message = message;
            this.messageAbbr = messageAbbr;
        }

    }

    public static class NewsListAdapter extends ArrayAdapter<NewsItem> {
        Context context;

        public NewsListAdapter(ListView listView, ArrayList<NewsItem> items, Context context) {
            super(context, R.layout.news_list_item, items);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final NewsItem data = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if(convertView == null)
                convertView = inflater.inflate(R.layout.news_list_item, parent, false);

            TextView textView = (TextView) convertView.findViewById(R.id.textViewDate);
            textView.setText(data.dateBegin);
            textView = (TextView)convertView.findViewById(R.id.textViewNews);
            // Rows show the abbreviated message. The full message is shown by the detail fragment.
            textView.setText(Html.fromHtml(data.messageAbbr, null, new Tools.StrikeHtmlTagHandler()));

            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // newInstance returns the one shared detail fragment, so its text is set
                    // before page 1 of the pager is shown.
                    NewsDetailFragment f = NewsDetailFragment.newInstance();
                    f.refreshText(data);
                    ((ViewPager)((Activity)context).findViewById(R.id.viewPagerNews)).setCurrentItem(1);
                }
            });

            return convertView;
        }
    }

}
