/*
 * Creates a root CA key pair and certificate plus a server certificate for one IP address signed
 * by that root, stores the server key with its two-certificate chain in a keystore under the IP as
 * alias, and writes the root certificate as a PEM file in the same directory. generate runs key
 * generation first, which also registers the Bouncy Castle provider that the certificate builders
 * and converters later look up by name. validate reads the same two fixed file names back, checks
 * the root certificate's dates and looks for the IP alias in the keystore. All state is in static
 * constants, and the full generate is synchronized on the class.
 */
package com.huawei.thor.pki;

import com.huawei.thor.profiler.tls.SslEngineFactory;
import com.huawei.thor.util.RestrictedFileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DrbgParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * generate self-signed ssl/tls with bc provider from java security.
 */
@Slf4j
public class SelfSignedCertGenerator {
    public static final String SERVER_KEY_ID = "zlfAJcxYgUHCyTib380EpYMKfpBphtkY";

    /**
     * name of the keystore file.
     */
    public static final String KEY_STORE_FILE_NAME = "ZJwvl4kEXXjr0KS6WnDL8HxGi1ORFKNi";

    /**
     * name of the root certificate file.
     */
    public static final String ROOT_CERT_FILE_NAME = "7d9532e2-2201-40e3-b2a3-99ee820d81fc";

    /**
     * Keystore format used both when an existing file is reloaded and when it is rewritten in
     * exportBundleToKeyStore.
     */
    private static final String KEY_STORE_TYPE = "jks";

    private static final String KEY_PAIR_ALGORITHM = "RSA";

    /**
     * RSA modulus length in bits for both the root and the server key pair; each generate call
     * makes two fresh pairs of this size.
     */
    private static final int KEY_SIZE = 3072;

    /**
     * One signature algorithm name serves both the self-signed root and the server certificate
     * signed by the root key.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA384WITHRSA";

    /**
     * Set as the PKCS#12 friendly-name bag attribute on the root private key, and used as the
     * alias in the log message when the PEM export fails.
     */
    private static final String ROOT_CERTIFICATE_NAME = "Profiler Root Certificate";

    private static final String SERVER_CERTIFICATE_NAME = "Profiler Server Certificate";

    /**
     * Shared distinguished-name prefix; the root names append an OU and the server subject appends
     * a CN.
     */
    private static final String X500_NAME_PREFIX = "C=CN, ST=Shanghai, L=Shanghai, O=Example Org," +
            " OU=Platform Group, OU=DevKit for Java";

    /**
     * Root issuer and subject are the same string, which makes the root self-issued; createCert
     * also uses this issuer, so the server certificate's issuer matches the root subject.
     */
    private static final String ROOT_CERT_ISSUER = X500_NAME_PREFIX + ", OU=Profiler Root Certificate";

    private static final String ROOT_CERT_SUBJECT = X500_NAME_PREFIX + ", OU=Profiler Root Certificate";

    private static final String SERVER_CERT_ISSUER = X500_NAME_PREFIX + ", OU=Profiler Root Certificate";

    private static final String SERVER_CERT_SUBJECT = X500_NAME_PREFIX + ", CN=Profiler Server Certificate";

    /**
     * Used by the shorter generate overload and as the fallback in getCertValid for units other
     * than DAYS, MONTHS and YEARS.
     */
    private static final Period CERT_DEFAULT_VALID_YEARS = Period.ofYears(20);

