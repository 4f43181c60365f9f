package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import events.Event;
import events.Notification;
import org.junit.Test;
import policy.MessageFilter;

public class FilterFactoryTest {

  private static String run(MessageFilter filter, Event... events) {
    StringBuilder sb = new StringBuilder();
    for (Event e : events) sb.append(filter.accept(e) ? '1' : '0');
    return sb.toString();
  }

  @Test
  public void notificationsPassAndOtherEventsPassOneInFive() {
    Event e = new Event();
    Notification n = new Notification();
    MessageFilter filter = FilterFactory.create();
    assertEquals("0000100001", run(filter, e, e, e, e, e, e, e, e, e, e));
    assertTrue(filter.accept(n));
    // three events before the notification, then the count starts again
    assertEquals("000" + "1" + "00001", run(filter, e, e, e, n, e, e, e, e, e));
  }

  @Test
  public void countLimitBelowOneAcceptsNothing() {
    CountLimitFilter filter = new CountLimitFilter(0);
    for (int i = 0; i < 10; i++) assertFalse(filter.accept(new Event()));
  }
}
