/*
 * Registers server-side listeners that block object interaction, object damage and tile damage on
 * owned settlement ground for anyone who is not the owner or a team member. Each listener first
 * resolves a claim for the event tile. It tries the live network settlement data, then the cached
 * data, and uses reflection when a direct getter throws. When access fails, the listener cancels
 * the event with preventDefault and tells the player why. General denials share one static
 * per-player two-minute message throttle, while flag messages are sent on every attempt.
 * Registration happens in init, which also probes two event class names without using them.
 */
package com.ellenix;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import necesse.engine.GameEventListener;
import necesse.engine.GameEvents;
import necesse.engine.events.players.ObjectDamageEvent;
import necesse.engine.events.players.ObjectInteractEvent;
import necesse.engine.events.players.TileDamageEvent;
import necesse.engine.localization.message.StaticMessage;
import necesse.engine.modLoader.annotations.ModEntry;
import necesse.engine.network.server.ServerClient;
import necesse.engine.world.worldData.SettlementsWorldData;
import necesse.level.gameObject.GameObject;
import necesse.level.gameObject.SettlementFlagObject;
import necesse.level.maps.Level;
import necesse.level.maps.levelData.settlementData.CachedSettlementData;
import necesse.level.maps.levelData.settlementData.NetworkSettlementData;

@ModEntry
public class SettlementProtectionMod {

  private static final boolean DEBUG = false;

  // Chat throttle: max 1 message per player per 2 minutes
  private static final long CHAT_COOLDOWN_MS = 2 * 60 * 1000L;
  /**
   * Last zone-denial send time in milliseconds, keyed by player authentication. Entries are only
   * added or overwritten, so the map grows by one entry per denied player.
   */
  private static final Map<Long, Long> lastZoneMsg = new ConcurrentHashMap<>();

  public void init() {
    System.out.println("[SettlementProtection] init (tiles/objects + animals + build block)");

    // Objects (doors, workstations, flag)
    GameEvents.addListener(ObjectInteractEvent.class, new GameEventListener<ObjectInteractEvent>() {
      @Override
      public void onEvent(ObjectInteractEvent e) {
        // Unclaimed tiles and non-server levels return early, because getClaim yields null in both
        // cases, so the player is never looked up there.
        var level = e.level;
        int x = e.tileX, y = e.tileY;
        if (level == null) return;
        if (!isClaimedSettlementTile(level, x, y)) return;

        // This event gives a player mob rather than a client, so the client is found reflectively.
        // When no client is found, the interaction is allowed.
        ServerClient sc = safeGetServerClientFromPlayer(e.player);
        if (sc == null) return;

        GameObject obj = safeGetObject(level, x, y);
        // For a flag, only the owner passes silently. Anyone else, team members included, gets an
        // unthrottled message, but preventDefault is not called here, so the interaction itself
        // still goes ahead.
        if (obj instanceof SettlementFlagObject) {
          if (isOwner(level, x, y, sc)) return;
          denyImmediate(sc, "You are interacting with a protected settlement flag. The owner can review your request.");
          return;
        }

        // Owners and team members pass. Anyone else gets the throttled notice and the interaction
        // is cancelled.
        if (!isOwnerOrTeamMember(level, x, y, sc)) {
          denyZoneThrottled(sc);
          e.preventDefault();
        }
      }
    });

    GameEvents.addListener(ObjectDamageEvent.class, new GameEventListener<ObjectDamageEvent>() {
      @Override
      public void onEvent(ObjectDamageEvent e) {
        var level = e.level;
        int x = e.tileX, y = e.tileY;
        if (level == null) return;
        if (!isClaimedSettlementTile(level, x, y)) return;

        // A null client lets the damage through, so only damage attributed to a client is checked.
        ServerClient sc = e.client;
        if (sc == null) return;

        GameObject obj = safeGetObject(level, x, y);
        // Flag damage is stricter than other objects: team members are blocked too. The denial
        // message is sent on every hit, not throttled.
        if (obj instanceof SettlementFlagObject) {
          if (!isOwner(level, x, y, sc)) {
            denyImmediate(sc, "Only the settlement owner can remove the settlement flag.");
            e.preventDefault();
          }
          return;
        }

        if (!isOwnerOrTeamMember(level, x, y, sc)) {
          denyZoneThrottled(sc);
          e.preventDefault();
        }
      }
    });

    // Tiles (mining/tilling etc.)
    GameEvents.addListener(TileDamageEvent.class, new GameEventListener<TileDamageEvent>() {
      @Override
      public void onEvent(TileDamageEvent e) {
        var level = e.level;
        int x = e.tileX, y = e.tileY;
        if (level == null) return;
        if (!isClaimedSettlementTile(level, x, y)) return;

        ServerClient sc = e.client;
        if (sc == null) return;

        // Tile damage gets the same owner-or-team rule as ordinary objects, with no flag special
        // case.
        if (!isOwnerOrTeamMember(level, x, y, sc)) {
          denyZoneThrottled(sc);
          e.preventDefault();
        }
      }
    });

    // Animals: only probes whether the event class exists
    probeMobInteractEvent("necesse.engine.events.players.MobInteractEvent");

    // Build/place: only probes whether the event class exists
    probePlaceEvent("necesse.engine.events.players.ItemPlaceEvent");
  }

