/*
 * Encrypts a UTF-8 string and returns the IV followed by the ciphertext. The key is derived again
 * on every call. A missing key property or any cryptographic error is thrown as
 * IllegalStateException.
 */
package milerix.tools.security.aes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with a key that is the SHA-256 of the secret in the system property aes256.key. The
 * random IV is written before the ciphertext.
 */
public class AES256 {

  public static byte[] encryptData(String data) {
    String secret = System.getProperty("aes256.key");
    if (secret == null) {
      throw new IllegalStateException("The system property aes256.key is not set");
    }
    try {
      byte[] key =
          MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
      // Each call draws a new 16-byte IV, so the same text encrypts to different bytes each time;
      // a reader decrypts by taking the first 16 bytes as the IV.
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
      // The output length is 16 plus the padded length: a 20-byte input pads to 32, so the output
      // is 48 bytes.
      byte[] out = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
      return out;
    } catch (GeneralSecurityException e) {
      // The checked exception is wrapped, so callers do not have to declare it.
      throw new IllegalStateException(e);
    }
  }
}
