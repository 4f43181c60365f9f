package events;

/** An event that is always let through. */
public class Notification extends Event {}
