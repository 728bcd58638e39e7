/*
 * Shows the app's certificate and key stores as five swipeable tabs. Four tabs list certificate or
 * request files from subdirectories of the app's private storage, and the fifth lists key
 * containers. The activity owns the pager and handles results from the activities it starts: a
 * file picked with the system chooser goes to the current tab's onSelectFile, and a scanned QR
 * string starts a download that is imported into the personal store. Each list fragment builds its
 * rows by listing a directory and asking the native crypto library about each file, then reloads
 * after imports and deletions. Each resume makes the pager rebuild its pages and, unless a
 * returning child result has just cleared the flag, calls AppSecurity.authActivity.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class CertListActivity extends AppCompatActivity {

    /**
     * Kept so onActivityResult can reach the adapter's currentFragment and route a chosen file to
     * the tab that asked for it.
     */
    ViewPager viewPager;

    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
    /**
     * Decides whether onResume calls authActivity. onActivityResult clears it for any result code
     * other than 30469, so the resume that follows a child result skips the call once, and
     * onResume then sets it back to true.
     */
    boolean auth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppInfo.verifyStoragePermissions(this);

        setContentView(R.layout.activity_cert_list);

        Toolbar toolbar = findViewById(R.id.toolbarCertList);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.id_card);
        toolbar.setTitleMarginStart(64);
        setTitle("Сертификаты");

        // The adapter gets the activity's support fragment manager, so the page fragments are
        // attached to this activity and onActivityResult can cast its adapter back to this type.
        CertificateFragmentPagerAdapter pagerAdapter =
                new CertificateFragmentPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPagerCertList);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabLayoutCertList);
        // The tabs take their labels from the adapter's getPageTitle, in position order.
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.imageViewCertListBack).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // The starting intent must carry extras. A missing "auth" key reads as false, so the first
        // resume then skips authActivity.
        Bundle extra = getIntent().getExtras();
        auth = extra.getBoolean("auth");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because getItemPosition always returns POSITION_NONE, this call makes the pager rebuild
        // each page view, so every tab lists its directory again when the activity comes back to
        // the front.
        ViewPager vp = findViewById(R.id.viewPagerCertList);
        PagerAdapter pa = vp.getAdapter();
        pa.notifyDataSetChanged();

        // When the flag was cleared, this resume skips the call and sets the flag back to true for
        // the next one.
        if (auth) {
            AppSecurity appSecurity = new AppSecurity(this);
            appSecurity.authActivity(this);
        } else
            auth = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result code except 30469 clears the flag, whatever the request was, so returning
        // from the chooser or scanner doesn't ask the user to authenticate again.
        if(resultCode != 30469)
            auth = false;

        // 30470 is the request code the add button uses. That button starts the chooser on the
        // activity rather than on the fragment, so the result arrives here and must be passed on
        // to a fragment.
        if (requestCode == 30470
                && data != null) {
            // setPrimaryItem sets currentFragment to the page being shown, which is the tab where
            // the add button was pressed. The Uri returned by the chooser is turned into a path
            // string for onSelectFile.
            Fragment fr = ((CertificateFragmentPagerAdapter) viewPager.getAdapter()).currentFragment;
            String f = Tools.getPath(this, data.getData());
            // Only certificate tabs take files. The key-container tab hides its add button and
            // never starts the chooser.
            if(fr instanceof CertificatesFragment)
                ((CertificatesFragment)fr).onSelectFile(this, f);
        }

        // Here the result code, not the request code, is checked against 30466. The scanned text
        // comes back in the "scanner" extra, and an empty or missing text does nothing.
        if (resultCode == 30466 && data != null) {
            String QRContent = data.getStringExtra("scanner");
            if(QRContent != null && !QRContent.isEmpty()) {
                // Held in a final local so the anonymous callbacks below can post work to this
                // activity and show toasts on it.
                final Activity act = this;
                // A download task is started with the scanned text. Only the file-downloaded
                // callback does anything, so errors reported through onError show the user
                // nothing.
                CertAsyncTasks task = new CertAsyncTasks(this, CertAsyncTasks.CERT_TASK_DOWNLOAD_FILE,
                        new CertAsyncTasks.EventListener() {
                            @Override
                            public void onEndTask() {
                            }

                            @Override
                            public String onGetString(int StringId) {
                                return null;
                            }

                            @Override
                            public void onError(String msg) {
                            }

                            @Override
                            public void onFileDownloaded(byte[] data, String FileName, String ContentType) {
                                // runOnUiThread puts the import on the main thread, where toasts
                                // and pager updates must run, whichever thread delivered the
                                // callback.
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The downloaded file named FileName is imported into the
                                        // personal store.
                                        Tools.ImportCert2EPKI(act, FileName, AppInfo.S2_APP_DIR_PKI_MY,
                                                new Tools.OnSuccessListener() {
                                                    @Override
                                                    public void OnOK() {
                                                        // Refreshing the pager rebuilds the personal tab so
                                                        // the new certificate shows up.
                                                        ViewPager vp = findViewById(R.id.viewPagerCertList);
                                                        PagerAdapter pa = vp.getAdapter();
                                                        pa.notifyDataSetChanged();

                                                        if (vp != null && vp.getAdapter() != null) {
                                                            vp.getAdapter().notifyDataSetChanged();
                                                        }

                                                        Toast toast = Toast.makeText(act, "Сертификат успешно импортирован", Toast.LENGTH_SHORT);
                                                        toast.show();
                                                        // The downloaded file is deleted after the import on
                                                        // both the success and failure paths, so it isn't
                                                        // left on disk.
                                                        File f = new File(FileName);
                                                        f.delete();
                                                    }

                                                    @Override
                                                    public void OnFailure(String Message) {
                                                        Toast toast = Toast.makeText(act, Message, Toast.LENGTH_LONG);
                                                        toast.show();
                                                        File f = new File(FileName);
                                                        f.delete();
                                                    }
                                                });
                                    }
                                });
                            }
                        });
                // The scanned text is passed as the task's first parameter.
                task.execute (QRContent, null);
            }
        }
    }

    /**
     * Serves five fixed pages in the same order that getPageTitle labels them. It also records
     * which page fragment is currently primary, so the activity can send the chooser result to it.
     */
    public static class CertificateFragmentPagerAdapter extends FragmentPagerAdapter {

        public CertificateFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as stale when notifyDataSetChanged is
            // called, which is what onResume and the download import use to reload the lists.
            return POSITION_NONE;
        }

        /**
         * Null until the pager first makes a page primary. After that it holds the fragment for
         * the tab currently on screen.
         */
        Fragment currentFragment;
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            currentFragment = (Fragment) object;
        }

        @Override
        public int getCount() {
            // Must match the five cases in getItem and getPageTitle. A larger count would make
            // getItem return null.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to storage subdirectory names passed as the fragment's
            // argument, and position 4 is the key-container list. Any other position gives null.
            switch (position) {
                case 0:
                    return CertificatesFragment.newInstance(AppInfo.S2_APP_DIR_PKI_MY);
                case 1:
                    return CertificatesFragment.newInstance(AppInfo.S2_APP_DIR_PKI_CERTS);
                case 2:
                    return CertificatesFragment.newInstance(AppInfo.S2_APP_DIR_PKI_ROOT);
                case 3:
                    return CertificatesFragment.newInstance(AppInfo.S2_APP_DIR_PKI_CSR);
                case 4:
                    return EPKIFragment.newInstance();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Same order as getItem: personal, other certificates, root CAs, requests, then keys.
            switch (position) {
                case 0:
                    return "Личные";
                case 1:
                    return "Сертификаты";
                case 2:
                    return "Корневые ЦС";
                case 3:
                    return "Запросы";
                case 4:
                    return "Ключи";
            }
            return null;
        }
    }

    /**
     * One instance per storage subdirectory. The directory name travels in the arguments bundle so
     * the fragment can read it again if the fragment manager recreates it.
     */
    public static class CertificatesFragment extends Fragment {

        /**
         * Set by restoreParameters from the arguments. Every directory check, listing path and
         * import destination in this class depends on it.
         */
        public String storage = "";
        /**
         * Noun used in the delete confirmation, where it is lower-cased and put before the item's
         * CN.
         */
        public String storageFileCaption = "";
        /**
         * Form of the noun placed after "Этому" in the private-key info dialog.
         */
        public String storageFileCaptionDP = "";

        ListView listView;
        private CertListAdapter adapter;
        /**
         * Holds details of the personal certificates. It is filled only on the request tab, where
         * it is used to give each request the serial number of the certificate with the same key.
         */
        ArrayList<D1ACrypto.CertInfo> CertItems;
        /**
         * The same list object is handed to CertListAdapter, so clearing and refilling it and then
         * calling notifyDataSetChanged updates the screen.
         */
        ArrayList<CertListItemData> DataItems;
        /**
         * Read only for pref_use_system_file_selector, which picks the system chooser or the
         * in-app file dialog.
         */
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());

        /**
         * Fragments must be created here. restoreParameters expects the arguments bundle with the
         * "storage" key.
         */
        public static CertificatesFragment newInstance(String storage) {
            CertificatesFragment f = new CertificatesFragment();
            Bundle args = new Bundle();
            args.putString("storage",storage);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs before onCreateView, so storage and the captions are set before the view code
            // compares or shows them.
            restoreParameters();
        }

        public void restoreParameters()
        {
            Bundle args = getArguments();
            // getArguments is null for a fragment not built by newInstance, so this line needs
            // that factory.
            storage = args.getString("storage");

            // The request and root tabs get their own captions. The personal and other-certificate
            // tabs both fall through to the generic certificate caption.
            if(storage.equals(AppInfo.S2_APP_DIR_PKI_CSR)) {
                storageFileCaption = "Запрос на сертификат";
                storageFileCaptionDP = "запросу на сертификат";
            }
            else if (storage.equals(AppInfo.S2_APP_DIR_PKI_ROOT)) {
                storageFileCaption = "Корневой сертификат";
                storageFileCaptionDP = "корневому сертификату";
            }
            else {
                storageFileCaption = "Сертификат";
                storageFileCaptionDP = "сертификату";
            }
        }

        /**
         * Fills DataItems and CertItems again from disk. Both lists must already exist, which
         * onCreateView ensures before the first call. Every import and deletion path here calls
         * this or removes the row directly, then notifies the adapter.
         */
        public void getList()
        {
            DataItems.clear();
            CertItems.clear();

            Context c = AppInfo.getContext();

            if(storage.equals(AppInfo.S2_APP_DIR_PKI_CSR)) {
                // S2_APP_PATH_MY is joined to the private directory without a separator, and file
                // names are added straight after it below, so these paths only work if the
                // constant starts and ends with a separator.
                String dirMy = c.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_MY;
                File dirMyFile = new File(dirMy);
                String[] sdir = dirMyFile.list();
                // File.list returns null when the directory doesn't exist, so this loop needs the
                // personal directory to be there.
                for(int i=0; i<sdir.length; i++) {
                    D1ACrypto.CertInfo s = new D1ACrypto.CertInfo();
                    AppInfo.getApplication().CryptoLib.NativeGetCertInfo(c.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_MY + sdir[i], s);
                    CertItems.add(s);
                }
            }

            // Tab files live in <private dir>/<S2_APP_DIR_PKI_STORAGE>/<storage>/.
            String dirStorage = AppInfo.getContext().getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()
                    + "/" + AppInfo.S2_APP_DIR_PKI_STORAGE + "/" + storage + "/";
            File dirStorageFile = new File(dirStorage);
            String[] sdir = dirStorageFile.list();
            // One CertInfo object is reused for every file. Clear resets it before each parse, and
            // its fields are passed into the row's constructor before the next file is read.
            D1ACrypto.CertInfo inf = new D1ACrypto.CertInfo();
            // On the request tab this is the number of personal certificates. On other tabs
            // CertItems was just cleared, so it is zero and no matching is done.
            int certCount = CertItems.size();
            for(int i=0; i<sdir.length; i++)
            {
                inf.Clear();
                if(storage.equals(AppInfo.S2_APP_DIR_PKI_CSR)) {
                    // Set before parsing, so a request whose parser leaves this field unset shows
                    // the "not defined" text.
                    inf.validityNotBefore = "Не определён";
                    AppInfo.getApplication().CryptoLib.NativeGetCSRInfo(dirStorageFile + "/" + sdir[i], inf);
                    // a request inherits the serial number of the personal certificate with the same key
                    for (int j=0; j<certCount; j++) {
                        // The first certificate whose subject key ID equals the request's wins.
                        // With no match, SN keeps whatever value Clear and the request parser
                        // left.
                        if (CertItems.get(j).subjectKeyId.equals(inf.subjectKeyId)) {
                            inf.SN = CertItems.get(j).SN;
                            break;
                        }
                    }
                }
                else
                    AppInfo.getApplication().CryptoLib.NativeGetCertInfo(dirStorageFile + "/" + sdir[i], inf);
                DataItems.add(new CertListItemData(dirStorageFile + "/" + sdir[i], inf.subjectCN,
                        inf.subjectGetValue("2.5.4.10"), inf.subjectGetValue("2.5.4.12"),
                        inf.SN, inf.subjectKeyId));
            }
        }

        /**
         * Reads the file again rather than using row data, so the dialog shows the full parsed
         * certificate.
         */
        public void certDetail (String certFileName) {
            D1ACrypto.CertInfo certInfo = new D1ACrypto.CertInfo();
            AppInfo.getApplication().CryptoLib.NativeGetCertInfo(certFileName, certInfo);
            AppInfo.getApplication().CryptoLib.showCertInfo(getActivity(), certInfo, "Сертификат");
        }

        /**
         * Same as certDetail, but with the request parser and request dialog used for files on the
         * request tab.
         */
        public void csrDetail (String csrFileName) {
            D1ACrypto.CertInfo stCSRInfo = new D1ACrypto.CertInfo();
            AppInfo.getApplication().CryptoLib.NativeGetCSRInfo(csrFileName, stCSRInfo);
            AppInfo.getApplication().CryptoLib.showCSRInfo(getActivity(), stCSRInfo, "Запрос на сертификат");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // With no container, no view is built, and the list fields stay as they were.
            if (container == null) {
                return null;
            }

            final Context context = getActivity();
            View rootView = inflater.inflate(R.layout.cert_list_fragment, container, false);

            listView = rootView.findViewById(R.id.listviewCertList);
            // New lists are made on every view creation, and the new adapter below is bound to
            // them. Earlier lists are dropped with the old view.
            DataItems = new ArrayList<CertListItemData>();
            CertItems = new ArrayList<D1ACrypto.CertInfo>();
            getList();

            // The adapter reports taps on a row's info, detail, delete and export controls through
            // these callbacks, with the row position and its data.
            adapter = new CertListAdapter(listView, DataItems, context, new CertListAdapter.clickListener() {
                @Override
                public void onClickInfo(int pos, CertListItemData certData) {
                    // Shows the row's subject key ID, presented as the identifier of the matching
                    // private key.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Личный ключ")
                            .setIcon(R.mipmap.info)
                            .setMessage("Этому " + storageFileCaptionDP
                                    + " соответствует личный ключ в хранилище.\n\nИдентификатор ключа субьекта: "
                                    + certData.keyId)
                            .setPositiveButton("OK", null)
                            .create().show();
                }

                @Override
                public void onClickDetail(int pos, CertListItemData certData) {
                    // Request files need the request parser. Every other tab opens the file as a
                    // certificate.
                    if(storage.equals(AppInfo.S2_APP_DIR_PKI_CSR))
                        csrDetail(certData.FileName);
                    else
                        certDetail(certData.FileName);
                }

                @Override
                public void onClickDel(int pos, CertListItemData certData) {
                    // Row fields are copied into final locals so the dialog's click handler can
                    // use them after this callback returns.
                    final String SN = certData.SN;
                    final String certFileName = certData.FileName;
                    final String keyId = certData.keyId;
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("Удаление")
                            .setIcon(R.mipmap.question_mark)
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On the personal tab, deletion removes both the key container
                                    // named <keyId>.epki in the key directory and the certificate
                                    // file. Other tabs delete only the file itself.
                                    if(storage.equals(AppInfo.S2_APP_DIR_PKI_MY)) {
                                        String fileName = context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()
                                                + AppInfo.S2_APP_PATH_EPKI + keyId + ".epki";
                                        File f = new File(fileName);
                                        f.delete();
                                        f = new File(certFileName);
                                        f.delete();
                                    }
                                    else {
                                        File f = new File(certFileName);
                                        f.delete();
                                    }
                                    // Removes the row at the position captured when the delete was
                                    // tapped, from the same list the adapter shows.
                                    DataItems.remove(pos);
                                    adapter.notifyDataSetChanged();
                                    // Asks the application to LoadStorage again after the file
                                    // changes.
                                    AppInfo.getApplication().LoadStorage();
                                }
                            })
                            .setNegativeButton("Отмена", null)
                            .setMessage("Удалить " + storageFileCaption.toLowerCase() + "\n" + certData.CN + "?")
                            .create();
                    dialog.show();
                }

                @Override
                public void onClickExport(int pos, CertListItemData certData) {

                }
            });

            listView.setAdapter(adapter);

            // Shown only on the personal tab. INVISIBLE hides it but keeps its space in the
            // layout.
            FloatingActionButton qrScanCertBtn = (FloatingActionButton) rootView.findViewById(R.id.floatingActionButtonCertLisQR);
            if(storage.equals(AppInfo.S2_APP_DIR_PKI_MY))
                qrScanCertBtn.setVisibility(View.VISIBLE);
            else
                qrScanCertBtn.setVisibility(View.INVISIBLE);
            qrScanCertBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanner is told not to authenticate. It is started from the fragment
                    // with request code 30466, and the activity reads the scanned text when the
                    // result code is 30466.
                    Intent intent = new Intent(AppInfo.getContext(), ScannerActivity.class);
                    intent.putExtra("auth", false);
                    startActivityForResult (intent, 30466);
                }
            });

            FloatingActionButton buttonCertListAdd = (FloatingActionButton) rootView.findViewById(
                    R.id.floatingActionButtonCertListAdd);
            buttonCertListAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests can't be added from a file here. The user gets a message pointing
                    // to the web service instead.
                    if(storage.equals(AppInfo.S2_APP_DIR_PKI_CSR))
                    Tools.ShowMessageEx(getContext(), "Создание запроса", "Для создания запроса воспользуйтесь " +
                                    "web-сервисом \"Личный кабинет\"",
                                    R.mipmap.info, "OK", null, "", null);
                    else {
                        // The system chooser is the default when the preference has never been
                        // set.
                        if(sharedPrefs.getBoolean("pref_use_system_file_selector", true)) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.putExtra("auth", false);
                            intent.putExtra("storage", storage);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            // Started on the activity rather than the fragment, so the result and
                            // its 30470 request code reach CertListActivity.onActivityResult,
                            // which passes the path to currentFragment.
                            getActivity().startActivityForResult(Intent.createChooser(intent, "Выберите файл"), 30470);
                        }
                        else {
                            // The in-app dialog calls onSelectFile directly with the chosen path,
                            // with no trip through the activity.
                            OpenFileDialog openFileDialog = new OpenFileDialog(context);
                            openFileDialog.setFolderIcon(context.getDrawable(R.mipmap.folder));
                            openFileDialog.setFileIcon(context.getDrawable(R.mipmap.tag));
                            openFileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
                                @Override
                                public void OnSelectedFile(String fileName) {
                                    onSelectFile(context, fileName);
                                }
                            }).show();
                        }
                    }
                }
            });

            // Key containers bundled as assets under imports/epki can be imported on the personal
            // tab unless AppInfo.IgnoreAssetsKeys is set. The button is set up only when that
            // asset folder lists at least one file.
            if(storage.equals(AppInfo.S2_APP_DIR_PKI_MY) && !AppInfo.IgnoreAssetsKeys) {
                AssetManager am = context.getAssets();
                try {
                    final String[] files = am.list("imports/" + "epki");
                    if (files.length > 0) {
                        FloatingActionButton buttonCertListAssets = (FloatingActionButton) rootView.findViewById(
                                R.id.floatingActionButtonCertListAssets);
                        buttonCertListAssets.setBackgroundResource(R.mipmap.lock);
                        buttonCertListAssets.setClickable(true);
                        buttonCertListAssets.setVisibility(View.VISIBLE);
                        buttonCertListAssets.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The user picks a bundled file name. Its asset path is passed to
                                // ImportEPKI with true, where a file-system import passes false.
                                Tools.ArraySelector(context, "Assets: выберите контейнер для импорта", files,
                                        R.mipmap.folder, new Tools.OnClickStringListener() {
                                            @Override
                                            public void OnEntered(final String selectedFile) {
                                                Tools.ImportEPKI(context, "imports/epki/" + selectedFile,
                                                        true, new Tools.OnSuccessListener() {
                                                            @Override
                                                            public void OnOK() {
                                                                Toast toast = Toast.makeText(context,
                                                                        "Assets: ключевой контейнер " + selectedFile
                                                                                + " успешно импортирован", Toast.LENGTH_SHORT);
                                                                toast.show();
                                                                // After a successful asset import the list is read
                                                                // again so the new entry appears.
                                                                getList();
                                                                adapter.notifyDataSetChanged();
                                                            }

                                                            @Override
                                                            public void OnFailure(String Message) {
                                                                Toast toast = Toast.makeText(context,
                                                                        "Assets: ошибка импорта файла " + selectedFile + ": " + Message,
                                                                        Toast.LENGTH_SHORT);
                                                                toast.show();
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void OnCanceled() {
                                            }
                                        });
                            }
                        });
                    }
                } catch (Exception e) {
                    // If listing or setting up the assets fails, the trace is printed and the
                    // assets button setup is skipped. The rest of the view is still returned.
                    e.printStackTrace();
                }
            }

            return rootView;
        }

        /**
         * On the personal tab, .cer and .crt files (any letter case) are imported with
         * ImportCert2EPKI, and any other file as a key container. Other tabs parse the file as a
         * certificate and copy it into the tab's directory.
         */
        void onSelectFile(final Context context, String fileName) {
            if(storage.equals(AppInfo.S2_APP_DIR_PKI_MY)) {
                // certificate files go into the personal store, everything else is treated as a key container
                if(fileName.toLowerCase().endsWith(".cer")
                || fileName.toLowerCase().endsWith(".crt")) {
                    // The import goes to this tab's storage. On success the list is read again and
                    // a short toast confirms it.
                    Tools.ImportCert2EPKI(context, fileName, storage,
                            new Tools.OnSuccessListener() {
                                @Override
                                public void OnOK() {
                                    getList();
                                    adapter.notifyDataSetChanged();
                                    Toast toast = Toast.makeText(context, "Сертификат успешно импортирован", Toast.LENGTH_SHORT);
                                    toast.show();
                                }

                                @Override
                                public void OnFailure(String Message) {
                                    Toast toast = Toast.makeText(context, Message, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                }
                else {
                    // The false flag marks a file-system import, where the assets path passes
                    // true.
                    Tools.ImportEPKI(context, fileName, false, new Tools.OnSuccessListener() {
                        @Override
                        public void OnOK() {
                            getList();
                            adapter.notifyDataSetChanged();
                            Toast toast = Toast.makeText(context, "Ключевой контейнер"
                                    + fileName + " успешно импортирован", Toast.LENGTH_LONG);
                            toast.show();
                        }

                        @Override
                        public void OnFailure(String Message) {
                            Toast toast = Toast.makeText(context, "Ошибка импорта файла"
                                    + fileName + ": " + Message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
            else {
                D1ACrypto.CertInfo certInfo = new D1ACrypto.CertInfo();
                try {
                    // Any nonzero return from the native parser counts as a format error and ends
                    // up in the toast below.
                    if (AppInfo.getApplication().CryptoLib.NativeGetCertInfo(fileName, certInfo) != 0)
                        throw new Exception("ошибка формата сертификата");

                    if (storage.equals(AppInfo.S2_APP_DIR_PKI_ROOT)) {
                        // The root tab accepts only certificates the parser marks as self-signed.
                        // Other tabs accept any certificate it can parse.
                        if (!certInfo.selfSigned)
                            throw new Exception("в это раздел разрешается импортировать только самоподписанные сертификаты");
                    }

                    // The copy is named <SN>.cer in the tab's directory, so two certificates with
                    // the same serial number map to the same file name.
                    File destFile = new File(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() +
                            "/" + AppInfo.S2_APP_DIR_PKI_STORAGE + "/" + storage + "/" + certInfo.SN + ".cer");
                    Tools.copy(new File(fileName), destFile);

                    getList();
                    adapter.notifyDataSetChanged();
                    // After a change to the root or other-certificate directory, the application
                    // is asked to LoadStorage again.
                    if (storage.equals(AppInfo.S2_APP_DIR_PKI_ROOT) || storage.equals(AppInfo.S2_APP_DIR_PKI_CERTS)) {
                        AppInfo.getApplication().LoadStorage();
                    }
                } catch (Exception e) {
                    // Any exception from parsing, the root check or the copy is shown with its
                    // message, and nothing else changes.
                    Toast toast = Toast.makeText(context,
                            "Импорт не выполнен. Исключение: " + e.getMessage(),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Lists the key containers in the key directory. Each one is matched by file name to a
     * personal certificate's subject key ID, so it can show that certificate's CN or a warning
     * when there is none.
     */
    public static class EPKIFragment extends Fragment {

        ListView listView;
        private EPKIListAdapter adapter;
        ArrayList<D1ACrypto.CertInfo> CertItems;
        ArrayList<EPKIListItemData> DataItems;

        public static EPKIFragment newInstance() {
            return new EPKIFragment();
        }

        /**
         * Works like the certificate list: the personal certificates are read into CertItems, then
         * each container file becomes a row. Both lists must already exist.
         */
        public void getList() {
            DataItems.clear();
            CertItems.clear();

            Context c = AppInfo.getContext();

            String dirMy = c.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_MY;
            File dirMyFile = new File(dirMy);
            String[] sdir = dirMyFile.list();
            // Needs the personal directory to exist, since File.list gives null otherwise.
            for (int i = 0; i < sdir.length; i++) {
                D1ACrypto.CertInfo s = new D1ACrypto.CertInfo();
                AppInfo.getApplication().CryptoLib.NativeGetCertInfo(c.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_MY + sdir[i], s);
                CertItems.add(s);
            }

            String dirStorage = c.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_EPKI;
            File dirStorageFile = new File(dirStorage);
            String[] sdirEPKI = dirStorageFile.list();
            int certCount = CertItems.size();
            for (int i = 0; i < sdirEPKI.length; i++) {
                // a container named "<subjectKeyId>.epki" belongs to the personal certificate with that key
                int j = 0;
                for (; j < certCount; j++) {
                    // For example, a file "A1B2.epki" and a certificate whose subjectKeyId is
                    // "A1B2" match: the ID is found at index 0 and the rest is ".epki". The row
                    // then gets keyId "A1B2" plus that certificate's CN and SN.
                    if (sdirEPKI[i].indexOf(CertItems.get(j).subjectKeyId) == 0 &&
                            sdirEPKI[i].substring(CertItems.get(j).subjectKeyId.length()).equals(".epki")) {
                        DataItems.add(new EPKIListItemData(dirStorageFile.getAbsolutePath() + "/" + sdirEPKI[i],
                                sdirEPKI[i].substring(0, sdirEPKI[i].indexOf(".")),
                                CertItems.get(j).subjectCN, CertItems.get(j).SN));
                        break;
                    }
                }
                // The inner loop ran to the end without a match. A file with a dot after its first
                // character, such as "F00.epki", still gets a row with keyId "F00" and empty CN
                // and SN. A name with no dot, or one starting with a dot, gets no row.
                if(j == certCount) {
                    int index = sdirEPKI[i].indexOf(".");
                    if(index > 0) {
                        DataItems.add(new EPKIListItemData(dirStorageFile.getAbsolutePath() + "/" + sdirEPKI[i],
                                sdirEPKI[i].substring(0, index), "", ""));
                    }
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final Activity act = getActivity();
            View rootView = inflater.inflate(R.layout.cert_list_fragment, container, false);

            listView = rootView.findViewById(R.id.listviewCertList);
            DataItems = new ArrayList<EPKIListItemData>();
            CertItems = new ArrayList<D1ACrypto.CertInfo>();

            getList();

            adapter = new EPKIListAdapter(listView, DataItems, act);
            listView.setAdapter(adapter);

            FloatingActionButton buttonEPKIAdd = (FloatingActionButton) rootView.findViewById(R.id.floatingActionButtonCertListAdd);
            // The key tab uses the certificate list layout but offers no add action, so its add
            // button is hidden.
            buttonEPKIAdd.setVisibility(View.INVISIBLE);

            return rootView;
        }

        public void viewDetail(String fileName) {

        }

        /**
         * One container row. FileName is the full path and keyId is the file name up to its first
         * dot. CN and SN are empty when no personal certificate matched.
         */
        public static class EPKIListItemData {

            public EPKIListItemData(String fnamePath, String keyId, String CN, String SN) {
                this.CN = CN;
                this.SN = SN;
                this.keyId = keyId;
                FileName = fnamePath;
            }

            public String keyId;
            public String CN;
            public String SN;
            public String FileName;
        }

        /**
         * Builds container rows with long-press export, password change and delete actions. The
         * delete action removes entries from the list it was given.
         */
        public static class EPKIListAdapter extends ArrayAdapter<EPKIListItemData> {
            Context context;

            public EPKIListAdapter(ListView listView, ArrayList<EPKIListItemData> data, final Context context) {
                super(context, R.layout.cert_list_item, data);
                this.context = context;
                this.dataSet = data;
            }
            /**
             * The same list passed to the superclass, which is the fragment's DataItems. Removing
             * from it and then calling notifyDataSetChanged removes the row from the screen.
             */
            private ArrayList<EPKIListItemData> dataSet;

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final EPKIListItemData data = getItem(position);
                View v = convertView;

                if (v == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    v = inflater.inflate(R.layout.epki_list_item, parent, false);
                }

                final View view = v;
                // The tag is updated on every bind, so a recycled view always holds the position
                // it currently shows. The export confirmation reads it at confirm time.
                v.setTag(Integer.valueOf(position));

                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                v.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press first shows a warning. The container is copied out only if
                        // the user presses the export button.
                        Tools.ShowMessageEx(context, "Экспорт ключа",
                                "Внимание! Экспорт ключевой информации крайне не рекомендуется " +
                                        "и является потенциально опасным! Нажимая кнопку \"Экспортировать\" " +
                                        "Вы соглашаетесь с риском компрометации личного ключа.",
                                R.mipmap.exclamination_mark,
                                "Экспортировать",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row is looked up again from the view's tag when the
                                        // user confirms, so the exported item is the one the view
                                        // shows at that moment.
                                        int listItemPos = (Integer) view.getTag();
                                        final EPKIListItemData data = getItem(listItemPos);
                                        try {
                                            File fDir = AppInfo.getContext().getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE);
                                            // The source is <keyId>.epki in the private key
                                            // directory. It is copied under the same name into the
                                            // public Downloads directory, which mkdir creates if
                                            // it is missing.
                                            File f = new File(fDir.getAbsolutePath() + AppInfo.S2_APP_PATH_EPKI,
                                                    data.keyId + ".epki");
                                            File fPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                            if (!fPublic.exists())
                                                fPublic.mkdir();
                                            File fOut = new File(fPublic.getAbsolutePath(), data.keyId + ".epki");
                                            Tools.copy(f, fOut);
                                            Tools.ShowMessage(context, "Экспорт ключа",
                                                    "Ключевой контейнер экспортирован в файл:\n" +
                                                            fOut.getCanonicalPath(), null);
                                        } catch (Exception e) {
                                            Toast.makeText(context, "Ошибка экспорта: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, "Отмена", null);

                        // Returning false reports the long press as not handled.
                        return false;
                    }
                });

                TextView textViewKeyId = (TextView) v.findViewById(R.id.textViewEPKIKeyId);
                textViewKeyId.setText(data.keyId);

                ImageView imageViewCertStatus = (ImageView) v.findViewById(R.id.imageViewCertStatus);
                // An empty SN means getList found no personal certificate for this container, so
                // the row shows a warning icon and "certificate not loaded".
                if(data.SN == null || data.SN.isEmpty()) {
                    imageViewCertStatus.setImageResource(R.mipmap.warning);
                    TextView textViewCert = (TextView) v.findViewById(R.id.textViewUserInfoGroup);
                    textViewCert.setText("Сертификат не загружен");
                }
                else {
                    imageViewCertStatus.setImageResource(R.mipmap.tag);
                    TextView textViewCert = (TextView) v.findViewById(R.id.textViewUserInfoGroup);
                    textViewCert.setText(data.CN);
                }

                ImageView imageViewPasswordChange = (ImageView) v.findViewById(R.id.imageViewChangePass);
                imageViewPasswordChange.setImageResource(R.mipmap.tools);
                imageViewPasswordChange.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog returns the old and new passwords, and the native call
                        // re-protects the container file. Any nonzero result is reported as a
                        // wrong old password.
                        Tools.ThreePassDialog(context, "Изменение пароля контейнера",
                                "Сохранить", "Отмена", new Tools.OnClickStringListener2() {
                                    @Override
                                    public void OnEntered(String oldPass, String newPass) {
                                        int res = AppInfo.getApplication().CryptoLib.CryptoSetFilePrivKeyInfo(data.FileName, null,
                                                0, oldPass, newPass);
                                        if(res != 0)
                                            Tools.ShowMessage(context, "Изменение пароля контейнера",
                                                    "Неверный старый пароль! ", null);
                                        else
                                            Tools.ShowMessage(context, "Изменение пароля контейнера",
                                                    "Пароль успешно изменён", null );
                                    }

                                    @Override
                                    public void OnCanceled() {
                                    }
                                });
                    }
                });

                ImageView imageViewDelete = (ImageView) v.findViewById(R.id.imageViewDelete);
                imageViewDelete.setImageResource(R.mipmap.delete);
                imageViewDelete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String SN = data.SN;
                        final String fileName = data.FileName;
                        final String keyId = data.keyId;

                        // If the personal directory holds <SN>.cer for this row, deletion is
                        // refused here and the user is sent to the personal-certificate tab, which
                        // deletes the certificate and container together.
                        final File f = new File(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()
                                + AppInfo.S2_APP_PATH_MY + SN + ".cer");
                        if(f.isFile()) {
                            Tools.ShowMessage(context, "Удаление ключа",
                                    "Выбранный ключевой контейнер содержит сертификат. Для его удаления " +
                                            "воспользуйтесь функцией удаления в списке личных сертификатов.",
                                    null);
                            return;
                        }

                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle("Удаление")
                                .setIcon(R.mipmap.question_mark)
                                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The file to delete is rebuilt from keyId as <keyId>.epki
                                        // in the key directory.
                                        File fToDel = new File(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()
                                                + AppInfo.S2_APP_PATH_EPKI + keyId + ".epki");
                                        fToDel.delete();
                                        // Removes the row at the position bound in this getView
                                        // call from the shared list, then refreshes the view.
                                        dataSet.remove(position);
                                        notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton("Отмена", null)
                                .setMessage("Выбранный ключевой контейнер не содержит сертификата. Удалить ключевой контейнер\n"
                                        + data.keyId + "?")
                                .create();
                        dialog.show();
                    }
                });

                return v;
            }
        }
    }
}
