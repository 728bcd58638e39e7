/*
 * Stand-in for the native library d1crypt-jni behind D1ACrypto's native methods (a Robolectric shadow,
 * registered in src/test/resources/robolectric.properties). The library cannot be had or rebuilt here; its
 * national STB algorithms are replaced by standard EC P-256 / SHA-256 / X.509 / PKCS#10 / CMS / TLS 1.2-1.3
 * from the JDK and Bouncy Castle. Only the native methods that the app calls are answered, with the
 * parameters as the callers pass them (see each method). Formats: .cer X.509 DER (PEM read too), .req PKCS#10
 * DER, .epki see Epki; TLS see StandInTls.
 * Return codes: 0 success; 1 bad handle or argument, 2 wrong password or unreadable container, 3 bad format,
 * 4 nothing to work on yet (no key, data, request or message), 5 signature check failed, 6 file not written.
 * Sessions and requests share one set of handles (S2JSInterface makes a session and uses it as the request).
 */
package standin;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import by.valvirix.d1bdg.s2mobile.D1ACrypto;

@Implements(D1ACrypto.class)
public class ShadowD1ACrypto {
    static final int ERR_PARAM = 1, ERR_PASSWORD = 2, ERR_FORMAT = 3, ERR_STATE = 4, ERR_VERIFY = 5, ERR_IO = 6;

    static class Request {
        final List<AttributeTypeAndValue> rdns = new ArrayList<>();
        final Map<ASN1ObjectIdentifier, Extension> extensions = new LinkedHashMap<>();
        Date notBefore, notAfter;
        PKCS10CertificationRequest body;
        KeyPair keyPair;
    }

    static class Session {
        PrivateKey key;
        X509Certificate[] chain;
        byte[] data;
        CMSSignedData cms;
        Request request;
    }

    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    static int nextSession = 1;

    //Replaces D1ACrypto's static initializer: there is no library to load; the static field it also sets is set here.
    @Implementation
    protected static void __staticInitializer__() {
        D1ACrypto.CERT_OID_CN = "2.5.4.3";
    }

    @Implementation
    protected void TLSInit(String logPath, String logLevel) {
    }

    @Implementation
    protected int CryptoInit(String tempFolderPath, String logLevel) {
        return 0;
    }

    @Implementation
    protected String CryptoLibVersion() {
        return "d1crypt-jni stand-in 1.0 (EC P-256, SHA-256, CMS; JDK + Bouncy Castle)";
    }

    @Implementation
    protected String TLSLibVersion() {
        return "d1crypt-jni TLS stand-in 1.0 (TLS 1.2/1.3 of the Java platform)";
    }

    //--- sessions: key, CMS ---

    @Implementation
    protected int CryptoCreateSession() {
        synchronized (sessions) {
            int id = nextSession++;
            sessions.put(id, new Session());
            return id;
        }
    }

    @Implementation
    protected int CryptoCloseSession(int session) {
        return sessions.remove(session) != null ? 0 : ERR_PARAM;
    }

    //Session 0 (S2JSInterface's "no session") is a default session, made when first used.
    static Session session(int id) {
        if (id == 0) return sessions.computeIfAbsent(0, k -> new Session());
        return sessions.get(id);
    }

    /** (session, container bytes, password): opens the container for signing. */
    @Implementation
    protected int CryptoSetPrivKey(int session, byte[] container, String password) {
        Session s = session(session);
        if (s == null || container == null || password == null) return ERR_PARAM;
        try {
            Epki e = Epki.read(container, password);
            s.key = e.key;
            s.chain = StandInTls.userChain(e);
            if (s.chain == null) s.chain = e.chain;
            return 0;
        } catch (Exception ex) {
            return ERR_PASSWORD;
        }
    }

    @Implementation
    protected int CryptoSetCMSData(int session, byte[] data) {
        Session s = session(session);
        if (s == null || data == null) return ERR_PARAM;
        s.data = data;
        return 0;
    }

