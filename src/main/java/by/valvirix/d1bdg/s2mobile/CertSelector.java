/*
 * Lets the user pick a personal certificate and type its key password, then reports the choice
 * through the events callback. show() goes straight to the password prompt when a serial number
 * was given and its .cer file exists in the private store. Otherwise it falls to showList(), which
 * may skip every dialog using saved auto-auth preferences, or else lists the store's files
 * gathered by getCertList(). A confirmed choice passes through doActionOK, which checks the
 * certificate's validity before forwarding; cancellations go through doActionCancel. The adapter
 * sits in a static field, so all instances share it.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertSelector {

    Context context;
    private static CertListAdapter adapter;
    String uri;
    ListView listView;
    String certSN;
    boolean preSelectedCert = false;
    boolean usePrefs;
    events ev;
    interface events {
        void doActionOK(String uri, String certSN, String keyId, String pass, boolean ret);
        void doActionCancel();
    }
    public CertSelector(Context context, String certSN, events ev, String uri, boolean usePrefs) {
        this.context = context;
        this.uri = uri;
        this.certSN = certSN;
        // certSN must not be null; an empty string means nothing is preselected and show() opens
        // the list.
        this.preSelectedCert = !certSN.isEmpty();
        this.usePrefs = usePrefs;
        this.ev = ev;
    }
    public void show() {
        if (preSelectedCert) {
            if (isCert(certSN)) {
                Tools.PassDialog(context,getCN(certSN), new Tools.OnClickStringListener() {
                    @Override
                    public void OnEntered(String s) {
                        doActionOK(uri, certSN,D1ACrypto.getCertKeyId(context, certSN),s, true);
                    }
                    @Override
                    public void OnCanceled() {
                        doActionCancel();
                    }
                });
            } else {
                // With the preselected file missing, only the second button leads on, to
                // showList(); ev is told nothing here.
                Tools.ShowMessageEx(context,"Сертификат", "Сертификат " + certSN + " не найден!", R.mipmap.warning, "Закрыть",
                        null,"Выбрать сертификат", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showList();
                            }
                        });
            }
        } else {
            showList();
        }
    }
    public void showList() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Auto-auth needs both usePrefs and the preference switched on, and both the saved serial
        // and password non-empty; otherwise it falls through to the list.
        if (usePrefs && sharedPrefs.getBoolean("pref_auto_auth", false)) {
            final String pref_cert_sn = sharedPrefs.getString("pref_cert_sn", "");
            final String pref_pass_key = sharedPrefs.getString("pref_key_pass", "");
            if (!(pref_cert_sn == null || pref_cert_sn.isEmpty() || pref_pass_key == null || pref_pass_key.isEmpty())) {
                doActionOK(uri, pref_cert_sn, D1ACrypto.getCertKeyId(context, pref_cert_sn), pref_pass_key, true);
                return;
            }
        }
        // n is the number of entries in the store directory, or 0 if reading them failed.
        int n = getCertList();

        if (n > 0)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View myView = inflater.inflate(R.layout.cert_selector_view, null);

            listView = (ListView) myView.findViewById(R.id.listViewCertSelector);
            // The adapter is built over DataItems, so a list position is also an index into
            // DataItems in the click handler below.
            adapter = new CertListAdapter(
                    listView,
                    DataItems,
                    context,
                    null,
                    new CertListAdapter.clickListenerEx() {
                        @Override
                        public void onClickImage(int position, CertListItemData itmData) {
                            // Tapping the image only shows the certificate's details; it does not
                            // select it.
                            D1ACrypto.CertInfo certInfo = new D1ACrypto.CertInfo();
                            AppInfo app = AppInfo.getApplication();
                            app.CryptoLib.NativeGetCertInfo(itmData.FileName, certInfo);
                            app.CryptoLib.showCertInfo(context, certInfo, "Сертификат");
                        }
                    }
            );
            listView.setAdapter(adapter);

            final AlertDialog cert_dialog = new AlertDialog.Builder(context)
                    .setTitle("Выбор сертификата\n" + uri)
                    .setIcon(R.mipmap.id_card)
                    .setView(myView)
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            doActionCancel();
                        }
                    })
                    .create();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // cancel() does not run the negative button's listener, so ev gets no cancel
                    // when a row is picked.
                    cert_dialog.cancel();
                    final String keyId = DataItems.get(position).keyId;
                    final String cn = DataItems.get(position).CN;
                    final String sn = DataItems.get(position).SN;
                    Tools.PassDialog(context, cn, new Tools.OnClickStringListener() {
                        @Override
                        public void OnEntered(String s) {
                            doActionOK(uri, sn, keyId, s, true);
                        }
                        @Override
                        public void OnCanceled() {
                            // Cancelling the password re-runs show(), which without a preselection
                            // reopens the list (or auto-auth again); with a preselection nothing
                            // follows and ev is not told.
                            if (!preSelectedCert)
                                show();
                        }
                    });
                }
            });
            cert_dialog.show();

        } else {
            // With an empty store the user is offered CertListActivity, opened with "auth" false;
            // ev is not called.
            Tools.ShowMessageEx(context, "Сертификаты",
                    "Личных сертификатова в хранилище не обнаружено. " +
                    "Выполните импорт личного сертификата и повторите.",
                    R.mipmap.id_card,
                    "Закрыть", null,
                    "Сертификаты", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, CertListActivity.class);
                            intent.putExtra("auth", false);
                            context.startActivity(intent);
                        }
                    });
        }
    }
    /**
     * A nonzero result from checkCertValidity means the certificate is outside its validity
     * period; the choice is then dropped and ev is not called.
     */
    public void doActionOK(String uri, String certSN, String keyId, String pass, boolean ret) {
        int res = D1ACrypto.checkCertValidity(context, certSN);
        if (res != 0) {
            Tools.ShowMessageEx(context, "Сертификаты",
                    "Срок действия сертификат ещё не наступил либо уже закончился",
                    R.mipmap.id_card, "Закрыть", null, "", null);
        } else {
            if (ev != null)
                ev.doActionOK(uri,certSN,keyId,pass,ret);
        }
    }
    public void doActionCancel() {
        if (ev != null)
            ev.doActionCancel();
    }
    /**
     * Kept across calls and cleared on each getCertList(), so the list always reflects the store's
     * current contents.
     */
    ArrayList<CertListItemData> DataItems;
    public int getCertList() {
        int i;
        if (DataItems == null) {
            DataItems = new ArrayList<>();
        }
        DataItems.clear();
        // регистр-зависимость!!!
        String path = context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + "/" +
                AppInfo.S2_APP_DIR_PKI_STORAGE + "/" +
                AppInfo.S2_APP_DIR_PKI_MY + "/";

        File f = new File(path);
        // list() gives null when the directory is missing; the loop then throws, the exception is
        // caught and 0 is returned.
        String[] file = f.list();

        try {
            // One CertInfo is reused for every file and cleared after each add, so values from one
            // certificate don't carry into the next.
            D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();

            for (i = 0; i < file.length; i++) {
                AppInfo.getApplication().CryptoLib.NativeGetCertInfo(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_MY + file[i], ci);
                DataItems.add(new CertListItemData(f + "/" + file[i], ci.subjectCN, ci.subjectGetValue("2.5.4.10"), ci.subjectGetValue("2.5.4.12"), ci.SN, ci.subjectKeyId));
                ci.Clear();
            }
            // If any file fails partway, DataItems keeps the rows added so far but 0 is returned.
            return file.length;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Takes the cn value from the certificate's canonical subject name; any failure gives "",
     * which then becomes the password dialog's title.
     */
    public String getCN(String certSN) {
        try {
            X509Certificate cert = D1ACrypto.readMyCert(context, certSN);
            return (D1ACrypto.canonicalHexToString(cert.getSubjectX500Principal().getName("CANONICAL"), "cn"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only when "<serial>.cer" exists as a regular file in the store; a directory by that
     * name gives false.
     */
    public boolean isCert(String certSN) {
        String path = context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + "/" +
                AppInfo.S2_APP_DIR_PKI_STORAGE + "/" +
                AppInfo.S2_APP_DIR_PKI_MY + "/" +
                certSN + ".cer";
        return new File(path).isFile();
    }
}
