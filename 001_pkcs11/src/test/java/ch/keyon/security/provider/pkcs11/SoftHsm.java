package ch.keyon.security.provider.pkcs11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.math.BigInteger;
import java.util.Date;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11AesSecretKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11SecretKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.aes.PKCS11AesAlgorithmParameterSpec;
import ch.keyon.security.provider.pkcs11.key.des3.PKCS11Des3AlgorithmParameterSpec;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAAlgorithmParameterSpec;

/**
 * Test helper: SoftHSM2 tokens in a fresh folder, and the provider's properties for them. The
 * module reads SOFTHSM2_CONF (set by the build) when it is initialized, so the tokens must be
 * made before the first use of the provider in the JVM.
 */
public final class SoftHsm {

  /**
   * The module path is fixed, so these tests need SoftHSM2 installed at exactly this location.
   */
  public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
  public static final String PIN = "1234";
  public static final String SO_PIN = "5678";

  private static Path m_tokenDir;

  private SoftHsm() {
  }

  private static String run(String... command) throws IOException, InterruptedException {
    // Error output is merged into the one stream read below, so a failing command's message ends
    // up in the exception and no unread pipe can stall the child.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    // SOFTHSM2_CONF must be set, because a null value makes this put throw NullPointerException.
    builder.environment().put("SOFTHSM2_CONF", System.getenv("SOFTHSM2_CONF"));
    Process process = builder.start();
    // All output is read before waitFor, since waiting first could hang once the child fills the
    // pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException(String.join(" ", command) + ": " + output);
    }
    return output;
  }

  /**
   * Makes a token with the given label and returns its serial number.
   */
  public static synchronized String token(String label) throws Exception {
    // This runs once per JVM: all tokens of a run share this folder, because the module reads the
    // file only when it is initialized.
    if (m_tokenDir == null) {
      m_tokenDir = Files.createTempDirectory("softhsm");
      Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")),
          "directories.tokendir = " + m_tokenDir + "\nobjectstore.backend = file\nlog.level = ERROR\n");
    }
    // --free puts the token in the first free slot, so every call adds one more token.
    run("softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin", SO_PIN, "--pin", PIN);
    // Each piece after the split holds one slot. The first piece whose label matches wins, so
    // reusing a label in one run returns the earlier token.
    for (String slot : run("softhsm2-util", "--show-slots").split("\nSlot ")) {
      // The whitespace required after the label keeps "proxy" from matching "proxy2".
      if (slot.matches("(?s).*Label:\\s+" + label + "\\s.*")) {
        // Only the serial is kept. With no Serial number line, the slot text comes back unchanged.
        return slot.replaceAll("(?s).*Serial number:\\s+(\\S+).*", "$1");
      }
    }
    throw new IOException("no token " + label);
  }

  /**
   * The provider's properties for the token with this serial number; extra lines are added as
   * "Name=value" of ch.keyon.security.provider.pkcs11.Name.
   */
  public static Properties properties(String serialNumber, String... extra) throws IOException {
    Properties properties = new Properties();
    properties.setProperty("ch.keyon.security.provider.pkcs11.ModuleName", MODULE);
    properties.setProperty("ch.keyon.security.provider.pkcs11.TokenSerialNumber", serialNumber);
    for (String line : extra) {
      // Each line is read as properties text, in ISO 8859-1 as Properties.load expects, so escapes
      // work: "Foo=bar" sets ch.keyon.security.provider.pkcs11.Foo. A later line overrides an
      // earlier one and the two set above.
      properties.load(new ByteArrayInputStream(("ch.keyon.security.provider.pkcs11." + line).getBytes(StandardCharsets.ISO_8859_1)));
    }
    return properties;
  }

  /**
   * A token RSA key pair of 2048 bits under the given label, from KeyPairGenerator "RSA".
   */
  public static KeyPair rsaKeyPair(Properties properties, String label) throws Exception {
    PKCS11RSAPublicKeyAttributes publicKeyAttributes = new PKCS11RSAPublicKeyAttributes(properties);
    publicKeyAttributes.setLabel(label);
    publicKeyAttributes.setModulusBits(2048);
    publicKeyAttributes.setPublicExponent(PKCS11RSAPublicKeyAttributes.PUBLIC_EXPONENT_FERMAT_4);
    PKCS11RSAPrivateKeyAttributes privateKeyAttributes = new PKCS11RSAPrivateKeyAttributes(properties);
    privateKeyAttributes.setLabel(label);
    PKCS11RSAAlgorithmParameterSpec spec = new PKCS11RSAAlgorithmParameterSpec();
    spec.setProperties(properties);
    spec.setPassword(PIN.toCharArray());
    spec.setRsaPublicKeyAttributes(publicKeyAttributes);
    spec.setRsaPrivateKeyAttributes(privateKeyAttributes);
    // This throws NoSuchProviderException unless "PKCS11" was registered first.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "PKCS11");
    generator.initialize(spec);
    return generator.generateKeyPair();
  }

  /**
   * A token AES key of 128 bits under the given label, from KeyGenerator "AES".
   */
  public static SecretKey aesKey(Properties properties, String label) throws Exception {
    PKCS11AesSecretKeyAttributes attributes = new PKCS11AesSecretKeyAttributes(properties);
    attributes.setLabel(label);
    PKCS11AesAlgorithmParameterSpec spec = new PKCS11AesAlgorithmParameterSpec();
    spec.setProperties(properties);
    spec.setPassword(PIN.toCharArray());
    spec.setAesSecretKeyAttributes(attributes);
    KeyGenerator generator = KeyGenerator.getInstance("AES", "PKCS11");
    generator.init(spec);
    return generator.generateKey();
  }

  /**
   * A token triple DES key under the given label, from KeyGenerator "DES3".
   */
  public static SecretKey des3Key(Properties properties, String label) throws Exception {
    PKCS11SecretKeyAttributes attributes = new PKCS11SecretKeyAttributes(properties);
    attributes.setLabel(label);
    PKCS11Des3AlgorithmParameterSpec spec = new PKCS11Des3AlgorithmParameterSpec();
    spec.setProperties(properties);
    spec.setPassword(PIN.toCharArray());
    spec.setSecretKeyAttributes(attributes);
    KeyGenerator generator = KeyGenerator.getInstance("DES3", "PKCS11");
    generator.init(spec);
    return generator.generateKey();
  }

  /**
   * A certificate for the public key, signed in software by the issuer's RSA key (its own for a CA).
   */
  public static X509Certificate certificate(String subject, PublicKey publicKey, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
    // The nanoTime serial differs between certificates of one run. Validity runs from 60000 ms
    // (one minute) back to 86400000 ms (one day) ahead.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(System.nanoTime()),
        new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=" + subject), publicKey);
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    // Signing is done by SunRsaSign in software, so issuerKey must be an RSA private key that
    // provider accepts.
    return new JcaX509CertificateConverter().setProvider("SUN").getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(issuerKey)));
  }

  /**
   * The properties as the stream a key store loads.
   */
  public static ByteArrayInputStream stream(Properties properties) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // store escapes values and adds a date comment line; the stream loads back as equal
    // properties.
    properties.store(out, null);
    return new ByteArrayInputStream(out.toByteArray());
  }
}