    /** (session, hash OID, flags): CMS SignedData of the data, content encapsulated; SHA-256 whatever the OID. */
    @Implementation
    protected int CryptoSign(int session, String hashOid, int flags) {
        Session s = session(session);
        if (s == null) return ERR_PARAM;
        if (s.key == null || s.data == null) return ERR_STATE;
        try {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(StandInCA.BC).build())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm(s.key)).setProvider(StandInCA.BC).build(s.key), s.chain[0]));
            g.addCertificates(new JcaCertStore(Arrays.asList(s.chain)));
            s.cms = g.generate(new CMSProcessableByteArray(s.data), true);
            return 0;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    @Implementation
    protected int CryptoGetCMS(int session, D1ACrypto.D1ByteArray cms) {
        Session s = session(session);
        if (s == null) return ERR_PARAM;
        if (s.cms == null) return ERR_STATE;
        try {
            cms.Data = s.cms.getEncoded("DER");
            return 0;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    @Implementation
    protected int CryptoLoadCMS(int session, byte[] cms) {
        Session s = session(session);
        if (s == null || cms == null) return ERR_PARAM;
        try {
            s.cms = new CMSSignedData(StandInCA.der(cms));
            return 0;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    /** (session, time, chain flags): every signer's signature over the content, with its certificate in the message. */
    @Implementation
    @SuppressWarnings("unchecked")
    protected int CryptoVerify(int session, int time, int chainFlags) {
        Session s = session(session);
        if (s == null) return ERR_PARAM;
        if (s.cms == null) return ERR_STATE;
        try {
            int n = 0;
            for (SignerInformation si : s.cms.getSignerInfos().getSigners()) {
                Collection<X509CertificateHolder> c = s.cms.getCertificates().getMatches(si.getSID());
                if (c.isEmpty() || !si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(StandInCA.BC).build(c.iterator().next())))
                    return ERR_VERIFY;
                n++;
            }
            return n > 0 ? 0 : ERR_VERIFY;
        } catch (Exception e) {
            return ERR_VERIFY;
        }
    }

    @Implementation
    protected int CryptoGetCMSData(int session, D1ACrypto.D1ByteArray cms) {
        Session s = session(session);
        if (s == null) return ERR_PARAM;
        if (s.cms == null || s.cms.getSignedContent() == null) return ERR_STATE;
        cms.Data = (byte[]) s.cms.getSignedContent().getContent();
        return 0;
    }

    /**
     * (session, signer index from 0, kind, attribute OID, out) as GetMessageInfoDecoded passes them. Kinds: 0 the
     * signer's certificate (DER), 3 signature algorithm OID, 4 key algorithm OID, 14 hash algorithm OID, 15 hash
     * value, 6 / 7 the subject / issuer attribute with that OID (Tag = its ASN.1 string tag, Data in that
     * string's encoding: UTF-16BE for BMPString, UTF-8 otherwise).
     */
    @Implementation
    @SuppressWarnings("unchecked")
    protected int CryptoGetMessageInfo(int session, int signer, int kind, String oid, D1ACrypto.D1ByteArray out) {
        Session s = session(session);
        if (s == null) return ERR_PARAM;
        if (s.cms == null) return ERR_STATE;
        try {
            List<SignerInformation> signers = new ArrayList<>(s.cms.getSignerInfos().getSigners());
            if (signer < 0 || signer >= signers.size()) return ERR_PARAM;
            SignerInformation si = signers.get(signer);
            Collection<X509CertificateHolder> certs = s.cms.getCertificates().getMatches(si.getSID());
            X509CertificateHolder cert = certs.isEmpty() ? null : certs.iterator().next();
            out.Tag = 0;
            switch (kind) {
                case 0:
                    if (cert == null) return ERR_STATE;
                    out.Data = cert.getEncoded();
                    return 0;
                case 3:
                    out.Data = si.getEncryptionAlgOID().getBytes(StandardCharsets.UTF_8);
                    return 0;
                case 4:
                    if (cert == null) return ERR_STATE;
                    out.Data = cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId().getBytes(StandardCharsets.UTF_8);
                    return 0;
                case 14:
                    out.Data = si.getDigestAlgOID().getBytes(StandardCharsets.UTF_8);
                    return 0;
                case 15:
                    Attribute md = si.getSignedAttributes() == null ? null : si.getSignedAttributes().get(CMSAttributes.messageDigest);
                    if (md != null) out.Data = ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets();
                    else out.Data = MessageDigest.getInstance(si.getDigestAlgOID(), StandInCA.BC)
                            .digest((byte[]) s.cms.getSignedContent().getContent());
                    return 0;
                case 6:
                case 7:
                    if (cert == null) return ERR_STATE;
                    RDN[] rdns = (kind == 6 ? cert.getSubject() : cert.getIssuer()).getRDNs(new ASN1ObjectIdentifier(oid));
                    if (rdns.length == 0) return ERR_STATE;
                    ASN1Encodable v = rdns[0].getFirst().getValue();
                    if (!(v instanceof ASN1String)) return ERR_FORMAT;
                    out.Tag = v.toASN1Primitive().getEncoded()[0] & 0x1F;
                    out.Data = ((ASN1String) v).getString().getBytes(out.Tag == 30 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
                    return 0;
            }
            return ERR_PARAM;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    static String signatureAlgorithm(PrivateKey key) {
        return key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA";
    }

    //--- certificate requests (the request id is a session handle) ---

    static Request request(int id) {
        Session s = session(id);
        return s == null ? null : s.request;
    }

    /** (request, PKCS#10 DER or PEM, flags): a request whose subject and extensions seed the new one; empty = empty. */
    @Implementation
    protected int CryptoReqCreateFromBuffer(int req, byte[] reqBody, int flags) {
        Session s = session(req);
        if (s == null) return ERR_PARAM;
        Request r = new Request();
        if (reqBody != null && reqBody.length > 0) {
            try {
                PKCS10CertificationRequest p = new PKCS10CertificationRequest(StandInCA.der(reqBody));
                for (RDN rdn : p.getSubject().getRDNs())
                    r.rdns.addAll(Arrays.asList(rdn.getTypesAndValues()));
                Extensions exts = StandInCA.requestExtensions(p);
                if (exts != null)
                    for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                        if (oid.equals(Extension.privateKeyUsagePeriod)) {
                            PrivateKeyUsagePeriod period = PrivateKeyUsagePeriod.getInstance(exts.getExtensionParsedValue(oid));
                            if (period.getNotBefore() != null) r.notBefore = period.getNotBefore().getDate();
                            if (period.getNotAfter() != null) r.notAfter = period.getNotAfter().getDate();
                        } else r.extensions.put(oid, exts.getExtension(oid));
                    }
                r.body = p;
            } catch (Exception e) {
                return ERR_FORMAT;
            }
        }
        s.request = r;
        return 0;
    }

    /**
     * (request, OID, value, tag, flags): one subject attribute (replaces one with the same OID) as a string of
     * that ASN.1 tag (12 UTF8String, 30 BMPString, 19, 22, 18; others UTF8String). The bytes come as
     * S2JSInterface.ReqAddRDN passes them: UTF-16BE for tag 12, UTF-8 for the other tags.
     */
    @Implementation
    protected int CryptoReqAddRDN(int req, String oid, byte[] value, int valueEncoding, int flags) {
        Request r = request(req);
        if (r == null || value == null) return ERR_PARAM;
        ASN1ObjectIdentifier o;
        try {
            o = new ASN1ObjectIdentifier(oid);
        } catch (Exception e) {
            return ERR_PARAM;
        }
        String text = new String(value, valueEncoding == 12 ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
        ASN1Encodable v;
        switch (valueEncoding) {
            case 30: v = new DERBMPString(text); break;
            case 19: v = new DERPrintableString(text); break;
            case 22: v = new DERIA5String(text); break;
            case 18: v = new DERNumericString(text); break;
            default: v = new DERUTF8String(text);
        }
        AttributeTypeAndValue atv = new AttributeTypeAndValue(o, v);
        for (int i = 0; i < r.rdns.size(); i++)
            if (r.rdns.get(i).getType().equals(o)) {
                r.rdns.set(i, atv);
                return 0;
            }
        r.rdns.add(atv);
        return 0;
    }

    /**
     * (request, OID, value, tag, flags): an extension (non-critical). With tag 0, or when the bytes are one DER
     * value of that tag, they are the extension's DER value; otherwise they are the content of a value of that
     * universal tag (flag 16: the caller turned the text into UTF-16BE, which stays so only for BMPString).
     */
    @Implementation
    protected int CryptoReqAddExtension(int req, String oid, byte[] extValue, int valueEncoding, int flags) {
        Request r = request(req);
        if (r == null || extValue == null) return ERR_PARAM;
        try {
            ASN1ObjectIdentifier o = new ASN1ObjectIdentifier(oid);
            ASN1Primitive v = null;
            if (valueEncoding == 0 || (extValue.length > 0 && (extValue[0] & 0xFF) == valueEncoding)) {
                try {
                    v = ASN1Primitive.fromByteArray(extValue);
                } catch (Exception e) {
                    if (valueEncoding == 0) return ERR_FORMAT;
                }
            }
            if (v == null) {
                byte[] content = extValue;
                if ((flags & 16) != 0 && valueEncoding != 30)
                    content = new String(extValue, StandardCharsets.UTF_16BE).getBytes(StandardCharsets.UTF_8);
                v = ASN1Primitive.fromByteArray(tlv(valueEncoding, content));
            }
            r.extensions.put(o, new Extension(o, false, v.getEncoded("DER")));
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    static byte[] tlv(int tag, byte[] content) {
        byte[] len;
        int n = content.length;
        if (n < 128) len = new byte[]{(byte) n};
        else if (n < 256) len = new byte[]{(byte) 0x81, (byte) n};
        else len = new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        byte[] out = new byte[1 + len.length + n];
        out[0] = (byte) tag;
        System.arraycopy(len, 0, out, 1, len.length);
        System.arraycopy(content, 0, out, 1 + len.length, n);
        return out;
    }

    /**
     * (request, not before, not after, -, flags): the key's period, put in the request as privateKeyUsagePeriod.
     * Dates as yyyyMMddHHmmss[Z], yyMMddHHmmss[Z], yyyyMMdd, dd.MM.yyyy[ HH:mm:ss] or yyyy-MM-dd[THH:mm:ss], UTC;
     * an empty date is not set.
     */
    @Implementation
    protected int CryptoReqSetPeriod(int req, String notBefore, String notAfter, String crlDP, int flags) {
        Request r = request(req);
        if (r == null) return ERR_PARAM;
        try {
            r.notBefore = parseDate(notBefore);
            r.notAfter = parseDate(notAfter);
            return 0;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    static Date parseDate(String s) throws Exception {
        if (s == null || s.trim().isEmpty()) return null;
        s = s.trim();
        for (String f : new String[]{"yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss", "yyMMddHHmmss'Z'", "yyMMddHHmmss", "yyyyMMdd",
                "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d;
        }
        throw new Exception("bad date " + s);
    }

    /** (request, sign OID, flags, random 1, random 2): a new EC P-256 key pair (the randoms mixed in), signed PKCS#10. */
    @Implementation
    protected int CryptoReqBuild(int req, String signOid, int flags, byte[] random1, byte[] random2) {
        Request r = request(req);
        if (r == null) return ERR_PARAM;
        try {
            byte[] seed = new byte[(random1 == null ? 0 : random1.length) + (random2 == null ? 0 : random2.length)];
            if (random1 != null) System.arraycopy(random1, 0, seed, 0, random1.length);
            if (random2 != null) System.arraycopy(random2, 0, seed, seed.length - random2.length, random2.length);
            KeyPair kp = StandInCA.newKeyPair(seed);
            JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(subject(r), kp.getPublic());
            ExtensionsGenerator eg = new ExtensionsGenerator();
            for (Extension e : r.extensions.values()) eg.addExtension(e);
            if (r.notBefore != null || r.notAfter != null)
                eg.addExtension(Extension.privateKeyUsagePeriod, false, StandInCA.period(r.notBefore, r.notAfter));
            if (!eg.isEmpty()) b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, eg.generate());
            r.body = b.build(new JcaContentSignerBuilder(signatureAlgorithm(kp.getPrivate())).setProvider(StandInCA.BC).build(kp.getPrivate()));
            r.keyPair = kp;
            return 0;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    static X500Name subject(Request r) {
        RDN[] rdns = new RDN[r.rdns.size()];
        for (int i = 0; i < rdns.length; i++) rdns[i] = new RDN(r.rdns.get(i));
        return new X500Name(rdns);
    }

    /** (request, 1, out): the request's public key bits. */
    @Implementation
    protected int CryptoGetValue(int req, int mode, D1ACrypto.D1ByteArray value) {
        Request r = request(req);
        if (r == null || mode != 1) return ERR_PARAM;
        if (r.body == null) return ERR_STATE;
        value.Data = r.body.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        return 0;
    }

    @Implementation
    protected int CryptoReqGetBody(int req, D1ACrypto.D1ByteArray reqBody, int flags) {
        Request r = request(req);
        if (r == null) return ERR_PARAM;
        if (r.body == null) return ERR_STATE;
        try {
            reqBody.Data = r.body.getEncoded();
            return 0;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    @Implementation
    protected int CryptoReqSaveBody(int req, String fileName, int flags) {
        Request r = request(req);
        if (r == null) return ERR_PARAM;
        if (r.body == null) return ERR_STATE;
        try {
            Files.write(new File(fileName).toPath(), r.body.getEncoded());
            return 0;
        } catch (Exception e) {
            return ERR_IO;
        }
    }

    /**
     * (request, password, random, file name, flags) as S2JSInterface passes them: writes the built request's
     * private key as an .epki with a placeholder certificate (alias "key", see Epki).
     */
    @Implementation
    protected int CryptoSavePrivKey(int req, String password, byte[] random, String fileName, int flags) {
        Request r = request(req);
        if (r == null || password == null || fileName == null) return ERR_PARAM;
        if (r.keyPair == null) return ERR_STATE;
        try {
            X500Name name = r.rdns.isEmpty() ? new X500Name("CN=" + StandInCA.keyId(StandInCA.keyBits(r.keyPair.getPublic()))) : subject(r);
            Date now = new Date();
            X509Certificate placeholder = StandInCA.parseCert(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(now.getTime() - StandInCA.DAY), new Date(now.getTime() + 7300 * StandInCA.DAY), name, r.keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm(r.keyPair.getPrivate())).setProvider(StandInCA.BC)
                            .build(r.keyPair.getPrivate())).getEncoded());
            Epki.write(new File(fileName), r.keyPair.getPrivate(), new X509Certificate[]{placeholder}, false, password);
            return 0;
        } catch (Exception e) {
            return ERR_IO;
        }
    }

    @Implementation
    protected int CryptoReqRelease(int req) {
        Session s = session(req);
        if (s == null || s.request == null) return ERR_PARAM;
        s.request = null;
        return 0;
    }

    /** (file, null, 0, old password, new password): re-protects a container; a wrong old password leaves it as it was. */
    @Implementation
    protected int CryptoSetFilePrivKeyInfo(String fileName, byte[] keyLabel, int codeMode, String oldPassword, String newPassword) {
        if (fileName == null || oldPassword == null || newPassword == null) return ERR_PARAM;
        Epki e;
        try {
            e = Epki.read(Files.readAllBytes(new File(fileName).toPath()), oldPassword);
        } catch (Exception ex) {
            return ERR_PASSWORD;
        }
        try {
            Epki.write(new File(fileName), e.key, e.chain, e.hasCert, newPassword);
            return 0;
        } catch (Exception ex) {
            return ERR_IO;
        }
    }

    @Implementation
    protected byte[] CryptoGetRand(byte[] seedBuffer, int bytesCount) {
        SecureRandom r = new SecureRandom();
        if (seedBuffer != null) r.setSeed(seedBuffer);
        byte[] b = new byte[bytesCount];
        r.nextBytes(b);
        return b;
    }

    //--- TLS ---

    /** Opens the container: UserCert = its certificate (null for a container without one), Certs = the chain's others. */
    @Implementation
    protected int TLSImportEPKI(String fileName, String password, D1ACrypto.D1TLSCertificates d1Certs) {
        if (fileName == null || password == null || d1Certs == null) return ERR_PARAM;
        try {
            Epki e = Epki.read(Files.readAllBytes(new File(fileName).toPath()), password);
            d1Certs.UserCert = e.hasCert ? e.chain[0].getEncoded() : null;
            d1Certs.Certs = new byte[e.hasCert ? e.chain.length - 1 : 0][];
            for (int i = 0; i < d1Certs.Certs.length; i++) d1Certs.Certs[i] = e.chain[i + 1].getEncoded();
            return 0;
        } catch (Exception ex) {
            return ERR_PASSWORD;
        }
    }

    /** (container path, password, master key): connection 0; 0 = opened. */
    @Implementation
    protected int TLSAddMasterConnection(String containerPath, String password, byte[] masterKey) {
        StandInTls.Connection c = StandInTls.open(containerPath, password);
        if (c == null) return StandInTls.error(38);
        StandInTls.connections.put(0, c);
        return 0;
    }

    /** (container path, password, master key): a new numbered connection (> 0), 0 = not opened. */
    @Implementation
    protected int TLSAddConnection(String containerPath, String password, byte[] masterKey) {
        StandInTls.Connection c = StandInTls.open(containerPath, password);
        return c == null ? 0 : StandInTls.addConnection(c);
    }

    @Implementation
    protected int TLSRemoveConnection(int connection) {
        return StandInTls.connections.remove(connection) != null ? 0 : StandInTls.error(StandInTls.NOT_CONNECTED);
    }

    @Implementation
    protected int TLSAbort(int connection) {
        return StandInTls.abort(connection);
    }

    /** (host, port, path, method, headers "Name: value\r\n", body, response, connection, no-check flag). */
    @Implementation
    protected int TLSConnect(String host, int port, String path, String method, String headers, byte[] body,
                             D1ACrypto.TLSResponse resp, int connection, boolean noCheck) {
        int code = StandInTls.connect(host, port, path, method, headers, body, resp, connection, noCheck);
        resp.LibCode = code;
        return code;
    }

    //--- parsing ---

    @Implementation
    protected static int NativeGetCertInfo(String fileName, D1ACrypto.CertInfo ci) {
        try {
            return NativeGetCertInfoBin(Files.readAllBytes(new File(fileName).toPath()), ci);
        } catch (Exception e) {
            return ERR_IO;
        }
    }

    @Implementation
    protected static int NativeGetCertInfoBin(byte[] certBin, D1ACrypto.CertInfo ci) {
        if (certBin == null || ci == null) return ERR_PARAM;
        try {
            X509CertificateHolder h = new X509CertificateHolder(StandInCA.der(certBin));
            X509Certificate c = StandInCA.parseCert(certBin);
            ci.SN = hex(c.getSerialNumber());
            fillName(h.getSubject(), ci, true);
            fillName(h.getIssuer(), ci, false);
            fillKey(h.getSubjectPublicKeyInfo(), ci);
            ci.SignAlg = algorithmName(h.getSignatureAlgorithm());
            ci.validityNotBefore = utc(c.getNotBefore());
            ci.validityNotAfter = utc(c.getNotAfter());
            boolean selfSigned = false;
            if (h.getSubject().equals(h.getIssuer()))
                try {
                    c.verify(c.getPublicKey());
                    selfSigned = true;
                } catch (Exception e) {
                }
            ci.selfSigned = selfSigned;
            ci.issuerKeyId = selfSigned ? ci.subjectKeyId : "";
            if (h.getExtensions() != null) {
                AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(h.getExtensions());
                if (aki != null && aki.getKeyIdentifierOctets() != null) ci.issuerKeyId = StandInTls.hex(aki.getKeyIdentifierOctets());
                fillExtensions(h.getExtensions(), ci);
            }
            return 0;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    /** A request's subject, key, algorithms, extensions (key usage, ext. key usage); period only when it has one. */
    @Implementation
    protected static int NativeGetCSRInfo(String fileName, D1ACrypto.CertInfo ci) {
        if (fileName == null || ci == null) return ERR_PARAM;
        try {
            PKCS10CertificationRequest p = new PKCS10CertificationRequest(StandInCA.der(Files.readAllBytes(new File(fileName).toPath())));
            fillName(p.getSubject(), ci, true);
            fillKey(p.getSubjectPublicKeyInfo(), ci);
            ci.SignAlg = algorithmName(p.getSignatureAlgorithm());
            Extensions exts = StandInCA.requestExtensions(p);
            if (exts != null) {
                fillExtensions(exts, ci);
                if (exts.getExtension(Extension.privateKeyUsagePeriod) != null) {
                    PrivateKeyUsagePeriod period = PrivateKeyUsagePeriod.getInstance(exts.getExtensionParsedValue(Extension.privateKeyUsagePeriod));
                    if (period.getNotBefore() != null) ci.validityNotBefore = utc(period.getNotBefore().getDate());
                    if (period.getNotAfter() != null) ci.validityNotAfter = utc(period.getNotAfter().getDate());
                }
            }
            return 0;
        } catch (Exception e) {
            return ERR_FORMAT;
        }
    }

    /** The public key's bits from a certificate, a SubjectPublicKeyInfo or a PKCS#10 request (DER or PEM). */
    @Implementation
    protected static int NativeGetPublicKey(byte[] certBin, D1ACrypto.D1ByteArray key) {
        if (certBin == null || key == null) return ERR_PARAM;
        byte[] der = StandInCA.der(certBin);
        try {
            key.Data = new X509CertificateHolder(der).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            return 0;
        } catch (Exception e) {
        }
        try {
            key.Data = SubjectPublicKeyInfo.getInstance(der).getPublicKeyData().getBytes();
            return 0;
        } catch (Exception e) {
        }
        try {
            key.Data = new PKCS10CertificationRequest(der).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            return 0;
        } catch (Exception e) {
        }
        return ERR_FORMAT;
    }

    static void fillName(X500Name name, D1ACrypto.CertInfo ci, boolean subject) throws Exception {
        for (RDN rdn : name.getRDNs())
            for (AttributeTypeAndValue a : rdn.getTypesAndValues()) {
                String oid = a.getType().getId();
                String text = a.getValue() instanceof ASN1String ? ((ASN1String) a.getValue()).getString()
                        : "#" + StandInTls.hex(a.getValue().toASN1Primitive().getEncoded());
                if (subject) {
                    ci.subjectAddRDN(oid, text);
                    if (oid.equals(D1ACrypto.CERT_OID_CN)) ci.subjectCN = text;
                } else ci.issuerAddRDN(oid, text);
            }
    }

    static void fillKey(SubjectPublicKeyInfo spki, D1ACrypto.CertInfo ci) throws Exception {
        ci.PubKey = spki.getPublicKeyData().getBytes();
        ci.subjectKeyId = StandInCA.keyId(ci.PubKey);
        AlgorithmIdentifier alg = spki.getAlgorithm();
        if (alg.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey) && alg.getParameters() instanceof ASN1ObjectIdentifier) {
            ASN1ObjectIdentifier curve = (ASN1ObjectIdentifier) alg.getParameters();
            String name = NISTNamedCurves.getName(curve);
            if (name == null) name = ECNamedCurveTable.getName(curve);
            ci.PubKeyAlg = "EC " + (name != null ? name : curve.getId());
            ci.PubKeyAlgParams = curve.getId();
        } else if (alg.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
            ci.PubKeyAlg = "RSA " + RSAPublicKey.getInstance(spki.parsePublicKey()).getModulus().bitLength();
            ci.PubKeyAlgParams = "";
        } else {
            ci.PubKeyAlg = algorithmName(alg);
            ci.PubKeyAlgParams = alg.getParameters() == null ? "" : alg.getParameters().toString();
        }
    }

    static void fillExtensions(Extensions exts, D1ACrypto.CertInfo ci) {
        KeyUsage ku = KeyUsage.fromExtensions(exts);
        if (ku != null) {
            byte[] b = ku.getBytes();
            ci.keyUsage = (b.length > 0 ? (b[0] & 0xFF) << 8 : 0) | (b.length > 1 ? b[1] & 0xFF : 0);
        }
        ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(exts);
        if (eku != null)
            for (KeyPurposeId id : eku.getUsages()) ci.addExtKeyUsage(id.toOID().getId());
        for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
            Extension e = exts.getExtension(oid);
            byte[] value = e.getExtnValue().getOctets();
            ci.addExtensionBin(oid.getId(), e.isCritical(), value);
            try {
                ASN1Primitive p = ASN1Primitive.fromByteArray(value);
                if (p instanceof ASN1String) ci.extensions.get(ci.extensions.size() - 1).value = ((ASN1String) p).getString();
            } catch (Exception ex) {
            }
        }
    }

    static String algorithmName(AlgorithmIdentifier alg) {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(alg).replace("WITH", "with");
    }

    static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    //upper-case hex of a serial number, an even number of digits
    static String hex(BigInteger n) {
        String s = n.toString(16).toUpperCase();
        return (s.length() & 1) == 1 ? "0" + s : s;
    }
}
