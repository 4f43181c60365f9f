package common;

public final class Preconditions {

  private Preconditions() {}

  /** Throws a NullPointerException when the reference is null. */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException("null reference");
    }
    return reference;
  }
}