    /**
     * Builds the CA certificate with non-critical extensions: keyCertSign and digitalSignature
     * usage, serverAuth and clientAuth purposes, and CA=true with no path length limit. It signs
     * with its own private key through the Bouncy Castle provider, then checks dates and signature
     * so a bad certificate throws before anything is written.
     */
    private static Certificate createRootCert(PublicKey publicKey, PrivateKey privateKey,
                                              Date notBefore, Date notAfter) throws Exception {
        // The serial is a fresh non-negative random value of up to 160 bits from a DRBG
        // instantiated at 256-bit strength with prediction resistance; a new SecureRandom is
        // created for each certificate.
        X509v3CertificateBuilder certificateBuilder =
                new JcaX509v3CertificateBuilder(
                    new X500Name(ROOT_CERT_ISSUER),
                    new BigInteger(160,
                            SecureRandom.getInstance("DRBG", DrbgParameters.instantiation(256,
                                    DrbgParameters.Capability.PR_AND_RESEED, null))),
                    notBefore,
                    notAfter,
                    new X500Name(ROOT_CERT_SUBJECT),
                    publicKey);
        KeyUsage keyUsage = new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature);
        certificateBuilder.addExtension(Extension.keyUsage, false, keyUsage.getEncoded());
        ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(
                new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth});
        certificateBuilder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage.getEncoded());
        BasicConstraints basicConstraints = new BasicConstraints(true);
        certificateBuilder.addExtension(Extension.basicConstraints, false, basicConstraints.getEncoded());

        // The provider must already be registered in Security; generate ensures this by calling
        // generateKeyPair before any certificate is built.
        ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .build(privateKey);
        X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
        X509Certificate certificate = new JcaX509CertificateConverter()
                .setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(certificateHolder);
        certificate.checkValidity(new Date());
        certificate.verify(publicKey);
        return certificate;
    }

    /**
     * Builds the leaf certificate for one IP, issued under the root name and signed with the
     * signer's private key. It carries digitalSignature and keyEncipherment usage, a single
     * purpose, the IP as its only subject alternative name, CA=false, and key identifiers for both
     * its own key and the signer key.
     */
    private static Certificate createCert(CertData certData) throws Exception {
        X509v3CertificateBuilder certificateBuilder =
                new JcaX509v3CertificateBuilder(
                        new X500Name(ROOT_CERT_ISSUER),
                        new BigInteger(160,
                                SecureRandom.getInstance("DRBG", DrbgParameters.instantiation(256,
                                        DrbgParameters.Capability.PR_AND_RESEED, null))),
                        certData.getNotBefore(),
                        certData.getNotAfter(),
                        new X500Name(SERVER_CERT_SUBJECT),
                        certData.getPublicKey());
        KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        certificateBuilder.addExtension(Extension.keyUsage, false, keyUsage.getEncoded());
        // generate is the only caller and always passes isClientMode false, so certificates
        // produced here carry serverAuth only.
        KeyPurposeId keyPurposeId = certData.isClientMode() ? KeyPurposeId.id_kp_clientAuth :
                KeyPurposeId.id_kp_serverAuth;
        ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(keyPurposeId);
        certificateBuilder.addExtension(Extension.extendedKeyUsage, false, extendedKeyUsage.getEncoded());
        // GeneralName with the iPAddress tag parses the string as an IPv4 or IPv6 literal; a
        // hostname or a malformed address makes the constructor throw, which generate turns into a
        // SecurityException.
        DERSequence subjectAlternativeNames = new DERSequence(new ASN1Encodable[]{
                new GeneralName(GeneralName.iPAddress, certData.getIp())});
        certificateBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);
        BasicConstraints basicConstraints = new BasicConstraints(false);
        certificateBuilder.addExtension(Extension.basicConstraints, false, basicConstraints.getEncoded());

        JcaX509ExtensionUtils jcaX509ExtensionUtils = new JcaX509ExtensionUtils();
        // Both identifiers hash a public key; taking the authority identifier from the signer key
        // ties this certificate to the root key that signs it below.
        certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false,
                jcaX509ExtensionUtils.createSubjectKeyIdentifier(certData.getPublicKey()));
        certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false,
                jcaX509ExtensionUtils.createAuthorityKeyIdentifier(certData.getSignerPublicKey()));

        ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .build(certData.getSignerPrivateKey());
        X509CertificateHolder certificateHolder = certificateBuilder.build(contentSigner);
        X509Certificate certificate = new JcaX509CertificateConverter()
            .setProvider(BouncyCastleProvider.PROVIDER_NAME)
            .getCertificate(certificateHolder);
        // Throws when now lies outside the window; for example, valid 0 with DAYS gives notAfter
        // equal to the start of generate, which is already past here, so
        // CertificateExpiredException ends generation. verify then checks the signature against
        // the root public key.
        certificate.checkValidity(new Date());
        certificate.verify(certData.getSignerPublicKey());
        return certificate;
    }

    /**
     * Returns null instead of throwing when RSA or the provider is unavailable; generate checks
     * for null and stops.
     */
    private static KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            // Registers the provider only when none with that name is present, so repeated calls
            // don't add more instances.
            if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_PAIR_ALGORITHM,
                    BouncyCastleProvider.PROVIDER_NAME);
            keyPairGenerator.initialize(KEY_SIZE);
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            log.error("failed to create key pair. stack trace : ", e);
        }
        return keyPair;
    }

    /**
     * validate server cert for ip.
     *
     * @param pkiDirPath directory path of the keystore and the certificate.
     * @param storePassword password for the keystore.
     * @param ip ip address.
     * @return true if the key store is valid or false.
     */
    public static boolean validate(String pkiDirPath, char[] storePassword, String ip) {
        // A null pkiDirPath or ip escapes as NullPointerException rather than returning false,
        // because only certificate and keystore exceptions are caught below.
        try {
            Objects.requireNonNull(pkiDirPath, "none pki path");
            Objects.requireNonNull(ip, "none ip");
            // An empty password or IP gives false before any file is touched.
            if (storePassword.length == 0 || ip.isEmpty()) {
                return false;
            }

            Path keystorePath = Paths.get(pkiDirPath, KEY_STORE_FILE_NAME);
            Path certificatePath = Paths.get(pkiDirPath, ROOT_CERT_FILE_NAME);
            // Both file names are fixed constants, so validate must get the same directory that
            // generate wrote to.
            if (!Files.exists(certificatePath) || !Files.exists(keystorePath)) {
                return false;
            }

            // Only the root certificate's dates are checked; an empty load result or a non-X509
            // certificate skips the check, while expired or not-yet-valid dates land in the catch
            // and give false.
            Certificate certificate = SslEngineFactory.getInstance().loadCertificate(certificatePath.toString())
                    .orElse(null);
            if (certificate instanceof X509Certificate) {
                ((X509Certificate) certificate).checkValidity(new Date());
            }
            KeyStore keyStore = SslEngineFactory.getInstance().loadKeyStore(storePassword, keystorePath.toString())
                    .orElse(null);
            return keyStore != null && keyStore.containsAlias(ip);
        } catch (CertificateNotYetValidException | CertificateExpiredException | KeyStoreException e) {
            log.warn("certificate/keystore is not valid. stack trace : ", e);
            return false;
        }
    }

    /**
     * generate a certificate for the ip using the default certificate period.
     *
     * @param pkiDirPath directory path of the keystore and the certificate.
     * @param storePassword password for the keystore.
     * @param ip ip address.
     * @throws SecurityException if there is an error when generating the certificate.
     */
    public static void generate(String pkiDirPath, char[] storePassword, String ip) {
        // using default period
        generate(pkiDirPath, storePassword, ip, CERT_DEFAULT_VALID_YEARS.getYears(), ChronoUnit.YEARS);
    }

    /**
     * generate ssl/tls for server authentication self-signed using bc provider.
     *
     * @param pkiDirPath directory path of the keystore and the certificate.
     * @param storePassword password for the keystore.
     * @param ip ip address.
     * @param valid the length of the period that the certificate is valid for.
     * @param unit the unit of that period. only DAYS/MONTHS/YEARS are supported, others fall back to the default.
     */
    public static synchronized void generate(String pkiDirPath, char[] storePassword,
                                             String ip, int valid, ChronoUnit unit) {
        // Synchronization on the class keeps two calls from interleaving the read and rewrite of
        // the same keystore file. If either key pair is null, the method logs and returns without
        // writing or throwing.
        try {
            KeyPair rootKeyPair = generateKeyPair();
            KeyPair keypair = generateKeyPair();
            if (rootKeyPair == null || keypair == null) {
                log.error("rootKeyPair or keypair is null");
                return;
            }
            PrivateKey rootPrivateKey = rootKeyPair.getPrivate();
            PublicKey rootPublicKey = rootKeyPair.getPublic();
            // Bag attributes are set before the keys go into certificates and the keystore.
            updateBagAttribute(rootPrivateKey, rootPublicKey, ROOT_CERTIFICATE_NAME);
            PublicKey serverPublicKey = keypair.getPublic();
            PrivateKey serverPrivateKey = keypair.getPrivate();
            updateBagAttribute(serverPrivateKey, serverPublicKey, SERVER_CERTIFICATE_NAME);

            // notBefore is a day back, so checkValidity already passes for a verifier whose clock
            // is up to a day behind; notAfter counts from today, for example the default 20 YEARS
            // from 14:00 today ends at 14:00 on the same calendar day twenty years later.
            LocalDateTime today = LocalDateTime.now();
            LocalDateTime yesterday = today.minusDays(1);
            Date notBefore = Date.from(yesterday.atZone(ZoneId.systemDefault()).toInstant());
            Date notAfter = getCertValid(today, valid, unit);

            // The server certificate and the root use the same window, so the leaf never outlives
            // its issuer.
            Certificate serverCertificate = createCert(CertData.builder()
                    .ip(ip)
                    .publicKey(serverPublicKey)
                    .signerPublicKey(rootPublicKey)
                    .signerPrivateKey(rootPrivateKey)
                    .isClientMode(false)
                    .notBefore(notBefore)
                    .notAfter(notAfter)
                    .build());
            Certificate rootCertificate = createRootCert(rootPublicKey, rootPrivateKey, notBefore, notAfter);

            String exportedKeystorePath = Paths.get(pkiDirPath, KEY_STORE_FILE_NAME).toString();
            String exportedCertificatePath = Paths.get(pkiDirPath, ROOT_CERT_FILE_NAME).toString();
            // The chain is ordered leaf first and root second, as KeyStore.setKeyEntry expects.
            // The keystore is written before the PEM file, so a PEM failure leaves the new
            // keystore next to whatever root file was there before.
            exportBundleToKeyStore(ip, exportedKeystorePath, new Certificate[]{serverCertificate, rootCertificate},
                    serverPrivateKey, storePassword);
            exportCertificate(ROOT_CERTIFICATE_NAME, exportedCertificatePath, rootCertificate);
        } catch (Exception e) {
            // Any failure, including a SecurityException from the exporters, is logged and
            // rethrown as SecurityException.
            log.warn("generate certificate failed", e);
            throw new SecurityException("generate certificate failed .", e);
        }
    }

    /**
     * Failures are logged and thrown as SecurityException, so generate fails when the PEM file could not be written.
     */
    private static void exportCertificate(String alias, String path, Certificate certificate) {
        // Files.newOutputStream creates or truncates the file. The writer emits one CERTIFICATE
        // block holding the DER encoding, and access is restricted only after the content has been
        // flushed.
        try (PemWriter pemWriter = new PemWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(path)),
                StandardCharsets.UTF_8))) {
            PemObject pemObject = new PemObject("CERTIFICATE", certificate.getEncoded());
            pemWriter.writeObject(pemObject);
            pemWriter.flush();
            RestrictedFileUtils.restrictSecurityFileAccess(path);
        } catch (IOException | CertificateException e) {
            log.error("failed to export certificate {}. stack trace : ", alias, e);
            throw new SecurityException("failed to export certificate.", e);
        }
    }

    /**
     * Failures are logged and thrown as SecurityException, so generate fails when the keystore could not be
     * written.
     */
    private static void exportBundleToKeyStore(String alias, String path, Certificate[] chain,
                                               PrivateKey privateKey, char[] password) {
        try {
            KeyStore store = KeyStore.getInstance(KEY_STORE_TYPE);

            // An existing keystore is loaded first so that entries under other aliases survive.
            // Any IOException, including a missing file or a wrong password, falls back to an
            // empty store, which then replaces the file.
            try (FileInputStream fis = new FileInputStream(path)) {
                store.load(fis, password);
            } catch (IOException e) {
                store.load(null, null);
            }

            try (FileOutputStream fos = new FileOutputStream(path)) {
                // setKeyEntry replaces an existing entry with the same alias, so generating again
                // for an IP swaps its key and chain. The same password protects both the entry and
                // the store.
                store.setKeyEntry(alias, privateKey, password, chain);
                store.store(fos, password);
            }

            RestrictedFileUtils.restrictSecurityFileAccess(path);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            log.error("failed to export key/certificate chain for {}. stack trace : ", alias, e);
            throw new SecurityException("failed to export key/certificate chain.", e);
        }
    }

    /**
     * Only keys that implement the Bouncy Castle bag-attribute interface get a friendly name, as a
     * BMPString, and a local key id equal to the subject key identifier of the matching public
     * key. Other keys are left untouched, and a hashing failure is only logged so generation
     * continues.
     */
    private static void updateBagAttribute(PrivateKey target, PublicKey publicKey, String friendlyName) {
        if (target instanceof PKCS12BagAttributeCarrier) {
            try {
                JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
                PKCS12BagAttributeCarrier bagAttr = (PKCS12BagAttributeCarrier) target;
                bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName,
                        new DERBMPString(friendlyName));
                bagAttr.setBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
                        extensionUtils.createSubjectKeyIdentifier(publicKey));
            } catch (NoSuchAlgorithmException e) {
                log.warn("failed to add bag attribute for {}. stack trace : ", friendlyName, e);
            }
        }
    }

    /**
     * A null today falls back to now. Any unit other than DAYS, MONTHS or YEARS uses the 20-year
     * default with a warning; for example, HOURS with valid 5 gives today plus 20 years. A
     * negative valid moves notAfter before now, so certificate creation throws. The result uses
     * the system zone, like notBefore.
     */
    private static Date getCertValid(LocalDateTime today, int valid, ChronoUnit unit) {
        LocalDateTime tmp = today;
        if (tmp == null) {
            tmp = LocalDateTime.now();
        }

        switch (unit) {
            case DAYS:
                tmp = tmp.plusDays(valid);
                break;
            case MONTHS:
                tmp = tmp.plusMonths(valid);
                break;
            case YEARS:
                tmp = tmp.plusYears(valid);
                break;
            default:
                tmp = tmp.plusYears(CERT_DEFAULT_VALID_YEARS.getYears());
                log.warn("period {} {} of the certificate to be created is invalid, ignored. using the default one.",
                        valid, unit);
        }
        return Date.from(tmp.atZone(ZoneId.systemDefault()).toInstant());
    }
}
