/*
 * Shows news in a two-page ViewPager: page 0 is one NewsFragment created in onCreate and asked to
 * load news at once, and page 1 is a NewsDetailFragment. Back on page 1 returns to page 0 instead
 * of closing the activity. The fragment's progress callback shows or hides the progress bar on the
 * UI thread. The security check runs on each resume unless it has been suppressed.
 */
package by.valvirix.d1bdg.s2mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class NewsActivity extends AppCompatActivity implements NewsFragment.OnFragmentInteractionListener {

    ViewPager viewPager;
    NewsFragment newsFragment;
    boolean auth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        Toolbar toolbar = findViewById(R.id.toolbarNews);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.promotion);
        toolbar.setTitleMarginStart(64);
        setTitle("Новости");

        findViewById(R.id.imageViewNewsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Created before the adapter is set, so getItem(0) returns this same instance, which
        // getNews below also uses.
        newsFragment = NewsFragment.newInstance(this, "");
        viewPager = findViewById(R.id.viewPagerNews);
        viewPager.setAdapter(new NewsFragmentPagerAdapter(getSupportFragmentManager()));

        auth = getIntent().getBooleanExtra("auth", true);

        newsFragment.getNews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (auth)
            new AppSecurity(this).authActivity(this);
        else
            auth = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than 30469 turns auth off, so the onResume after returning from
        // the child activity skips authActivity once; with 30469 the check runs.
        if (resultCode != 30469)
            auth = false;
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 1)
            viewPager.setCurrentItem(0);
        else
            super.onBackPressed();
    }

    @Override
    public void onFragmentInteraction(String data) {
    }

    @Override
    public void onFragmentAuth(String sn, String pass) {
    }

    @Override
    public void onFragmentProgress(final boolean show) {
        // The view change is posted to the UI thread, so callers on other threads can use it;
        // INVISIBLE keeps the bar's layout space.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBar).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    class NewsFragmentPagerAdapter extends FragmentPagerAdapter {

        NewsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two fixed pages: index 0 is the news list, and index 1 is a new NewsDetailFragment
            // whenever the adapter asks for one.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return newsFragment;
            return NewsDetailFragment.newInstance();
        }
    }
}
