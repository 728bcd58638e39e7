/*
 * Stand-in for the key container format (.epki) of the native library d1crypt-jni, which cannot be rebuilt
 * here (its national STB algorithms are replaced by standard EC P-256 / SHA-256 / X.509 / PKCS#10 / CMS /
 * TLS 1.2-1.3 from the JDK and Bouncy Castle).
 *
 * An .epki file is a PKCS#12 file (Bouncy Castle's "PKCS12" key store: any Unicode password) protected by the
 * user's password, with one
 * key entry:
 *  - alias "user": the private key with its certificate chain, the user's certificate first, then its CA
 *    certificates (StandInCA.writeEpki, or a container imported with its certificate);
 *  - alias "key": a container written by CryptoSavePrivKey before any certificate exists. PKCS#12 wants a
 *    certificate beside a key, so the chain is one self-signed placeholder certificate that only carries the
 *    public key. The real certificate, imported later on its own into the personal store (MY/<SN>.cer), is
 *    found there by its public key when the container is used (TLS connection, signing session).
 * A wrong password fails to open the file.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class Epki {
    public static final String ALIAS_USER = "user";
    public static final String ALIAS_KEY = "key";

    public PrivateKey key;
    //chain[0] is the user's certificate when hasCert, the placeholder otherwise
    public X509Certificate[] chain;
    public boolean hasCert;

    public static Epki read(byte[] data, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", StandInCA.BC);
        ks.load(new ByteArrayInputStream(data), password.toCharArray());
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!ks.isKeyEntry(alias)) continue;
            Epki e = new Epki();
            e.key = (PrivateKey) ks.getKey(alias, password.toCharArray());
            Certificate[] c = ks.getCertificateChain(alias);
            e.chain = new X509Certificate[c.length];
            for (int i = 0; i < c.length; i++) e.chain[i] = (X509Certificate) c[i];
            e.hasCert = alias.equals(ALIAS_USER);
            return e;
        }
        throw new Exception("no key in the container");
    }

    public static void write(File file, PrivateKey key, X509Certificate[] chain, boolean hasCert, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", StandInCA.BC);
        ks.load(null, null);
        ks.setKeyEntry(hasCert ? ALIAS_USER : ALIAS_KEY, key, password.toCharArray(), chain);
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            ks.store(os, password.toCharArray());
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new Exception("cannot write " + file);
        }
    }
}
