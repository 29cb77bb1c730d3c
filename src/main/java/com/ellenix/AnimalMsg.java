/*
 * Sends the chat line "Animal is protected." to a player at most once per 120 seconds. It keys the
 * last send time by the player's authentication in a static concurrent map that all callers share.
 */
package com.ellenix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import necesse.engine.network.server.ServerClient;

/** 
 * Shared throttle for "Animal is protected." (once per player per 2 min).
 */
public final class AnimalMsg {
  private static final long PERIOD_MS = 120_000L;
  private static final Map<Long, Long> last = new ConcurrentHashMap<>();
  private AnimalMsg() {}

  public static void trySendEvery2Min(ServerClient sc) {
    if (sc == null) return;
    final long now = System.currentTimeMillis();
    final long auth = sc.authentication;
    Long prev = last.get(auth);
    // With no entry the message goes out at once. A send at 0 ms stays silent until 120000 ms have
    // passed, and a failed send still counts as sent.
    if (prev == null || (now - prev) >= PERIOD_MS) {
      last.put(auth, now);
      try { sc.sendChatMessage("Animal is protected."); } catch (Throwable ignored) {}
    }
  }
}
