package necesse.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the game's class of this name (the game can't be had here): fires an event to each listener of the event's class. */
public class GameEvents {
  private static final Map<Class<?>, List<GameEventListener<?>>> listeners = new HashMap<>();

  public static <T> void addListener(Class<T> eventClass, GameEventListener<T> listener) {
    listeners.computeIfAbsent(eventClass, c -> new ArrayList<>()).add(listener);
  }

  @SuppressWarnings("unchecked")
  public static <T> T triggerEvent(T event) {
    for (GameEventListener<?> listener : listeners.getOrDefault(event.getClass(), List.of())) {
      ((GameEventListener<T>) listener).onEvent(event);
    }
    return event;
  }
}