  // ===== Claim helpers =====
  private static final class Claim {
    /**
     * Every Claim built by getClaim has hasOwner set true. A teamID of 0 disables the team-ID
     * check. net is null for claims built from cached data, which disables the team-member stream
     * check.
     */
    final boolean hasOwner; final long ownerAuth; final int teamID; final NetworkSettlementData net;
    Claim(boolean h, long o, int t, NetworkSettlementData n){hasOwner=h;ownerAuth=o;teamID=t;net=n;}
  }

  private static boolean isClaimedSettlementTile(Level level, int tileX, int tileY) {
    Claim c = getClaim(level, tileX, tileY);
    return c != null && c.hasOwner;
  }

  /**
   * Ownership is an exact authentication match; team membership does not count here.
   */
  private static boolean isOwner(Level level, int tileX, int tileY, ServerClient client) {
    if (client == null) return false;
    Claim c = getClaim(level, tileX, tileY);
    return c != null && c.hasOwner && client.authentication == c.ownerAuth;
  }

  /**
   * Three checks run in order, and the first success returns true: the owner's authentication,
   * then a positive team ID equal to the client's team ID, then presence in the live settlement's
   * team member stream. A throw in either team check falls through to the next step. For example,
   * with teamID 0 and cached data, only the owner passes.
   */
  private static boolean isOwnerOrTeamMember(Level level, int tileX, int tileY, ServerClient client) {
    if (client == null) return false;
    Claim c = getClaim(level, tileX, tileY);
    if (c == null || !c.hasOwner) return false;         // NOT CLAIMED -> not protected
    if (client.authentication == c.ownerAuth) return true;
    try { if (c.teamID > 0 && client.getTeamID() == c.teamID) return true; } catch (Throwable ignored) {}
    if (c.net != null) {
      try { return c.net.streamTeamMembers().anyMatch(sc -> sc != null && sc.authentication == client.authentication); }
      catch (Throwable ignored) {}
    }
    return false;
  }

  /**
   * Live data with an owner wins over cached data. Cached data is taken without its own owner
   * check and still yields hasOwner true. An owner of -1 from the getters marks a failed lookup
   * and gives null, and so does any exception, so the tile is then treated as unclaimed.
   */
  private static Claim getClaim(Level level, int tileX, int tileY) {
    if (level == null || !isServerLevel(level)) return null;
    try {
      SettlementsWorldData world = SettlementsWorldData.getSettlementsData(level);
      NetworkSettlementData net = world.getNetworkDataAtTile(level.getIdentifier(), tileX, tileY);
      if (net != null && net.hasOwner()) {
        long owner = safeGetOwnerAuthFromNet(net);
        if (owner == -1L) return null;
        int team = safeGetTeamIDFromNet(net);
        return new Claim(true, owner, team, net);
      }
      CachedSettlementData cached = world.getCachedDataAtTile(level.getIdentifier(), tileX, tileY);
      if (cached == null) return null;
      long owner = safeGetOwnerAuthFromCached(cached);
      if (owner == -1L) return null;
      int team = safeGetTeamIDFromCached(cached);
      return new Claim(true, owner, team, null);
    } catch (Throwable ignored) { return null; }
  }

