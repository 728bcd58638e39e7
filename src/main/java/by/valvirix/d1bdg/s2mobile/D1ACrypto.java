/*
 * Java side of a native cryptography and TLS library loaded through JNI, plus helpers that present
 * certificate data to the user. Most native methods take or return integer handles for sessions,
 * requests and connections and report status as an int, with results coming back through the
 * D1ByteArray, CertInfo, D1TLSCertificates and TLSResponse holder objects. CertInfo gathers
 * subject, issuer, extension and usage data. showCertInfo and showCSRInfo turn it into a dialog,
 * and CreatePKCard turns it into a PDF or RTF public key card. Key identifiers are uppercase SHA-1
 * hex digests that also name the .req and .epki files under the app's private directory. Native
 * error codes are turned into text through a table keyed by kind and code.
 */
package by.valvirix.d1bdg.s2mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class D1ACrypto {

	static {
        // Runs when the class is first initialised. Every native method below binds to this
        // library, so if it cannot be loaded, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("d1crypt-jni");
    }

    D1ACrypto() {
    }

    //Трассировка для отладки
    public native void TLSInit(String logPath, String logLevel);
    /**
     * Starts tracing with an empty log path and an empty level.
     */
    public void Init() {
        TLSInit("", "");
    }
    //Завершение работы с библиотекой
    public native void TLSUnloadLib();
    //Инициализация библиотеки D1Crypto
	public native int CryptoInit(String tempFolderPath, String logLevel);
    //Информация о версии библиотеки D1Crypto
    public native String CryptoLibVersion();
    //То же для D1CryptoTLS
    public native String TLSLibVersion();

	//Создание контекста криптографических операций
    public native int CryptoCreateSession();
    //Закрытие контекста
	public native int CryptoCloseSession(int session);
	//Загрузить CMS
	public native int CryptoLoadCMS(int session, byte[] cms);
    //Получить CMS
	public native int CryptoGetCMS(int session, D1ByteArray cms);
    //Вернуть данные из CMS
    public native int CryptoGetCMSData(int session, D1ByteArray cms);
    //Задать данные для CMS
    public native int CryptoSetCMSData(int cms, byte[] data);
	//Проверка подписи
	public native int CryptoVerify(int cms, int certStore, int flags);
	//Получить карточку открытого ключа запроса
	public native int CryptoReqGetPubKeyCard(int req, D1ByteArray pkcard, int mode);
	//Вспомогательная функция: значение атрибута из строки DN, с разбором формы #hex
	public static String canonicalHexToString(String s, String oid) {
        // Returns the value of attribute oid from the DN string s. It returns "" when the
        // attribute is absent. Otherwise it returns the text up to the first comma that is not
        // escaped. When that text is a '#' hex DER value whose length field matches, it returns
        // the decoded string instead. Example: s = "cn=#0C03414243,o=x" and oid "CN" finds "cn=",
        // cuts "#0C03414243", reads tag 0C and length 3, finds six hex digits left, and returns
        // "ABC".
        String ret = s;
        int pos = s.indexOf(oid.toLowerCase() + "=");
        // Only the all-lowercase and all-uppercase forms of oid are searched for, so a mixed-case
        // attribute name in s is not found.
        if (pos < 0) pos = s.indexOf(oid.toUpperCase() + "=");
        if (pos >= 0) {
            ret = s.substring(pos + oid.length() + 1);
            pos = -1;
            // Repeats while the comma found is preceded by a backslash, so "a\,b,c" stops at the
            // second comma and yields "a\,b". The escape backslash stays in the result.
            do {
                pos = ret.indexOf(",", pos+1);
            } while ((pos >0) && ret.charAt(pos-1)=='\\');
            if (pos >= 0) ret = ret.substring(0, pos);
            // Needs at least '#' plus a tag byte and a length byte (five characters). The total
            // length must be odd so the hex digits after '#' pair up.
            if ((ret.length()>=5) && ret.substring(0,1).equals("#") && ((ret.length() & 1)==1)) {
                try {
                    // Byte.parseByte only accepts values up to 7F, so a higher tag throws and the
                    // catch returns the undecoded text.
                    byte btag = Byte.parseByte(ret.substring(1, 3), 16);
                    int declaredLen = Integer.parseInt(ret.substring(3, 5), 16);
                    int valPos = 5;
                    // Long-form length: the low 7 bits give the number of length bytes that
                    // follow. For example, "#0C8180…" has length byte 0x81, so lenLen is 1, the
                    // next byte "80" makes declaredLen 128, and valPos moves to 7.
                    if (declaredLen >= 128) {
                        int n = 0, lenLen = declaredLen & 0x7F;
                        // If there are too few hex digits to hold the length bytes, the raw '#'
                        // text is returned.
                        if ((lenLen << 1) + 5 <= ret.length()) {
                            declaredLen = 0;
                            for (n = 0; n < lenLen; n++)
                                declaredLen = (declaredLen << 8) + Integer.parseInt(ret.substring(valPos, valPos += 2), 16);
                        } else
                            return ret;
                    }
                    // Counts the whole bytes after the header. Decoding happens only when this
                    // equals the declared length; on a mismatch the raw '#' text falls through to
                    // the final return.
                    int len = (ret.length() - valPos) >> 1;
                    if (len == declaredLen) {
                        byte[] hex = new byte[len];
                        for (int i = 0, j = valPos; i < len; i++, j += 2) {
                            hex[i] = (byte) Integer.parseInt(ret.substring(j, j + 2), 16);
                        }
                        // Tag 0x1E is decoded as UTF-16BE. Every other tag uses the platform
                        // default charset.
                        if (btag == 0x1E) return new String(hex, "UTF-16BE");
                        else return new String(hex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return ret;
                }
            }
        } else {
            // The attribute is absent from s, so the result is empty rather than the whole DN.
            ret = "";
        }
        return ret;
    }
    //Задание значения оид с библиотечной проверкой
    public native int CryptoReqAddRDN(int req, String oid, byte[] value, int valueEncoding, int flags);
	//Задание расширения
	public native int CryptoReqAddExtension(int req, String oid, byte[] extValue, int valueEncoding, int flags);
	//Задание срока действия
	public native int CryptoReqSetPeriod(int req, String notBefore, String notAfter, String crlDP, int flags);
	//Создание запроса на сертификат
	public native int CryptoReqBuild(int req, String keyLabel, int hashAlg, byte[] extKey, byte[] extKeyPass);
	//Получение тела запроса на сертификат
	public native int CryptoReqGetBody(int req, D1ByteArray reqBody, int flags);
	//Сохранение запроса на сертификат
	public native int CryptoReqSaveBody(int req, String fileName, int flags);
	//Открыть запрос из файла
	public native int CryptoReqCreateFromFile(int req, String fileName, int flags);
	//Открыть запрос из буфера
	public native int CryptoReqCreateFromBuffer(int req, byte[] reqBody, int flags);
	//Удаление запроса на сертификат
	public native int CryptoReqRelease(int req);
    //Сохранение закрытого ключа в файл
    public native int CryptoSavePrivKey(int keyHandle, String fileName, byte[] keyLabel, String protectPassw, int flags);
    //Задание информации для закрытого ключа
    public native int CryptoSetFilePrivKeyInfo(String fileName, byte[] keyLabel, int codeMode, String protectPassw, String key);
    //Загрузить приватный ключ
    public native int CryptoSetPrivKey(int session, byte[] keyLabel, String password);
    //Подписать контекст
    public native int CryptoSign(int session, String effectiveTime, int flags);
	//Вернуть параметр из контекста
	public native int CryptoGetValue(int session, int mode, D1ByteArray value);
	//Вернуть случайные байты
	public native byte[] CryptoGetRand(byte[] seedBuffer, int bytesCount);
	//Проверка сертификата
	static native int NativeCheckCertificate(byte[] cert, CertGetter cg);
    //Проверка срока действия сертификата
    static native int NativeCheckCertBinValidityDate(byte[] cert);
    //Проверка на то, что сертификат подписан
    static native int NativeCheckCertificateSign(byte[] cert, CertGetter cg);
    public static class D1TLSCertificates {
        public byte[] UserCert;
        public byte[][] Certs;
    }
	//Импорт приватного ключа и сертификата субъекта из файла формата ePKI
    public native int TLSImportEPKI(String fileName, String password, D1TLSCertificates d1Certs);
	//Работа с подключением
	//Добавление только мастер-подключения
	public native int TLSAddMasterConnection(String keyLabel, String keyPassword, byte[] userCert);
    //Добавление только  подключения
    public native int TLSAddConnection(String keyLabel, String keyPassword, byte[] userCert);
    //Убрать подключение
    public native int TLSRemoveConnection(int connection);
    //Освободить подключение
    public native int TLSReleaseConnection(int connection);
    //Есть ли мастер-подключение
    public native boolean TLSIsMasterConnection();
    //Прервать операцию
    public native int TLSAbort(int connection);
	//HTTPS-вызов
	public native int TLSConnect(String host, int port, String path, String method, String headers, byte[] body, TLSResponse resp, int connection, boolean noCheckServerCert);

	/**
	 * GetMessageInfoDecoded treats a return of 0 as success and then reads out.Data and out.Tag.
	 */
	public native int CryptoGetMessageInfo(int session, int itemType, int itemNumber, String ni, D1ByteArray out);

	/**
	 * Fetches one message item through CryptoGetMessageInfo and renders it by outEnc: 1 gives
	 * single-line base64, 2 gives lowercase hex, and any other value gives text. It returns ""
	 * when the native call is nonzero or decoding throws.
	 */
	public String GetMessageInfoDecoded(int session, int reserved, int itemType, int itemNumber, String ni, int outEnc) {
        D1ByteArray bOut = new D1ByteArray();
        if (CryptoGetMessageInfo(session, itemType, itemNumber, ni, bOut)==0) {
            //base64 без переносов строк
            if (outEnc==1) return Base64.encodeToString(bOut.Data, Base64.NO_WRAP);
            if (outEnc==2) return byteArrayToHexString(bOut.Data);
            try {
                String tmps;
                // Tag 30 (0x1E) is read as UTF-16BE and anything else as UTF-8. Double quotes are
                // then escaped with a backslash, so a"b comes back as a\"b.
                if (bOut.Tag!=30) tmps = new String(bOut.Data, "UTF-8");
                else tmps = new String(bOut.Data, "UTF-16BE");
                return tmps.replace("\"","\\\"");
            } catch (Exception e) {
            }
        }
        return "";
    }
    static native int NativeGetCSRInfo(String fileName, CertInfo ci);
    static native int NativeGetCertInfo(String fileName, CertInfo ci);
    static native int NativeGetCertInfoBin(byte[] certBin, CertInfo ci);
    /**
     * getKeyId treats 0 as success and hashes the key returned in key.Data.
     */
    public static native int NativeGetPublicKey(byte[] certBin, D1ByteArray key);
    public static native int NativeTest();

    /**
     * showCertInfo and showCSRInfo leave subject entries of this type out of the subject line,
     * since the CN is shown in its own field.
     */
    public static String CERT_OID_CN = "2.5.4.3";

    /**
     * Output holder filled by native calls. GetMessageInfoDecoded uses Tag to choose the charset
     * for Data.
     */
    public static class D1ByteArray {
        public int Tag;
        public byte[] Data;
    }

    /**
     * One attribute type/value pair. Subject and issuer lists keep these in insertion order with
     * duplicates allowed, and lookups return the first match.
     */
    public static class RDN {
        public String type;
        public String value;
        public RDN(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Each constructor sets only one of value and valueBin. extGetValue prefers value when it is
     * non-empty.
     */
    public static class Extension {
        public String type;
        public String value;
        public byte[] valueBin;
        public boolean critical;
        public Extension(String type, boolean critical, String value) {
            this.type = type;
            this.critical = critical;
            this.value = value;
        }
        public Extension(String type, boolean critical, byte[] valueBin) {
            this.type = type;
            this.critical = critical;
            this.valueBin = valueBin;
        }
    }

    /**
     * String fields start as "" so readers need no null checks. PubKey, validityNotBefore and
     * validityNotAfter start as null.
     */
    public static class CertInfo {
        public String SN = "";
        public String subjectCN = "";
        public String subjectKeyId = "";
        public String issuerKeyId = "";
        public String PubKeyAlg = "";
        public byte[] PubKey;
        public String PubKeyAlgParams = "";
        public String SignAlg = "";
        public String validityNotBefore;
        public String validityNotAfter;
        public boolean selfSigned = false;
        public ArrayList<RDN> subject = new ArrayList<>();
        public ArrayList<RDN> issuer = new ArrayList<>();
        public ArrayList<Extension> extensions = new ArrayList<>();
        public int keyUsage = 0;
        public ArrayList<String> extKeyUsage = new ArrayList<>();
        public CertInfo() {
        }
        /**
         * Resets every field except validityNotBefore and validityNotAfter, which keep their
         * previous values.
         */
        public void Clear() {
            SN = "";
            subjectCN = "";
            subjectKeyId = "";
            issuerKeyId = "";
            PubKeyAlg = "";
            PubKey = null;
            PubKeyAlgParams = "";
            SignAlg = "";
            selfSigned = false;
            subject.clear();
            issuer.clear();
            extensions.clear();
            keyUsage = 0;
            extKeyUsage.clear();
        }
        public void subjectAddRDN(String type, String value) {
            subject.add(new RDN(type, value));
        }
        public void issuerAddRDN(String type, String value) {
            issuer.add(new RDN(type, value));
        }
        public void addExtension(String type, boolean critical, String value) {
            extensions.add(new Extension(type, critical, value));
        }
        public void addExtensionBin(String type, boolean critical, byte[] value) {
            extensions.add(new Extension(type, critical, value));
        }
        public void addExtKeyUsage(String oid) {
            extKeyUsage.add(oid);
        }
        /**
         * Linear scan over subject that returns the first value whose type matches exactly, or ""
         * when none does.
         */
        public String subjectGetValue(String aType) {
            for (int i = 0; i < subject.size(); i++) {
                RDN rdn = subject.get(i);
                if (rdn.type.equals(aType)) return rdn.value;
            }
            return "";
        }
        /**
         * Uses the text value when it is non-empty, otherwise the uppercase hex of valueBin, which
         * is "" when valueBin is null. Returns "" when no extension of that type exists.
         */
        public String extGetValue(String aType) {
            for (int i = 0; i < extensions.size(); i++) {
                Extension ext = extensions.get(i);
                if (ext.type.equals(aType)) {
                    if (ext.value!=null && !ext.value.isEmpty()) return ext.value;
                    return byteArrayToHexString(ext.valueBin).toUpperCase();
                }
            }
            return "";
        }
        /**
         * Always returns the hex of valueBin and ignores any text value.
         */
        public String extGetValueBin(String aType) {
            for (int i = 0; i < extensions.size(); i++)
                if (extensions.get(i).type.equals(aType))
                    return byteArrayToHexString(extensions.get(i).valueBin).toUpperCase();
            return "";
        }
        /**
         * Tests bits from 0x8000 down to 0x0080 and appends one phrase plus ", " for each set bit.
         * The last separator is trimmed. Example: 0x8400 gives the digital signature and
         * certificate signing phrases joined by ", ". A value of 0 gives "".
         */
        public String getKeyUsageText() {
            StringBuilder sb = new StringBuilder();
            if ((keyUsage & 0x8000)!=0) sb.append("Цифровая подпись, ");
            if ((keyUsage & 0x4000)!=0) sb.append("Неотказуемость, ");
            if ((keyUsage & 0x2000)!=0) sb.append("Шифрование ключа, ");
            if ((keyUsage & 0x1000)!=0) sb.append("Шифрование данных, ");
            if ((keyUsage & 0x0800)!=0) sb.append("Согласование ключа, ");
            if ((keyUsage & 0x0400)!=0) sb.append("Подписание сертификата, ");
            if ((keyUsage & 0x0200)!=0) sb.append("Подписание списка отзыва, ");
            if ((keyUsage & 0x0100)!=0) sb.append("Только зашифрование, ");
            if ((keyUsage & 0x0080)!=0) sb.append("Только расшифрование, ");
            if (sb.length()>=2) sb.delete(sb.length()-2, sb.length());
            return sb.toString();
        }
        public String getExtKeyUsageText(boolean oidOutput) {
            // An empty list is reported as the all-purposes text instead of an empty string.
            if (extKeyUsage.isEmpty()) return "Все политики применения";
            StringBuilder sb = new StringBuilder();
            for (int i=0;i<extKeyUsage.size();i++) {
                String s = extKeyUsage.get(i);
                if (s.equals("1.3.6.1.5.5.7.3.4")) sb.append("Подписывание электронной почты");
                else if (s.equals("1.3.6.1.5.5.7.3.1")) sb.append("Проверка подлинности сервера");
                else if (s.equals("1.3.6.1.5.5.7.3.2")) sb.append("Проверка подлинности клиента");
                else if (s.equals("1.3.6.1.5.5.7.3.8")) sb.append("Подписывание штампов времени");
                else if (s.equals("1.3.6.1.5.5.7.3.9")) sb.append("Подписывание OCSP-квитанций");
                else if (s.equals("1.3.6.1.5.5.7.3.10")) sb.append("Подписывание DVCS");
                else sb.append("Неизвестное назначение");
                // With oidOutput, each name is followed by its OID in parentheses. Several unknown
                // OIDs share one generic name, and this is the only thing that tells them apart.
                // Example: ["1.3.6.1.5.5.7.3.2"] gives the client authentication text followed by
                // " (1.3.6.1.5.5.7.3.2)".
                if (oidOutput) sb.append(" (" + s + "), ");
                else sb.append(", ");
            }
            // Removes the trailing ", " left by the last entry.
            if (sb.length()>=2) sb.delete(sb.length()-2, sb.length());
            return sb.toString();
        }
    }

    /**
     * Result holder passed to TLSConnect. Each instance gets the shared CookieManager singleton
     * when it is constructed.
     */
    public static class TLSResponse {
        public byte[] Response;
        public int Alert;
        public String AlertLevel, AlertDescription;
        CookieManager cookieMgr = CookieManager.getInstance();
        public int LibCode;
        int ConnectionId;
        public int StatusCode;
        public String StatusText;
        public String ContentType, ContentTypeEncoding;
        public String Location;
        public String TransferEncoding;
        public String Date;
        public String ContentDisposition;
        public String AcceptRanges;
        public String CacheControl;
        public String Server;
        public String LastModified;
        public String CookiePath, SetCookie;
        public String Protocol, Connection;
        public byte[] Body;
        public int ContentLength;
        //серверный сертификат
        public byte[] ServerCert;
        //отладочная информация
        ArrayList<String> TraceInfo = new ArrayList<>();

        TLSResponse() {
        }

        //Запишет в отладочную трассу код и сообщение
        public void SetTraceInfo(int code, String text) {
            // Appends an entry of the form "code: text", keeping the order of calls.
            TraceInfo.add(Integer.toString(code)+": "+text);
        }

        /**
         * Any exception thrown by the cookie manager is swallowed, so a cookie that fails to store
         * is silently lost.
         */
        void httpSetCookie(String url, String cookie) {
            try {
                cookieMgr.setCookie(url, cookie);
            } catch (Exception e) {
            }
        }

        /**
         * Returns "" instead of null when no cookie is stored for url.
         */
        String httpGetCookie(String url) {
            String s = cookieMgr.getCookie(url);
            if (s!=null && !s.isEmpty()) {
                return s;
            }
            return "";
        }

        /**
         * Only the certificate passed with idx 0 is kept. Calls with any other index are ignored.
         */
        void SetServerCert(byte[] cert, int idx) {
            if (idx==0)
                ServerCert = cert;
        }

        //Получить из хранилища сертификат по идентификатору субъекта
        byte[] GetCert(String subjectKeyId) {
            // Looks the certificate up in the application's storage by subject key id. Returns an
            // empty array rather than null when it is not found.
            byte[] ret = AppInfo.getApplication().Storage.GetCertBySubjectId(subjectKeyId);
            if (ret!=null) return ret;
            return new byte[]{};
        }
    }
    //класс для передачи в jni получения сертификатов из хранилища
    public static class CertGetter {
        /**
         * Same lookup as TLSResponse.GetCert: a missing certificate becomes an empty array, never
         * null.
         */
        byte[] GetCert(String subjectKeyId) {
            byte[] ret = AppInfo.getApplication().Storage.GetCertBySubjectId(subjectKeyId);
            if (ret!=null) return ret;
            return new byte[]{};
        }
    }

    /**
     * Reads two hex digits per byte, high nibble first. Example: "0AFF" becomes {0x0A,
     * (byte)0xFF}.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if ((len % 2)>0) len++;
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
            data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Writes two lowercase hex digits per byte. The & 0xF mask drops sign extension, so (byte)0xAB
     * gives "ab" and not a run of f digits. A null input gives "".
     */
    public static String byteArrayToHexString(byte[] bytes){
        if (bytes==null) return "";
        final int N = bytes.length;
        String s = new String();
        for (int i =0;i<N;i++) {
            s = s + Integer.toHexString(bytes[i]>>4&0xF);
            s = s + Integer.toHexString(bytes[i]&0xF);
        }
        return s;
    }

    //SHA-1 хэш переданных байт в HEX
    public static String getPubKeyDigest(byte[] pub) {
        // The SHA-1 digest is 20 bytes, which gives 40 uppercase hex digits. Any exception,
        // including a null input reaching update, yields "".
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(pub);
            return byteArrayToHexString(digest.digest()).toUpperCase();
        } catch (Exception e) {
            return "";
        }
    }

    //Прочитать по имени сертификат из MY
    static X509Certificate readMyCert(Context context, String alias) throws Exception {
        // The path is plain concatenation: the private app directory, then S2_APP_PATH_MY, then
        // alias and ".cer". Try-with-resources closes the stream. Read and parse errors propagate
        // to the caller.
        try (FileInputStream in = new FileInputStream(
                context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()+
                AppInfo.S2_APP_PATH_MY+alias+".cer")) {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            return (X509Certificate)f.generateCertificate(in);
        }
    }

    //Получить по имени из MY идентификатор ключа
    public static String getCertKeyId(Context context, String alias) {
        try {
            X509Certificate c = readMyCert(context, alias);
            // Passes isCSR true, so the encoded public key goes through NativeGetPublicKey before
            // it is hashed. Any failure along the way returns "".
            return getKeyId(context, c.getPublicKey().getEncoded(), true);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns 0 when the certificate is valid now, 1 when it is not yet valid, 2 when it has
     * expired, and 3 for any other failure, including a missing or unparsable file.
     */
    public static int checkCertValidity(Context context, String alias) {
        try {
            readMyCert(context, alias).checkValidity();
        } catch (Exception e) {
            if (e instanceof CertificateNotYetValidException) return 1;
            else
            if (e instanceof CertificateExpiredException) return 2;
            return 3;
        }
        return 0;
    }

    //Получить имя файла запроса по хэшу ключа
    public static String getCSRFileName(Context context, byte[] pub, boolean fullPath) {
        // The CSR name hashes pub exactly as given, with no native key extraction, unlike
        // getEPKIFileName with isCSR true.
        if (fullPath) return context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()+
                AppInfo.S2_APP_PATH_CSR+getPubKeyDigest(pub)+".req";
        return getPubKeyDigest(pub)+".req";
    }

    //Получить идентификатор ключа. true - сначала извлечь открытый ключ через NativeGetPublicKey
    public static String getKeyId(Context context, byte[] pub, boolean isCSR) {
        // With isCSR true, pub is passed to NativeGetPublicKey and the extracted key is hashed. A
        // nonzero status gives "". Otherwise pub itself is hashed.
        if (isCSR) {
            D1ACrypto.D1ByteArray da = new D1ACrypto.D1ByteArray();
            if (D1ACrypto.NativeGetPublicKey(pub, da) == 0) {
                return getPubKeyDigest(da.Data);
            }
            return "";
        } else return getPubKeyDigest(pub);
    }

    //Получить имя файла ключа по хэшу ключа
    public static String getEPKIFileName(Context context, byte[] pub, boolean fullPath, boolean isCSR) {
        // The name comes from getKeyId, so an empty id produces the bare name ".epki".
        if (fullPath) return context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsolutePath()+
                AppInfo.S2_APP_PATH_EPKI+getKeyId(context, pub, isCSR)+".epki";
        return getKeyId(context, pub, isCSR)+".epki";
    }


    //Получить список якорей вида @...@ из текста RTF
    public static ArrayList<String> getAnchorsFromRTF(String rtf) {
        // Scans for @-delimited anchors from left to right. Each closing @ is consumed, so it is
        // never reused as the start of the next anchor.
        ArrayList<String> ret = new ArrayList<>();
        int pos = 0;
        while (true) {
            int pos1 = rtf.indexOf("@", pos);
            if (pos1 < 0) break;
            pos = pos1+1;
            //найти конец якоря
            while (pos<rtf.length() && rtf.charAt(pos)!='@') pos++;
            pos++;
            // Keeps an anchor only when at least two characters lie between the @ signs. For
            // "@CN@", pos ends one past the closing @, four characters after pos1, so "CN" is
            // kept. For "@X@" the gap is 3 and the anchor is skipped. An @ with no closing partner
            // runs to the end of the text, and the rest of the text becomes the anchor.
            if (pos-pos1>3) {
                ret.add(rtf.substring(pos1+1, pos-1));
            }
        };
        // Appends "PUBKEY" again when the placeholder is present, so it can appear twice in the
        // list. The second replacement finds nothing left to replace.
        if (rtf.indexOf("@PUBKEY@")>=0) ret.add("PUBKEY");
        return ret;
    }

    //преобразовать байтмассив в \'xx строку для вставки в RTF
    public static String byteArrayToRtfHex(byte[] bindata) {
        String s="";
        for (int i = 0; i < bindata.length; i++) {
            s += String.format("\\'%x", bindata[i]);
        }
        return s;
    }

    //Создать карточку открытого ключа и записать в поток
    public static boolean CreatePKCard(Context context, CertInfo ci, OutputStream os, boolean usePDF) {
        // Fills a CertInfo into a card template and writes it to os. Returns false when writing
        // fails; os is not closed here.
        if (usePDF) {
            //если используется PDF
            PdfDocument pdfDocument = new PdfDocument();
            // размер страницы 8x11 дюймов
            int pageWidth = 8 * 72, pageHeight = 11 * 72, W = 0, H = 0;
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            // получить канвас для рисования
            Canvas canvas = page.getCanvas();
            canvas.scale(1, 1);
            W = canvas.getWidth();
            H = canvas.getHeight();

            LinearLayout tvl = (LinearLayout) LayoutInflater
                    .from(context).inflate(R.layout.pk_card_1_2_112_1_1806_1_1_3, null);

            //пройти по дереву и заменить значения
            for (int o = tvl.getChildCount()-1; o>=0; o--) {
                View v = tvl.getChildAt(o);
                if (v instanceof LinearLayout)
                    for (int i = 0; i<((LinearLayout) v).getChildCount(); i++) {
                        View v1 = ((LinearLayout) v).getChildAt(i);
                        if (v1 instanceof TextView) {
                            TextView tv = (TextView) v1;
                            String s = tv.getText().toString();
                            // "@1@" followed by a subject attribute type. When the subject lacks
                            // that attribute, the whole row is removed from the card.
                            if (s.indexOf("@1@")==0 && s.length()>=4) {
                                //найти значение в субъекте
                                String sv = ci.subjectGetValue(s.substring(3));
                                if (!sv.isEmpty()) tv.setText(sv);
                                else tvl.removeView(v);
                            } else
                            if (s.indexOf("@3@")==0 && s.length()>=4) {
                                String sv = s.substring(3);
                                if (sv.equals("KEY_USAGE")) {
                                    sv = ci.getKeyUsageText();
                                    tv.setText(sv);
                                } else if (sv.equals("EXT_KEY_USAGE")) {
                                    sv = ci.getExtKeyUsageText(true);
                                    tv.setText(sv);
                                } else if (sv.equals("PUBKEY")) {
                                    if (ci.PubKey != null)
                                        tv.setText(byteArrayToHexString(ci.PubKey).toUpperCase());
                                } else if (sv.equals("PUBKEY_PARAMS")) {
                                    tv.setText(ci.PubKeyAlgParams);
                                } else if (sv.equals("PUBKEY_ID")) {
                                    tv.setText(ci.subjectKeyId);
                                }
                            } else
                            if (s.indexOf("@2@")==0 && s.length()>=4) {
                                String sv = ci.extGetValue(s.substring(3));
                                tv.setText(sv);
                            }
                        }
                    }
            }
            // A detached inflated view has no size until it is measured and laid out. Measuring at
            // exactly the canvas size makes the layout fill the page before draw.
            tvl.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
            tvl.layout(0, 0, W, H);
            tvl.invalidate();
            tvl.draw(canvas);

            // The page must be finished before writeTo. The finally block closes the document
            // whether or not writing succeeds.
            pdfDocument.finishPage(page);
            try {
                pdfDocument.writeTo(os);
            } catch (Exception e) {
                return false;
            } finally {
                pdfDocument.close();
            }
            return true;
        } else {
            //если используется RTF
            AssetManager am = context.getAssets();
            try {
                // Reads the whole RTF template into memory in 64 KiB chunks. The loop stops when
                // read returns -1 at end of stream.
                InputStream is = am.open("pkcard/1_2_112_1_1806_1_1_3_3.rtf");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final int L = 65536;
                byte[] buf = new byte[L];
                while (true) {
                    int l = is.read(buf);
                    if (l > 0) bos.write(buf, 0, l);
                    else break;
                }
                is.close();
                String rtf = new String(bos.toByteArray());
                bos.close();
                boolean replaced;
                // Splits on the literal "\par" (the regex escapes the backslash). Each piece is
                // handled as one paragraph, and "\par" is written back before every kept piece
                // except the first.
                String[] pars = rtf.split("\\\\par");
                for (int i = 0; i < pars.length; i++) {
                    String p = pars[i];
                    ArrayList<String> anchors = getAnchorsFromRTF(p);
                    replaced = false;
                    for (int i1=0; i1<anchors.size(); i1++) {
                        String a = anchors.get(i1);
                        String placeholder = "@"+a+"@";
                        // The public key is inserted as uppercase hex. A null PubKey gives "".
                        if (a.equals("PUBKEY")) {
                            p = p.replace("@PUBKEY@", byteArrayToHexString(ci.PubKey).toUpperCase());
                        } else
                        if (a.equals("2.5.29.14")) {
                            p = p.replace(placeholder, ci.subjectKeyId);
                        } else
                        if (a.equals("2.5.29.15")) {
                            String sv = ci.getKeyUsageText();
                            p = p.replace(placeholder, byteArrayToRtfHex(sv.getBytes("cp1251")));
                        } else
                        if (a.equals("2.5.29.37")) {
                            String sv = ci.getExtKeyUsageText(true);
                            p = p.replace(placeholder, byteArrayToRtfHex(sv.getBytes("cp1251")));
                        } else {
                            //найти значение в субъекте или в расширениях
                            String sv = ci.subjectGetValue(a);
                            if (sv.isEmpty()) sv = ci.extGetValue(a);
                            if (!sv.isEmpty())
                                p = p.replace(placeholder, byteArrayToRtfHex(sv.getBytes("cp1251")));
                            else {
                                //пустое значение не считается заменой
                                p = p.replace(placeholder, "");
                                continue;
                            }
                        }
                        replaced = true;
                    }
                    // A paragraph is written only if at least one anchor got a value or it had no
                    // anchors at all. Example: a paragraph whose only anchor is "@X@", where X is
                    // missing everywhere, is dropped together with its label.
                    if (replaced || anchors.size()==0) {
                        if (i>0) os.write("\\par".getBytes());
                        os.write(p.getBytes());
                    }
                }
            } catch (Exception e) {
                // A failure while reading or writing the RTF is reported, so no partial file is opened.
                return false;
            }
        }
        // Both the PDF and RTF branches reach here only after writing succeeded.
        return true;
    }

    /**
     * Wraps s in left and right. When s is null or blank, returns alternate plus right, or "" when
     * alternate is empty. Example: strOuter(" ", "CN: ", "", "none") gives "none".
     */
    public String strOuter(String s, String left, String right, String alternate) {
        if (s==null || s.trim().isEmpty()) {
            if (!alternate.isEmpty()) return alternate+right;
            else return "";
        }
        return left+s+right;
    }

    //Показать информацию о сертификате
    public void showCertInfo(Context context, CertInfo ci, String title) {
        // Fills the certificate detail layout from ci and shows it in a dialog. Because the dialog
        // is not cancelable, only the OK button closes it.
        View certDetailView = LayoutInflater.from(context).inflate(R.layout.cert_detail_view, null);
        ((ScrollView)certDetailView).setScrollbarFadingEnabled(false);
        ((TextView) certDetailView.findViewById(R.id.textViewCertСN))
                .setText(strOuter(ci.subjectCN,"CN: ", "", "CN имя отсутствует"));
        ((TextView) certDetailView.findViewById(R.id.textViewCertSN))
                .setText(ci.SN);
        SimpleDateFormat iso8601;
        // The date pattern is chosen from the length of validityNotBefore: 14 or more characters
        // read a four-digit year, shorter text reads a two-digit year. The same pattern is applied
        // to validityNotAfter. Both are parsed as UTC and shown in the device time zone.
        if (ci.validityNotBefore.length()>=14) iso8601 = new SimpleDateFormat("yyyyMMddHHmmss");
        else iso8601 = new SimpleDateFormat("yyMMddHHmmss");
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // If either date fails to parse, the validity view keeps the text from the layout.
            Date dBegin = iso8601.parse(ci.validityNotBefore);
            Date dEnd = iso8601.parse(ci.validityNotAfter);
            ((TextView) certDetailView.findViewById(R.id.textViewCertValidity))
                    .setText("c "+new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").format(dBegin)+"\nпо "+
                            new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").format(dEnd));
        } catch (Exception e) {}
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<ci.subject.size();i++) {
            RDN rdn = ci.subject.get(i);
            // The CN is left out because it is already shown at the top. The remaining values are
            // joined with ", " and their types are dropped.
            if (!rdn.type.equals(D1ACrypto.CERT_OID_CN)) {
                if (sb.length() > 0) sb.append(", " + rdn.value);
                else sb.append(rdn.value);
            }
        }
        ((TextView) certDetailView.findViewById(R.id.textViewCertSubject))
                .setText(sb);
        // Reuses the builder for the issuer line. Unlike the subject line, the issuer line
        // includes every RDN, CN included.
        sb.delete(0, sb.length());
        for (int i=0;i<ci.issuer.size();i++) {
            RDN rdn = ci.issuer.get(i);
            if (sb.length() > 0) sb.append(", " + rdn.value);
            else sb.append(rdn.value);
        }
        ((TextView) certDetailView.findViewById(R.id.textViewCertIssuer))
                .setText(sb);
        ((TextView) certDetailView.findViewById(R.id.textViewCertAlg))
                .setText(ci.PubKeyAlg);
        ((TextView) certDetailView.findViewById(R.id.textViewCertSignAlg))
                .setText(ci.SignAlg);
        ((TextView) certDetailView.findViewById(R.id.textViewCertKeyUsage))
                .setText(ci.getKeyUsageText());
        ((TextView) certDetailView.findViewById(R.id.textViewCertExtKeyUsage))
                .setText(ci.getExtKeyUsageText(true));
        ((TextView) certDetailView.findViewById(R.id.textViewCertKeyId))
                .setText(ci.subjectKeyId);
        // The card button is wired before the dialog is shown, so it captures this ci.
        setPubKeyCardButton(context, certDetailView, ci);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(R.mipmap.id_card)
                .setView(certDetailView)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create().show();
    }

    //Кнопка карточки открытого ключа: создать карточку RTF или PDF и открыть её
    static void setPubKeyCardButton(final Context context, View certDetailView, final CertInfo ci) {
        // On each click, chooses the format from pref_pkcard_pdf, which defaults to RTF. It writes
        // a file named after subjectCN into the app's external files folder, overwriting any
        // earlier card. The file is opened only when CreatePKCard returns true. Any exception is
        // shown as a toast with its message.
        certDetailView.findViewById(R.id.buttonPubKeyCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPDF = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("pref_pkcard_pdf", false);
                File f;
                if (isPDF) f = new File(context.getExternalFilesDir(AppInfo.S2_APP_NAME).getAbsolutePath(),
                        ci.subjectCN+".pdf");
                else f = new File(context.getExternalFilesDir(AppInfo.S2_APP_NAME).getAbsolutePath(),
                        ci.subjectCN+".rtf");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    if (CreatePKCard(context, ci, fos, isPDF)) {
                        //открыть созданную карточку
                        if (isPDF) Tools.uriStarter(context, f, "application/pdf", -1);
                        else Tools.uriStarter(context, f, "application/rtf", -1);
                    }
                } catch (Exception e){
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                };
            }
        });
    }

    //Показать информацию о запросе на сертификат
    public void showCSRInfo(Context context, D1ACrypto.CertInfo ci, String title) {
        // Same layout filling as showCertInfo, but without the serial number and issuer, which a
        // request does not carry here.
        View certDetailView = LayoutInflater.from(context).inflate(R.layout.csr_detail_view, null);
        ((ScrollView)certDetailView).setScrollbarFadingEnabled(false);
        ((TextView) certDetailView.findViewById(R.id.textViewCertСN))
                .setText(strOuter(ci.subjectCN,"CN: ", "", "CN имя отсутствует"));
        // A request may carry no validity period, so null dates show the not-set text instead of
        // being parsed.
        if (ci.validityNotBefore==null || ci.validityNotAfter==null)
            ((TextView) certDetailView.findViewById(R.id.textViewCertValidity))
                    .setText("Не задан");
        else {
            SimpleDateFormat iso8601;
            if (ci.validityNotBefore.length() >= 14)
                iso8601 = new SimpleDateFormat("yyyyMMddHHmmss");
            else iso8601 = new SimpleDateFormat("yyMMddHHmmss");
            iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date dBegin = iso8601.parse(ci.validityNotBefore);
                Date dEnd = iso8601.parse(ci.validityNotAfter);
                ((TextView) certDetailView.findViewById(R.id.textViewCertValidity))
                        .setText("c " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").format(dBegin) +
                                "\nпо " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss Z").format(dEnd));
            } catch (Exception e) {
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<ci.subject.size();i++) {
            RDN rdn = ci.subject.get(i);
            if (!rdn.type.equals(D1ACrypto.CERT_OID_CN)) {
                if (sb.length() > 0) sb.append(", " + rdn.value);
                else sb.append(rdn.value);
            }
        }
        ((TextView) certDetailView.findViewById(R.id.textViewCertSubject))
                .setText(sb);
        ((TextView) certDetailView.findViewById(R.id.textViewCertAlg))
                .setText(ci.PubKeyAlg);
        ((TextView) certDetailView.findViewById(R.id.textViewCertSignAlg))
                .setText(ci.SignAlg);
        ((TextView) certDetailView.findViewById(R.id.textViewCertKeyUsage))
                .setText(ci.getKeyUsageText());
        ((TextView) certDetailView.findViewById(R.id.textViewCertExtKeyUsage))
                .setText(ci.getExtKeyUsageText(true));
        ((TextView) certDetailView.findViewById(R.id.textViewCertKeyId))
                .setText(ci.subjectKeyId);
        setPubKeyCardButton(context, certDetailView, ci);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(R.mipmap.page_full)
                .setView(certDetailView)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Shows the random-data dialog only when no pref_rng_key is stored yet, or when forced.
     * Cancelling leaves the preferences unchanged.
     */
    public static void updateRngData(Activity activity, final SharedPreferences sp, boolean forced, boolean cancelable) {
        if (sp.getString("pref_rng_key", "").isEmpty() || forced) {
            RngDialog.eventsListener el = new RngDialog.eventsListener() {
                @Override
                public void onGenerated(byte[] r) {
                    SharedPreferences.Editor editor = sp.edit();
                    // The seed is the first 32 bytes of r, which Arrays.copyOf pads with zeros if
                    // r is shorter. The 64 random bytes requested become 128 hex characters.
                    byte[] k = AppInfo.getApplication().CryptoLib.CryptoGetRand(Arrays.copyOf(r, 32), 64);
                    String randomHex = byteArrayToHexString(k);
                    // The first 64 hex characters (32 bytes) become the key and the remaining 64
                    // become the salt, both uppercased.
                    editor.putString("pref_rng_key", randomHex.substring(0, 64).toUpperCase());
                    editor.putString("pref_rng_salt", randomHex.substring(64).toUpperCase());

                    // commit writes synchronously, so both values are stored together before the
                    // callback returns.
                    editor.commit();
                }
                @Override
                public void onCancel() {}
            };
            RngDialog rd = new RngDialog(activity, 64, cancelable, el);
            rd.show();
        }
    }

    //Код и тип ошибки с текстовым описанием
    public class TlsError {
        /**
         * getTLSLibErrorText matches on both code and type.
         */
        int code, type;
        String descr;
        TlsError(String descr, int type, int code) {
            this.code = code;
            this.type = type;
            this.descr = descr;
        }
    }

    byte[] ServerCert;
    /**
     * Kind value shared by every entry of the table below.
     */
    int D1_TLS_ERROR = 10;

    /**
     * Covers codes 1 to 58 and 4096, all of kind D1_TLS_ERROR. Any other pair falls back to the
     * default text.
     */
    TlsError[] tlsErrorText = new TlsError[] {
        new TlsError("D1_TLS_BAD_FRAGMENT", D1_TLS_ERROR, 1),
        new TlsError("D1_TLS_BAD_INPUT_DATA", D1_TLS_ERROR, 2),
        new TlsError("D1_TLS_VERSION_NOT_SUPPORTED", D1_TLS_ERROR, 3),
        new TlsError("D1_TLS_VERSION_DISABLED", D1_TLS_ERROR, 4),
        new TlsError("D1_TLS_FRAGMENT_TOO_LENGTH", D1_TLS_ERROR, 5),
        new TlsError("D1_TLS_BAD_CONTENT_TYPE", D1_TLS_ERROR, 6),
        new TlsError("D1_TLS_BAD_MSG_TYPE", D1_TLS_ERROR, 7),
        new TlsError("D1_TLS_BAD_CERT_FORMAT", D1_TLS_ERROR, 8),
        new TlsError("D1_TLS_NOT_ENOUGH_DATA", D1_TLS_ERROR, 9),
        new TlsError("D1_TLS_NOT_ENOUGH_SPACE", D1_TLS_ERROR, 10),
        new TlsError("D1_TLS_UNKNOWN_RECORD_STATE", D1_TLS_ERROR, 11),
        new TlsError("D1_TLS_FRAGMENT_ZERO_LENGTH", D1_TLS_ERROR, 12),
        new TlsError("D1_TLS_NO_CIPHER_SUITES", D1_TLS_ERROR, 13),
        new TlsError("D1_TLS_NO_HANDSHAKE_PROTOCOL", D1_TLS_ERROR, 14),
        new TlsError("D1_TLS_SOCKET_ERROR", D1_TLS_ERROR, 15),
        new TlsError("D1_TLS_GET_ADDR_INFO_ERROR", D1_TLS_ERROR, 16),
        new TlsError("D1_TLS_CONNECTION_ERROR", D1_TLS_ERROR, 17),
        new TlsError("D1_TLS_NOT_CONNECTED", D1_TLS_ERROR, 18),
        new TlsError("D1_TLS_SEND_ERROR", D1_TLS_ERROR, 19),
        new TlsError("D1_TLS_HANDSHAKE_MSG_TOO_LONG", D1_TLS_ERROR, 20),
        new TlsError("D1_TLS_RECV_ERROR", D1_TLS_ERROR, 21),
        new TlsError("D1_TLS_UNSUP_CIPHER_SUITE", D1_TLS_ERROR, 22),
        new TlsError("D1_TLS_HANDSHAKE_MSG_TOO_SHORT", D1_TLS_ERROR, 23),
        new TlsError("D1_TLS_UNKNOWN_HANDSHAKE_MSG", D1_TLS_ERROR, 24),
        new TlsError("D1_TLS_UNSUP_CONTENT_TYPE", D1_TLS_ERROR, 25),
        new TlsError("D1_TLS_KEY_EXCHANGE_SIGN_FALSE", D1_TLS_ERROR, 26),
        new TlsError("D1_TLS_NO_CRYPTO_MODULE", D1_TLS_ERROR, 27),
        new TlsError("D1_TLS_UNKNOWN_HASH_ALG", D1_TLS_ERROR, 28),
        new TlsError("D1_TLS_UNKNOWN_SIGN_ALG", D1_TLS_ERROR, 29),
        new TlsError("D1_TLS_UNKNOWN_ALG", D1_TLS_ERROR, 30),
        new TlsError("D1_TLS_BAD_ASN1_FORMAT", D1_TLS_ERROR, 31),
        new TlsError("D1_TLS_NO_PEER_CERTIFICATE", D1_TLS_ERROR, 32),
        new TlsError("D1_TLS_NO_CERTIFICATE", D1_TLS_ERROR, 33),
        new TlsError("D1_TLS_UNEXPECTED_MSG", D1_TLS_ERROR, 34),
        new TlsError("D1_TLS_NOT_MANDATORY", D1_TLS_ERROR, 35),
        new TlsError("D1_TLS_CERT_IS_EMPTY", D1_TLS_ERROR, 36),
        new TlsError("D1_TLS_NO_NEED_KEY", D1_TLS_ERROR, 37),
        new TlsError("D1_TLS_BAD_PRIVKEY", D1_TLS_ERROR, 38),
        new TlsError("D1_TLS_MAC_ERROR", D1_TLS_ERROR, 39),
        new TlsError("D1_TLS_BAD_KEY_MATERIAL", D1_TLS_ERROR, 40),
        new TlsError("D1_TLS_BAD_HANDSHAKE_MSG_HASH", D1_TLS_ERROR, 41),
        new TlsError("D1_TLS_FATAL_ALERT", D1_TLS_ERROR, 42),
        new TlsError("D1_TLS_WARNING_ALERT", D1_TLS_ERROR, 43),
        new TlsError("D1_TLS_CLOSE_NOTIFY_ALERT", D1_TLS_ERROR, 44),
        new TlsError("D1_TLS_HANDSHAKE_FINISHED", D1_TLS_ERROR, 45),
        new TlsError("D1_TLS_CONNECTION_CLOSED", D1_TLS_ERROR, 46),
        new TlsError("D1_TLS_NO_RENEGOTIATION", D1_TLS_ERROR, 47),
        new TlsError("D1_TLS_WRONG_FUNC_CALL", D1_TLS_ERROR, 48),
        new TlsError("D1_TLS_RENEGOTIATION_FAILED", D1_TLS_ERROR, 49),
        new TlsError("D1_TLS_NO_CRYPT_LIB_FUNC", D1_TLS_ERROR, 50),
        new TlsError("D1_TLS_NO_CRYPT_LIB", D1_TLS_ERROR, 51),
        new TlsError("D1_TLS_CRYPT_CHECK_ERR", D1_TLS_ERROR, 52),
        new TlsError("D1_TLS_MAC_CREATE_ERROR", D1_TLS_ERROR, 53),
        new TlsError("D1_TLS_CERT_MSG_EMPTY", D1_TLS_ERROR, 54),
        new TlsError("D1_TLS_FILE_CERT_ERROR", D1_TLS_ERROR, 55),
        new TlsError("D1_TLS_NEXT_REQUEST", D1_TLS_ERROR, 56),
        new TlsError("D1_TLS_NO_CRYPT_METHOD_IMPL", D1_TLS_ERROR, 57),
        new TlsError("D1_TLS_SIGN_ERROR", D1_TLS_ERROR, 58),
        new TlsError("D1_TLS_STOP_RECV", D1_TLS_ERROR, 4096)
    };

    /**
     * Linear scan that returns the first entry matching both kind and code, or the no-description
     * text.
     */
    public String getTLSLibErrorText(int code, int kind) {
        for (TlsError e : tlsErrorText) {
            if (e.type==kind && e.code==code) return e.descr;
        }
        return "без описания";
    }

    /**
     * Builds an HTML error page with a retry link. The low 16 bits of code are the error code and
     * the higher bits are the kind. Example: 0x000A0011 gives kind 10 and code 17, so the page
     * shows "a0011" and D1_TLS_CONNECTION_ERROR. The URI is HTML-escaped both in the text and in
     * the link.
     */
    public String getHttpErrorText(Uri uri, int code) {
        String safeUri = TextUtils.htmlEncode(uri.toString());
        return
            "<html><body><"+
            "p>Произошла ошибка загрузки по адресу: <b>"+safeUri+"</b><br\\> "+
            "Код: "+Integer.toHexString(code)+" "+getTLSLibErrorText(code & 0xFFFF, code >> 16)+"</p>"+
            "<p><a href=\""+safeUri+"\">Повторить?</a></p>"+
            "</body></html>";
    }
}
