/*
 * Shows every file in the app's private log folder, newest first, each under a header with its
 * name and modification time, and lets the user delete them all. The listing is rebuilt on each
 * onResume. AppSecurity.authActivity runs there as well, unless the starting intent passed
 * auth=false, which skips it once.
 */
package by.valvirix.d1bdg.s2mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class LogActivity extends AppCompatActivity {

    /**
     * When false, the next onResume skips authActivity and sets this back to true.
     */
    boolean auth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        Toolbar toolbar = findViewById(R.id.toolbarLog);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.page);
        toolbar.setTitleMarginStart(64);
        setTitle("Журнал");

        findViewById(R.id.imageViewLogBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.buttonLogClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every entry in one pass without checking the results; a subfolder is
                // removed only if it is empty. showLog then lists whatever remains.
                for (File f : getLogFiles())
                    f.delete();
                showLog();
            }
        });

        auth = getIntent().getBooleanExtra("auth", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLog();
        if (auth)
            new AppSecurity(this).authActivity(this);
        else
            auth = true;
    }

    File[] getLogFiles() {
        File logDir = new File(getDir(AppInfo.S2_APP_DIR, MODE_PRIVATE).getAbsolutePath() + "/" + AppInfo.S2_APP_DIR_LOG);
        File[] files = logDir.listFiles();
        // A missing folder gives an empty array, so callers can loop without a null check.
        if (files == null) return new File[0];
        // Newest modification time first; files changed at 10:00 and 09:00 are listed in that
        // order.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        return files;
    }

    void showLog() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        StringBuilder text = new StringBuilder();
        for (File f : getLogFiles()) {
            // Subfolders appear in the list but are skipped here.
            if (!f.isFile()) continue;
            text.append("=== ").append(f.getName()).append(" (").append(dateFormat.format(new Date(f.lastModified()))).append(") ===\n");
            try {
                text.append(new String(Tools.IOUtil.readFile(f.getAbsolutePath()), "UTF-8"));
            } catch (Exception e) {
                text.append("Ошибка чтения файла: ").append(e.getMessage());
            }
            text.append("\n");
        }
        ((TextView) findViewById(R.id.textViewLog)).setText(text.length() == 0 ? "Журнал пуст" : text.toString());
    }
}
