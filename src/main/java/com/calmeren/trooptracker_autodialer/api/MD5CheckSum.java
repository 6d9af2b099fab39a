/*
 * Computes the MD5 digest of a file's bytes by streaming it in 1024-byte chunks, and returns the
 * digest either as raw bytes or as Base64 text without line breaks. Any I/O or digest failure is
 * thrown to the caller.
 */
package com.calmeren.trooptracker_autodialer.api;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5CheckSum {

    public static byte[] createChecksum(String filename) throws Exception {

        InputStream fis =  new FileInputStream(filename);
        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        do {
            // read returns -1 at end of file, which ends the loop; a read of zero bytes adds
            // nothing to the digest.
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);
        fis.close();
        return complete.digest();
    }

    // Base64 encoded MD5 digest of the file
    public static String getMD5Checksum(String filename) throws Exception {
        return Base64.encodeToString(createChecksum(filename), Base64.NO_WRAP);
    }

}
