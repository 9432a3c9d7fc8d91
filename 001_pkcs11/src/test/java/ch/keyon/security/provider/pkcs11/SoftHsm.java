package ch.keyon.security.provider.pkcs11;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Test helper: SoftHSM2 tokens in a fresh folder, and the provider's properties for them. The
 * module reads SOFTHSM2_CONF (set by the build) when it is initialized, so the tokens must be
 * made before the first use of the provider in the JVM.
 */
public final class SoftHsm {

  public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
  public static final String PIN = "1234";
  public static final String SO_PIN = "5678";

  private static Path m_tokenDir;

  private SoftHsm() {
  }

  private static String run(String... command) throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    builder.environment().put("SOFTHSM2_CONF", System.getenv("SOFTHSM2_CONF"));
    Process process = builder.start();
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
    if (m_tokenDir == null) {
      m_tokenDir = Files.createTempDirectory("softhsm");
      Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")),
          "directories.tokendir = " + m_tokenDir + "\nobjectstore.backend = file\nlog.level = ERROR\n");
    }
    run("softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin", SO_PIN, "--pin", PIN);
    for (String slot : run("softhsm2-util", "--show-slots").split("\nSlot ")) {
      if (slot.matches("(?s).*Label:\\s+" + label + "\\s.*")) {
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
      properties.load(new ByteArrayInputStream(("ch.keyon.security.provider.pkcs11." + line).getBytes(StandardCharsets.ISO_8859_1)));
    }
    return properties;
  }

  /**
   * The properties as the stream a key store loads.
   */
  public static ByteArrayInputStream stream(Properties properties) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    properties.store(out, null);
    return new ByteArrayInputStream(out.toByteArray());
  }
}
