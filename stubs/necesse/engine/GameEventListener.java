package necesse.engine;

/** Stand-in for the game's class of this name (the game can't be had here): a listener of one event class. */
public abstract class GameEventListener<T> {
  public abstract void onEvent(T event);
}
