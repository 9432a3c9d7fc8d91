package ch.keyon.security.provider.pkcs11.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOUtils {

  private IOUtils() {
  }

  /**
   * Closes the stream, if any, and ignores an error while closing.
   */
  public static void close(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // An IOException from close is dropped here and has no other effect.
        e.getMessage();
      }
    }
  }
}