  /**
   * Tries the direct getter, then the same method by reflection. A non-numeric result or a failure
   * of both gives the -1 sentinel that getClaim rejects.
   */
  private static long safeGetOwnerAuthFromNet(NetworkSettlementData net) {
    try { return net.getOwnerAuth(); } catch (Throwable ignored) {}
    try { Method m = net.getClass().getMethod("getOwnerAuth"); Object r = m.invoke(net); return (r instanceof Number) ? ((Number)r).longValue() : -1L; }
    catch (Throwable ignored) { return -1L; }
  }
  /**
   * Tries a public getTeamID method, then the private teamID field. Anything else falls back to 0,
   * which the team-ID check treats as no team.
   */
  private static int safeGetTeamIDFromNet(NetworkSettlementData net) {
    try { Method m = net.getClass().getMethod("getTeamID"); Object r = m.invoke(net); if (r instanceof Number) return ((Number)r).intValue(); } catch (Throwable ignored) {}
    try { var f = net.getClass().getDeclaredField("teamID"); f.setAccessible(true); Object r = f.get(net); return (r instanceof Number) ? ((Number)r).intValue() : 0; } catch (Throwable ignored) {}
    return 0;
  }
  /**
   * Tries the direct getter, then reflection on the method, then the private ownerAuth field, and
   * returns -1 only when all three fail.
   */
  private static long safeGetOwnerAuthFromCached(CachedSettlementData cached) {
    try { return cached.getOwnerAuth(); } catch (Throwable ignored) {}
    try { Method m = cached.getClass().getMethod("getOwnerAuth"); Object r = m.invoke(cached); if (r instanceof Number) return ((Number)r).longValue(); } catch (Throwable ignored) {}
    try { var f = cached.getClass().getDeclaredField("ownerAuth"); f.setAccessible(true); Object r = f.get(cached); return (r instanceof Number) ? ((Number)r).longValue() : -1L; } catch (Throwable ignored) {}
    return -1L;
  }
  /**
   * Same fallback chain as for the owner, ending in 0 so that the team-ID comparison is skipped.
   */
  private static int safeGetTeamIDFromCached(CachedSettlementData cached) {
    try { return cached.getTeamID(); } catch (Throwable ignored) {}
    try { Method m = cached.getClass().getMethod("getTeamID"); Object r = m.invoke(cached); if (r instanceof Number) return ((Number)r).intValue(); } catch (Throwable ignored) {}
    try { var f = cached.getClass().getDeclaredField("teamID"); f.setAccessible(true); Object r = f.get(cached); return (r instanceof Number) ? ((Number)r).intValue() : 0; } catch (Throwable ignored) {}
    return 0;
  }

  // ===== Messaging (throttled) =====
  private static void denyImmediate(ServerClient client, String msg) {
    // Wraps the text in a StaticMessage; a failing send is swallowed so that the caller's
    // preventDefault still runs.
    try { if (client != null) client.sendChatMessage(new StaticMessage(msg)); } catch (Throwable ignored) {}
  }
  /**
   * The notice is throttled but the cancellation is not: a denial at 0 ms sends, one at 90000 ms
   * is silent, and one at 120000 ms sends again and restarts the timer.
   */
  private static void denyZoneThrottled(ServerClient client) {
    if (client == null) return;
    long auth = client.authentication;
    long now = System.currentTimeMillis();
    Long last = lastZoneMsg.get(auth);
    if (last == null || (now - last) >= CHAT_COOLDOWN_MS) {
      lastZoneMsg.put(auth, now);
      denyImmediate(client, "This settlement is protected.");
    }
  }

  // ===== Utils =====
  private static boolean isServerLevel(Level level) { try { return level.isServer(); } catch (Throwable t) { return true; } }
  /**
   * Tries the direct call and then the same method reflectively. A null result makes the flag
   * instanceof checks false, so the tile gets the ordinary owner-or-team rule.
   */
  private static GameObject safeGetObject(Level level, int x, int y) {
    try { return level.getObject(x, y); }
    catch (Throwable ignored) {}
    try { Method m = Level.class.getMethod("getObject", int.class, int.class); return (GameObject) m.invoke(level, x, y); }
    catch (Throwable ignored) {}
    return null;
  }

  // ===== Reflective lookup of the player's ServerClient =====
  private static ServerClient safeGetServerClientFromPlayer(Object playerMob) {
    if (playerMob == null) return null;
    // Calls a public no-argument getServerClient on the runtime class. A missing method, a
    // non-client result or any throw gives null.
    try {
      // Typical API: player.getServerClient()
      Method m = playerMob.getClass().getMethod("getServerClient");
      Object r = m.invoke(playerMob);
      return (r instanceof ServerClient) ? (ServerClient) r : null;
    } catch (Throwable ignored) {
      return null;
    }
  }

  // ===== Event probes =====
  private static void probePlaceEvent(String eventClassName) {
    // The loaded class is discarded; this has no effect beyond triggering class loading.
    try { Class.forName(eventClassName); } catch (Throwable ignored) {}
  }

  /**
   * Only tests whether the named class can be loaded; nothing is kept or registered.
   */
  private static void probeMobInteractEvent(String eventClassName) {
    try {
      Class.forName(eventClassName);
    } catch (Throwable ignored) {}
  }

}
