package ch.keyon.security.provider.pkcs11.cipher.rsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import javax.crypto.Cipher;

/**
 * "RSA/ECB/PKCS1Padding" and "RSA/ECB/SSLDecrypt": a PKCS#11 key is used on the token
 * (RSA/ECB/HardwareRSA), any other RSA key in software (RSA/ECB/SoftRSA).
 */
public class DispatcherRSACipherSpiImpl extends SoftRSACipherSpiImpl {

    @Override
    protected Cipher getCipher(final int opmode, final Key key, final SecureRandom secureRandom) throws GeneralSecurityException {
        // Only a key that lives on the token goes to hardware; the software path rebuilds any
        // other RSA key.
        if (!(key instanceof PKCS11Key)) {
            return super.getCipher(opmode, key, secureRandom);
        }
        // This looks the cipher up by name, so the "PKCS11" provider must be registered.
        final Cipher cipher = Cipher.getInstance("RSA/ECB/HardwareRSA", "PKCS11");
        cipher.init(opmode, key, secureRandom);
        return cipher;
    }
}
