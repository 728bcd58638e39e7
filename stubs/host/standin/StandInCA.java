/*
 * Stand-in certification authority for tests and the stand-in server. The real service's CA and the native
 * library d1crypt-jni (not rebuildable here) use the national STB algorithms; here they are replaced by
 * standard EC P-256 / SHA-256 / X.509 / PKCS#10 made with the JDK and Bouncy Castle.
 * Makes a self-signed CA, issues server certificates for DNS names and user certificates (for a public key
 * or from a PKCS#10 request), and writes a user's key container .epki (see Epki). Key ids (SKI / AKI) are
 * the SHA-1 of the public key's bits, as the app's stores use them. Also holds the X.509 helpers the
 * native library stand-in shares.
 */
package standin;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class StandInCA {
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    static final SecureRandom RANDOM = new SecureRandom();
    static final long DAY = 24L * 3600 * 1000;

    public final KeyPair keyPair;
    public final X509Certificate cert;
    static StandInCA shared;

    /**
     * The one CA of this JVM (the stand-in server's, and the users' of the tests), the same in every Robolectric
     * sandbox: each sandbox loads its own copy of this class, so the key and certificate are kept as bytes in the
     * system properties, which all class loaders share.
     */
    public static synchronized StandInCA shared() throws Exception {
        if (shared != null) return shared;
        Properties props = System.getProperties();
        synchronized (props) {
            byte[][] kept = (byte[][]) props.get("standin.ca");
            if (kept == null) {
                shared = new StandInCA("Stand-in CA");
                props.put("standin.ca", new byte[][]{shared.keyPair.getPublic().getEncoded(),
                        shared.keyPair.getPrivate().getEncoded(), shared.cert.getEncoded()});
            } else shared = new StandInCA(kept);
        }
        return shared;
    }

    StandInCA(byte[][] kept) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("EC", BC);
        keyPair = new KeyPair(kf.generatePublic(new X509EncodedKeySpec(kept[0])),
                kf.generatePrivate(new PKCS8EncodedKeySpec(kept[1])));
        cert = parseCert(kept[2]);
    }

    /** A self-signed CA "CN=<cn>" valid from yesterday for ten years. */
    public StandInCA(String cn) throws Exception {
        keyPair = newKeyPair(null);
        X500Name name = new X500Name("CN=" + cn);
        Date now = new Date();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, serial(), new Date(now.getTime() - DAY),
                new Date(now.getTime() + 3650 * DAY), name, keyPair.getPublic());
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(keyPair.getPublic()));
        cert = sign(b, keyPair.getPrivate());
    }

    /** A server certificate for the DNS names (CN = the first), server authentication, valid two years. */
    public X509Certificate issueServer(KeyPair kp, String... dnsNames) throws Exception {
        GeneralName[] names = new GeneralName[dnsNames.length];
        for (int i = 0; i < dnsNames.length; i++) names[i] = new GeneralName(GeneralName.dNSName, dnsNames[i]);
        Date now = new Date();
        X509v3CertificateBuilder b = builder(new X500Name("CN=" + dnsNames[0]), kp.getPublic(),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 730 * DAY));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        return sign(b, keyPair.getPrivate());
    }

    /**
     * A user certificate for the key: subject as "CN=...,O=...,C=BY" (RFC 4514, non-ASCII values become
     * UTF8String), key usage digitalSignature + nonRepudiation, ext. key usage client auth + e-mail.
     */
    public X509Certificate issueUser(PublicKey key, String subject, Date notBefore, Date notAfter) throws Exception {
        X509v3CertificateBuilder b = builder(new X500Name(subject), key, notBefore, notAfter);
        addUserUsage(b);
        return sign(b, keyPair.getPrivate());
    }

    /**
     * A user certificate from a PKCS#10 request (DER or PEM): its subject, key and requested extensions; the
     * requested period (privateKeyUsagePeriod) if there is one, else from yesterday for a year.
     */
    public X509Certificate issueUser(byte[] pkcs10) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(der(pkcs10));
        Date notBefore = new Date(System.currentTimeMillis() - DAY), notAfter = new Date(notBefore.getTime() + 366 * DAY);
        Extensions exts = requestExtensions(req);
        if (exts != null && exts.getExtension(Extension.privateKeyUsagePeriod) != null) {
            PrivateKeyUsagePeriod p = PrivateKeyUsagePeriod.getInstance(exts.getExtensionParsedValue(Extension.privateKeyUsagePeriod));
            if (p.getNotBefore() != null) notBefore = p.getNotBefore().getDate();
            if (p.getNotAfter() != null) notAfter = p.getNotAfter().getDate();
        }
        PublicKey key = new JcaPKCS10CertificationRequest(req).setProvider(BC).getPublicKey();
        X509v3CertificateBuilder b = builder(req.getSubject(), key, notBefore, notAfter);
        boolean usage = false;
        if (exts != null)
            for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
                if (oid.equals(Extension.privateKeyUsagePeriod) || oid.equals(Extension.subjectKeyIdentifier)
                        || oid.equals(Extension.authorityKeyIdentifier)) continue;
                if (oid.equals(Extension.keyUsage) || oid.equals(Extension.extendedKeyUsage)) usage = true;
                b.addExtension(exts.getExtension(oid));
            }
        if (!usage) addUserUsage(b);
        return sign(b, keyPair.getPrivate());
    }

    /** Writes the user's key container: the key with the chain user certificate, this CA. */
    public void writeEpki(File file, PrivateKey key, X509Certificate userCert, String password) throws Exception {
        Epki.write(file, key, new X509Certificate[]{userCert, cert}, true, password);
    }

    /** A new EC P-256 key pair; the given random (or null) is mixed into the generator. */
    public static KeyPair newKeyPair(byte[] seed) throws Exception {
        SecureRandom r = new SecureRandom();
        if (seed != null) r.setSeed(seed);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("secp256r1"), r);
        return g.generateKeyPair();
    }

    /** The public key's bits (the BIT STRING of SubjectPublicKeyInfo). */
    public static byte[] keyBits(PublicKey key) {
        return SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
    }

    /** The key id the app uses: upper-case hex SHA-1 of the key's bits. */
    public static String keyId(byte[] keyBits) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(keyBits)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public static X509Certificate parseCert(byte[] data) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new java.io.ByteArrayInputStream(der(data)));
    }

    /** DER from DER or PEM ("-----BEGIN ...-----" base64 "-----END ...-----"). */
    public static byte[] der(byte[] data) {
        String s = new String(data, 0, Math.min(data.length, 64), StandardCharsets.ISO_8859_1).trim();
        if (!s.startsWith("-----BEGIN")) return data;
        StringBuilder b64 = new StringBuilder();
        for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\r?\n"))
            if (!line.startsWith("-----")) b64.append(line.trim());
        return Base64.getDecoder().decode(b64.toString());
    }

    static Extensions requestExtensions(PKCS10CertificationRequest req) {
        for (Attribute a : req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
            return Extensions.getInstance(a.getAttrValues().getObjectAt(0));
        return null;
    }

    X509v3CertificateBuilder builder(X500Name subject, PublicKey key, Date notBefore, Date notAfter) throws Exception {
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(cert, serial(), notBefore, notAfter, subject, key);
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(keyPair.getPublic()));
        return b;
    }

    static void addUserUsage(X509v3CertificateBuilder b) throws Exception {
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.extendedKeyUsage, false,
                new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}));
    }

    static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
        return parseCert(b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(key)).getEncoded());
    }

    static BigInteger serial() {
        return new BigInteger(63, RANDOM).setBit(62);
    }

    static ASN1Encodable period(Date notBefore, Date notAfter) {
        List<ASN1Encodable> v = new ArrayList<>();
        if (notBefore != null) v.add(new DERTaggedObject(false, 0, new ASN1GeneralizedTime(notBefore)));
        if (notAfter != null) v.add(new DERTaggedObject(false, 1, new ASN1GeneralizedTime(notAfter)));
        return new DERSequence(v.toArray(new ASN1Encodable[0]));
    }
}
