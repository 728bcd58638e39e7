/*
 * Shows the full text of one news item in a single shared fragment instance. refreshText stores
 * the last item passed in and fills the date and HTML message views once the layout exists. An
 * item chosen before the view is created therefore still appears when onCreateView later calls
 * refreshText(null).
 */
package by.valvirix.d1bdg.s2mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NewsDetailFragment extends Fragment {
    /**
     * Shared instance that newInstance creates on its first call and returns on every call.
     */
    static NewsDetailFragment fragment;
    View rootView;
    private NewsFragment.NewsItem newsItem;

    public NewsDetailFragment() {
    }

    public static NewsDetailFragment newInstance() {
        if(fragment == null)
            fragment = new NewsDetailFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView ==null) {
            rootView = inflater.inflate(R.layout.news_detail_fragment, container, false);
        }


        refreshText(null);
        return rootView;
    }

    /**
     * A null argument keeps the stored item. Nothing is drawn until both the view and an item are
     * present.
     */
    void refreshText(NewsFragment.NewsItem newsItem) {
        if(newsItem!=null)
            this.newsItem = newsItem;
        if(rootView == null || this.newsItem == null)
            return;
        ((TextView)rootView.findViewById(R.id.textViewDate)).setText(this.newsItem.dateBegin);
        ((TextView)rootView.findViewById(R.id.textViewText)).setText(Html.fromHtml(this.newsItem.message, null, new Tools.StrikeHtmlTagHandler()));
    }
}
