/*
 * Robolectric tests of D1ACrypto's static helpers against certificates issued by StandInCA:
 * parsing into CertInfo, key-id based file names, validity codes, decoding DN values and building
 * the RTF key card. storeUserCert writes an issued certificate into the personal store under its
 * upper-case hex serial, so helpers that take a serial find it through the same path that myFile
 * builds.
 */
package by.valvirix.d1bdg.s2mobile;

import static by.valvirix.d1bdg.s2mobile.TestPki.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCA;

@RunWith(RobolectricTestRunner.class)
public class CryptoRulesTest {
    /**
     * Subject with CN, O and C; O is later read by its OID 2.5.4.10.
     */
    static final String SUBJECT = "CN=Иванов Иван,O=ООО Тест,C=BY";

    Context context = RuntimeEnvironment.getApplication();

    //сертификат пользователя в личном хранилище MY/<SN>.cer
    String storeUserCert(StandInCA ca, long from, long to) throws Exception {
        // from and to are millisecond offsets from now, e.g. (-DAY, DAY) gives a certificate valid
        // from yesterday to tomorrow.
        KeyPair kp = StandInCA.newKeyPair(null);
        long now = System.currentTimeMillis();
        X509Certificate c = ca.issueUser(kp.getPublic(), SUBJECT, new Date(now + from), new Date(now + to));
        // Upper-case hex serial, the same form as CertInfo.SN, used as the file name.
        String sn = c.getSerialNumber().toString(16).toUpperCase();
        TestPki.write(new File(myFile(sn)), c.getEncoded());
        return sn;
    }

    String myFile(String sn) {
        // S2_APP_PATH_MY is appended to the getDir path with no separator added here.
        return context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath() + AppInfo.S2_APP_PATH_MY + sn + ".cer";
    }

    @Test
    public void certificateFillsCertInfo() throws Exception {
        StandInCA ca = new StandInCA("Тестовый УЦ");
        // now is cut to whole seconds because validity strings have second resolution; the
        // formatter below uses UTC to match them exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        KeyPair kp = StandInCA.newKeyPair(null);
        X509Certificate c = ca.issueUser(kp.getPublic(), SUBJECT, new Date(now - DAY), new Date(now + 30 * DAY));
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        assertEquals(0, D1ACrypto.NativeGetCertInfoBin(c.getEncoded(), ci));

        assertEquals(c.getSerialNumber().toString(16).toUpperCase(), ci.SN);
        assertEquals("Иванов Иван", ci.subjectCN);
        assertEquals("ООО Тест", ci.subjectGetValue("2.5.4.10"));
        assertEquals("Тестовый УЦ", ci.issuer.get(0).value);
        assertEquals("Цифровая подпись, Неотказуемость", ci.getKeyUsageText());
        // Extended key usages are expected in this order: client authentication, then e-mail
        // protection.
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4"), ci.extKeyUsage);
        assertEquals("Проверка подлинности клиента, Подписывание электронной почты", ci.getExtKeyUsageText(false));
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(f.format(new Date(now - DAY)), ci.validityNotBefore);
        assertEquals(f.format(new Date(now + 30 * DAY)), ci.validityNotAfter);
        assertFalse(ci.selfSigned);

        D1ACrypto.CertInfo root = new D1ACrypto.CertInfo();
        assertEquals(0, D1ACrypto.NativeGetCertInfoBin(ca.cert.getEncoded(), root));
        assertTrue(root.selfSigned);
        // The user certificate's issuer key id equals the root's subject key id, which links the
        // chain.
        assertEquals(root.subjectKeyId, ci.issuerKeyId);
        assertEquals("Подписание сертификата, Подписание списка отзыва", root.getKeyUsageText());
        assertEquals("Все политики применения", root.getExtKeyUsageText(true));
    }

    @Test
    public void keyIdIsSha1OfKeyBits() throws Exception {
        String sn = storeUserCert(new StandInCA("УЦ"), -DAY, DAY);
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        assertEquals(0, D1ACrypto.NativeGetCertInfo(myFile(sn), ci));
        // 40 hex chars is 20 bytes. The same id must come from the raw key digest and from the
        // stored certificate looked up by serial.
        assertEquals(40, ci.subjectKeyId.length());
        assertEquals(ci.subjectKeyId, D1ACrypto.getPubKeyDigest(ci.PubKey));
        assertEquals(ci.subjectKeyId, D1ACrypto.getCertKeyId(context, sn));

        X509Certificate c = StandInCA.parseCert(java.nio.file.Files.readAllBytes(new File(myFile(sn)).toPath()));
        // The ".epki" name must be the same whether it is built from Java's encoded public key
        // (last flag true) or from ci.PubKey (false).
        assertEquals(ci.subjectKeyId + ".epki", D1ACrypto.getEPKIFileName(context, c.getPublicKey().getEncoded(), false, true));
        assertEquals(ci.subjectKeyId + ".epki", D1ACrypto.getEPKIFileName(context, ci.PubKey, false, false));
        assertEquals(ci.subjectKeyId + ".req", D1ACrypto.getCSRFileName(context, ci.PubKey, false));
        // An unknown serial gives an empty key id, not an exception.
        assertEquals("", D1ACrypto.getCertKeyId(context, "NOSUCH"));
    }

