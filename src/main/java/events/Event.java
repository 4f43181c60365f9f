package events;

/** Something that happened, offered to a message filter. */
public class Event {}
