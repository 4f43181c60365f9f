package errors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageExceptionTest {

  @Test
  public void carriesItsMessage() {
    try {
      throw new MessageException("no route");
    } catch (RuntimeException e) {
      assertEquals("no route", e.getMessage());
    }
  }
}
