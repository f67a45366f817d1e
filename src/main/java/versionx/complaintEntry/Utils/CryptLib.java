package versionx.complaintEntry.Utils;

import java.security.GeneralSecurityException;

/**
 * The app does not decrypt anything: decryptSimple always refuses, and CommonMethods.decryptData
 * returns null for it.
 */
public class CryptLib {

    public String decryptSimple(String value, String key, String iv) throws Exception {
        throw new GeneralSecurityException("decryption is not available");
    }
}
