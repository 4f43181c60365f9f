package encoding;

/** URL-safe base64 of byte arrays as strings. */
public final class Base64 {

  private Base64() {}

  public static String encode(byte[] data) {
    return java.util.Base64.getUrlEncoder().encodeToString(data);
  }

  public static byte[] decode(String encoded) {
    return java.util.Base64.getUrlDecoder().decode(encoded);
  }
}