    @Test
    public void certValidityStates() throws Exception {
        StandInCA ca = new StandInCA("УЦ");
        // Codes by case: 0 valid now, 1 not yet valid, 2 expired, 3 no certificate file for that
        // serial.
        assertEquals(0, D1ACrypto.checkCertValidity(context, storeUserCert(ca, -DAY, DAY)));
        assertEquals(1, D1ACrypto.checkCertValidity(context, storeUserCert(ca, DAY, 2 * DAY)));
        assertEquals(2, D1ACrypto.checkCertValidity(context, storeUserCert(ca, -2 * DAY, -DAY)));
        assertEquals(3, D1ACrypto.checkCertValidity(context, "NOSUCH"));
    }

    @Test
    public void canonicalHexValues() throws Exception {
        // Hex values are read as #<tag><length><bytes>, e.g. tag 0c, length 03 and three bytes
        // give "ABC"; with tag 1e, length 04 holds two chars.
        assertEquals("ABC", D1ACrypto.canonicalHexToString("cn=#0c03414243,o=x", "cn"));
        assertEquals("АБ", D1ACrypto.canonicalHexToString("o=x,cn=#1e0404100411", "cn"));
        char[] a = new char[256];
        Arrays.fill(a, '4');
        // 256 '4's become 128 "41" pairs, i.e. 128 bytes. Prefix 0c 81 80 uses the long length
        // form, 0x80 = 128, so the result is 128 'A's.
        String longHex = new String(a).replace("44", "41");
        assertEquals(new String(new char[128]).replace('\0', 'A'), D1ACrypto.canonicalHexToString("cn=#0c8180" + longHex, "cn"));
        //длина не совпадает с содержимым - значение как есть
        assertEquals("#0c05414243", D1ACrypto.canonicalHexToString("cn=#0c05414243", "cn"));
        // A missing attribute gives an empty string.
        assertEquals("", D1ACrypto.canonicalHexToString("o=x", "cn"));
        // The attribute name matches case-insensitively; a plain value is returned as is.
        assertEquals("abc", D1ACrypto.canonicalHexToString("CN=abc,O=x", "cn"));
        // An escaped comma stays in the value, escape included, and does not end it.
        assertEquals("a\\,b", D1ACrypto.canonicalHexToString("cn=a\\,b,o=x", "cn"));
        //IA5String (e-mail) в форме CANONICAL выводится как #hex
        String canonical = new javax.security.auth.x500.X500Principal("EMAILADDRESS=user@example.by, CN=abc").getName("CANONICAL");
        // The attribute can also be looked up by OID, here the e-mail one.
        assertEquals("user@example.by", D1ACrypto.canonicalHexToString(canonical, "1.2.840.113549.1.9.1"));
    }

    @Test
    public void rtfAnchors() {
        assertEquals(Arrays.asList("2.5.4.3", "PUBKEY", "PUBKEY"),
                D1ACrypto.getAnchorsFromRTF("@2.5.4.3@ x @a@ @@ @PUBKEY@"));
        // A final '@' with no closing '@' still yields the text after it.
        assertEquals(Arrays.asList("ab", "cd"), D1ACrypto.getAnchorsFromRTF("x @ab@ y @cd"));
    }

    @Test
    public void rtfCardParagraphs() throws Exception {
        StandInCA ca = new StandInCA("УЦ");
        D1ACrypto.CertInfo ci = new D1ACrypto.CertInfo();
        assertEquals(0, D1ACrypto.NativeGetCertInfo(myFile(storeUserCert(ca, -DAY, DAY)), ci));
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        assertTrue(D1ACrypto.CreatePKCard(context, ci, card, false));
        String out = card.toString("ISO-8859-1");

        InputStream is = context.getAssets().open("pkcard/1_2_112_1_1806_1_1_3_3.rtf");
        String template = new String(is.readAllBytes(), "ISO-8859-1");
        is.close();
        // The regex "\\\\par" matches a literal \par in the RTF.
        String[] pars = template.split("\\\\par");
        for (String p : pars) {
            if (p.contains("@2.5.4.3@"))
                assertTrue(out.contains(p.replace("@2.5.4.3@", D1ACrypto.byteArrayToRtfHex("Иванов Иван".getBytes("cp1251")))));
            else if (p.contains("@2.5.4.4@"))
                //у субъекта нет фамилии: абзац выпадает целиком
                assertFalse(out.contains(p.replace("@2.5.4.4@", "")));
            else if (p.contains("@2.5.29.14@"))
                assertTrue(out.contains(p.replace("@2.5.29.14@", ci.subjectKeyId)));
            else if (p.contains("@PUBKEY@"))
                assertTrue(out.contains(p.replace("@PUBKEY@", D1ACrypto.byteArrayToHexString(ci.PubKey).toUpperCase())));
            else if (!p.contains("@"))
                assertTrue(out.contains(p));
        }
        // The output must start with the template text before its first \par.
        assertTrue(out.startsWith(pars[0]));
        // No '@' may remain, so every anchor was either replaced or dropped with its paragraph.
        assertFalse(out.contains("@"));
    }
}
