package filter;

import policy.MessageFilter;

public class FilterFactory {

  public static MessageFilter create() {
    // Notifications always pass; other events pass one in five.
    return new CompositeFilter(InstanceFilter.instance, 5);
  }
}
