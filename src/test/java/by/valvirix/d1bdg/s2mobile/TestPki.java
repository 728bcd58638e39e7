package by.valvirix.d1bdg.s2mobile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import standin.StandInCA;

/** Test fixture: users of the stand-in CA, with their certificates and key containers. */
class TestPki {
    static final String PASSWORD = "Пароль-1";
    /**
     * 86,400,000 ms.
     */
    static final long DAY = 24L * 3600 * 1000;

    static class User {
        KeyPair keys;
        X509Certificate cert;
        String sn, keyId;
        File cer, epki;
    }

    static String appDir() {
        return AppInfo.getContext().getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath();
    }

    static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
    }

    /** A user of the shared CA: <name>.cer and <name>.epki (PASSWORD) written into dir. */
    static User newUser(String cn, File dir) throws Exception {
        StandInCA ca = StandInCA.shared();
        User u = new User();
        u.keys = StandInCA.newKeyPair(null);
        long now = System.currentTimeMillis();
        // Valid from one day before now to 365 days after, so the certificate is already valid
        // when the app checks it.
        u.cert = ca.issueUser(u.keys.getPublic(), "CN=" + cn + ",O=ООО Тест,C=BY", new Date(now - DAY), new Date(now + 365 * DAY));
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        // SN and keyId are read by the app's own parser, so the file names match what the app
        // computes.
        D1ACrypto.NativeGetCertInfoBin(u.cert.getEncoded(), ci);
        u.sn = ci.SN;
        u.keyId = ci.subjectKeyId;
        u.cer = new File(dir, u.keyId + ".cer");
        u.epki = new File(dir, u.keyId + ".epki");
        write(u.cer, u.cert.getEncoded());
        ca.writeEpki(u.epki, u.keys.getPrivate(), u.cert, PASSWORD);
        return u;
    }

    /** The shared CA in the app's root store. */
    static void installCa() throws Exception {
        X509Certificate ca = StandInCA.shared().cert;
        // The root certificate is named by its serial number in uppercase hex.
        write(new File(appDir() + "/" + AppInfo.S2_APP_DIR_PKI_STORAGE + "/" + AppInfo.S2_APP_DIR_PKI_ROOT,
                ca.getSerialNumber().toString(16).toUpperCase() + ".cer"), ca.getEncoded());
        // Reloads the store so that the new root is seen.
        AppInfo.getApplication().LoadStorage();
    }

    /** A user already in the app's store, as an import leaves it: MY/<SN>.cer, EPKI/<keyId>.epki, and the CA. */
    static User installUser(String cn) throws Exception {
        // The .epki stays in EPKI under keyId, and the .cer moves to MY named by SN.
        User u = newUser(cn, new File(appDir() + AppInfo.S2_APP_PATH_EPKI));
        File my = new File(appDir() + AppInfo.S2_APP_PATH_MY, u.sn + ".cer");
        u.cer.renameTo(my);
        u.cer = my;
        installCa();
        return u;
    }
}
