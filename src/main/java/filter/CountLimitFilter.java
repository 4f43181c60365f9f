package filter;

import policy.MessageFilter;

import events.Event;

/** Accepts every {@code threshold}-th event it is asked about. */
public class CountLimitFilter implements MessageFilter {
  /**
   * The threshold must be at least 1. With 0 or a negative value, ++count never equals it and
   * nothing is ever accepted.
   */
  final int threshold;
  int count;

  public CountLimitFilter(int threshold) {
    this.threshold = threshold;
    this.count = 0;
  }

  @Override
  public synchronized boolean accept(Event event) {
    // With threshold 5, calls 5, 10, 15 and so on return true, because the count restarts after
    // each hit.
    if (++count == threshold) {
      reset();
      return true;
    }
    return false;
  }

  public synchronized void reset() {
    count = 0;
  }
}
