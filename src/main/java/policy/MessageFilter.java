package policy;

import events.Event;

public interface MessageFilter {

  boolean accept(Event event);
}
