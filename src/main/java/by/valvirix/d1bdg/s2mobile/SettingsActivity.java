/*
 * Hosts the settings fragment under a toolbar whose back image simply finishes the activity. Each
 * resume runs the AppSecurity check, except when the auth extra was false or a child activity has
 * just returned; then that one resume is skipped and the flag is restored to true.
 */
package by.valvirix.d1bdg.s2mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class SettingsActivity extends AppCompatActivity {

    boolean auth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbarSettings);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.settings);
        toolbar.setTitleMarginStart(64);
        setTitle("Настройки");

        findViewById(R.id.imageViewSettingsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the old one and a second copy would be added.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(R.id.settingsContainer, new SettingsFragment()).commit();

        auth = getIntent().getBooleanExtra("auth", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (auth)
            new AppSecurity(this).authActivity(this);
        else
            auth = true;
    }

    //SettingsFragment передаёт сюда результаты запущенных им активностей
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than 30469 makes the following onResume skip authentication once.
        if (resultCode != 30469)
            auth = false;
    }
}
