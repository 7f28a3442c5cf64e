package elbelor.etc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 text cipher. The first 16 characters of the key string are both the key and the IV,
 * so the same plain text always gives the same Base64 cipher text (stored passwords are compared in SQL).
 */
public class AES128Util {
  private final SecretKeySpec keySpec;
  private final IvParameterSpec ivSpec;

  public AES128Util(String key) {
    byte[] k = key.substring(0, 16).getBytes(StandardCharsets.UTF_8);
    byte[] b16 = new byte[16];
    System.arraycopy(k, 0, b16, 0, Math.min(16, k.length));
    keySpec = new SecretKeySpec(b16, "AES");
    ivSpec = new IvParameterSpec(b16);
  }

  public String aesEncode(String plain) {
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
      return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException("AES encode failed", e);
    }
  }

  public String aesDecode(String cipher) {
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
      return new String(c.doFinal(Base64.getDecoder().decode(cipher)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException("AES decode failed", e);
    }
  }
}
