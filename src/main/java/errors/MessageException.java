package errors;

import core.BaseException;

/**
 * Carries only a message.
 */
public class MessageException extends BaseException {

  public MessageException(String message) {
    super(message);
  }
}
