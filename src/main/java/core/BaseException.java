package core;

/** The base of the library's own exceptions. */
public class BaseException extends RuntimeException {

  public BaseException(String message) {
    super(message);
  }
}
