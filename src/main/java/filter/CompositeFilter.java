package filter;

import policy.MessageFilter;

import events.Event;

/**
 * Accepts what the inner filter accepts (restarting the count); otherwise accepts every
 * {@code threshold}-th event.
 */
public class CompositeFilter implements MessageFilter {
  private final MessageFilter inner;
  private final CountLimitFilter limiter;

  public CompositeFilter(MessageFilter inner, int threshold) {
    this.inner = inner;
    this.limiter = new CountLimitFilter(threshold);
  }

  @Override
  public boolean accept(Event event) {
    // An accepted inner event restarts the counting, so the count-based acceptance fires on the
    // fifth non-inner event after it. This method is not synchronized, but the limiter's own
    // methods are.
    if (inner.accept(event)) {
      limiter.reset();
      return true;
    } else {
      return limiter.accept(event);
    }
  }
}
