package ch.keyon.security.provider.pkcs11.util;

/**
 * Base64 encoding of bytes, as text.
 */
public final class Base64 {

  private Base64() {
  }

  public static String encodeBytes(byte[] bytes) {
    // This uses the standard alphabet with padding and no line breaks.
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Decodes the text; an invalid one throws IllegalArgumentException.
   */
  public static byte[] decode(String text) {
    // The basic decoder also treats line breaks as invalid.
    return java.util.Base64.getDecoder().decode(text);
  }
}
