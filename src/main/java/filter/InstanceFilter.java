package filter;

import policy.MessageFilter;

import events.Event;
import events.Notification;

/**
 * A stateless singleton that accepts only Notification events.
 */
public final class InstanceFilter implements MessageFilter {

  public static final InstanceFilter instance = new InstanceFilter();

  private InstanceFilter() {}

  @Override
  public boolean accept(Event event) {
    return event instanceof Notification;
  }
}
