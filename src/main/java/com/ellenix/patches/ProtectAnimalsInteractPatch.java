/*
 * Patches both overloads of Mob.interact with entry advice that skips the original method when
 * three conditions hold: the mob is not hostile, it stands on an owned settlement tile, and the
 * interacting client is neither the owner nor a team member. Both advice methods call
 * shouldSkipInteract. That method resolves the claim from live network data, then cached data,
 * with reflective fallbacks and defaults of -1 for the owner and 0 for the team. Any failure along
 * the way yields false, which lets the interaction run. Each blocked attempt sends an unthrottled
 * chat message.
 */
package com.ellenix.patches;

import java.lang.reflect.Method;

import necesse.engine.modLoader.annotations.ModMethodPatch;
import necesse.engine.network.server.ServerClient;
import necesse.engine.world.worldData.SettlementsWorldData;
import necesse.entity.mobs.Mob;
import necesse.entity.mobs.PlayerMob;
import necesse.level.maps.Level;
import necesse.level.maps.levelData.settlementData.CachedSettlementData;
import necesse.level.maps.levelData.settlementData.NetworkSettlementData;

import net.bytebuddy.asm.Advice;

public final class ProtectAnimalsInteractPatch {

  /**
   * Covers the overload that receives a PlayerMob; its client is obtained reflectively before the
   * shared check.
   */
  @ModMethodPatch(
      target = Mob.class,
      name = "interact",
      arguments = { Level.class, int.class, int.class, PlayerMob.class })
  public static class Interact_PlayerMob {
    // With OnNonDefaultValue, returning true skips the original interact body and returning false
    // lets it run normally.
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    static boolean onEnter(@Advice.This Mob mob,
                           @Advice.Argument(0) Level level,
                           @Advice.Argument(1) int tileX,
                           @Advice.Argument(2) int tileY,
                           @Advice.Argument(3) PlayerMob player) {
      ServerClient sc = (player != null) ? safeGetServerClient(player) : null;
      return shouldSkipInteract(mob, level, tileX, tileY, sc);
    }
  }

  @ModMethodPatch(
      target = Mob.class,
      name = "interact",
      arguments = { Level.class, int.class, int.class, ServerClient.class })
  public static class Interact_ServerClient {
    // This overload already has the client, so it is passed straight to the shared check.
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    static boolean onEnter(@Advice.This Mob mob,
                           @Advice.Argument(0) Level level,
                           @Advice.Argument(1) int tileX,
                           @Advice.Argument(2) int tileY,
                           @Advice.Argument(3) ServerClient sc) {
      return shouldSkipInteract(mob, level, tileX, tileY, sc);
    }
  }

  /**
   * Checks go from cheapest to most specific: level, mob hostility, claim, client, then owner or
   * team. For example, a non-hostile mob on another player's owned tile, touched by a client with
   * a different authentication and team, reaches the message and returns true.
   */
  public static boolean shouldSkipInteract(Mob mob, Level level, int tileX, int tileY, ServerClient sc) {
    try {
      if (level == null || !isServerLevel(level)) return false;

      if (isHostileOrAggressive(mob)) return false;

      Claim claim = getClaimAt(level, tileX, tileY);
      if (claim == null || !claim.hasOwner) return false;

      // Without a known client nothing is blocked, so a PlayerMob whose client cannot be found
      // interacts freely.
      if (sc == null) return false;
      if (isOwnerOrTeam(claim, sc)) return false;

      trySendMsg(sc, "This settlement is protected (animal).");
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * hasOwner is always true for claims built here. net is null when the claim came from cached
   * data, which disables the team-member stream check.
   */
  private static final class Claim {
    final boolean hasOwner; final long ownerAuth; final int teamID; final NetworkSettlementData net;
    Claim(boolean h, long o, int t, NetworkSettlementData n){hasOwner=h;ownerAuth=o;teamID=t;net=n;}
  }

  /**
   * Same lookup as the main mod's getClaim, minus the server-level test, which the caller already
   * did. An owner of -1 or any exception returns null, meaning unclaimed.
   */
  private static Claim getClaimAt(Level level, int tx, int ty) {
    try {
      SettlementsWorldData world = SettlementsWorldData.getSettlementsData(level);
      NetworkSettlementData net = world.getNetworkDataAtTile(level.getIdentifier(), tx, ty);
      if (net != null && net.hasOwner()) {
        long owner = safeGetOwnerAuthFromNet(net);
        if (owner == -1L) return null;
        int team = safeGetTeamIDFromNet(net);
        return new Claim(true, owner, team, net);
      }
      CachedSettlementData cached = world.getCachedDataAtTile(level.getIdentifier(), tx, ty);
      if (cached == null) return null;
      long owner = safeGetOwnerAuthFromCached(cached);
      if (owner == -1L) return null;
      int team = safeGetTeamIDFromCached(cached);
      return new Claim(true, owner, team, null);
    } catch (Throwable ignore) { return null; }
  }

  /**
   * Passes on the owner's authentication, then on a positive matching team ID, then on membership
   * in the live team member stream. Failures in the team checks fall through, ending in false.
   */
  private static boolean isOwnerOrTeam(Claim claim, ServerClient sc) {
    if (claim == null || sc == null) return false;
    if (sc.authentication == claim.ownerAuth) return true;
    try { if (claim.teamID > 0 && sc.getTeamID() == claim.teamID) return true; } catch (Throwable ignored) {}
    if (claim.net != null) {
      try { return claim.net.streamTeamMembers().anyMatch(m -> m != null && m.authentication == sc.authentication); }
      catch (Throwable ignored) {}
    }
    return false;
  }

  /**
   * Direct getter first, then reflection; -1 signals failure to getClaimAt.
   */
  private static long safeGetOwnerAuthFromNet(NetworkSettlementData net) {
    try { return net.getOwnerAuth(); } catch (Throwable ignored) {}
    try { Method m = net.getClass().getMethod("getOwnerAuth"); Object r = m.invoke(net); return (r instanceof Number) ? ((Number)r).longValue() : -1L; }
    catch (Throwable ignored) { return -1L; }
  }
  /**
   * Method first, then the private field; 0 means no team and skips the team-ID comparison.
   */
  private static int safeGetTeamIDFromNet(NetworkSettlementData net) {
    try { Method m = net.getClass().getMethod("getTeamID"); Object r = m.invoke(net); if (r instanceof Number) return ((Number)r).intValue(); } catch (Throwable ignored) {}
    try { var f = net.getClass().getDeclaredField("teamID"); f.setAccessible(true); Object r = f.get(net); return (r instanceof Number) ? ((Number)r).intValue() : 0; } catch (Throwable ignored) {}
    return 0;
  }

  /**
   * Three attempts: direct call, reflective method, private ownerAuth field; -1 only if all fail.
   */
  private static long safeGetOwnerAuthFromCached(CachedSettlementData cached) {
    try { return cached.getOwnerAuth(); } catch (Throwable ignored) {}
    try { Method m = cached.getClass().getMethod("getOwnerAuth"); Object r = m.invoke(cached); if (r instanceof Number) return ((Number)r).longValue(); } catch (Throwable ignored) {}
    try { var f = cached.getClass().getDeclaredField("ownerAuth"); f.setAccessible(true); Object r = f.get(cached); return (r instanceof Number) ? ((Number)r).longValue() : -1L; } catch (Throwable ignored) {}
    return -1L;
  }
  /**
   * Same chain for the team ID, defaulting to 0.
   */
  private static int safeGetTeamIDFromCached(CachedSettlementData cached) {
    try { return cached.getTeamID(); } catch (Throwable ignored) {}
    try { Method m = cached.getClass().getMethod("getTeamID"); Object r = m.invoke(cached); if (r instanceof Number) return ((Number)r).intValue(); } catch (Throwable ignored) {}
    try { var f = cached.getClass().getDeclaredField("teamID"); f.setAccessible(true); Object r = f.get(cached); return (r instanceof Number) ? ((Number)r).intValue() : 0; } catch (Throwable ignored) {}
    return 0;
  }

  /**
   * If isServer throws, the level is treated as a server level, so protection still applies.
   */
  private static boolean isServerLevel(Level level) { try { return level.isServer(); } catch (Throwable t) { return true; } }

  /**
   * Tries public isHostile and isAggressive fields, then methods of the same names, and the first
   * true wins. If every attempt fails, the result is false, so the mob is treated as protected.
   */
  private static boolean isHostileOrAggressive(Mob mob) {
    try { try { var f = Mob.class.getField("isHostile"); if (Boolean.TRUE.equals(f.get(mob))) return true; } catch (Throwable ignored) {}
          try { var f = Mob.class.getField("isAggressive"); if (Boolean.TRUE.equals(f.get(mob))) return true; } catch (Throwable ignored) {}
          try { Method m = Mob.class.getMethod("isHostile"); Object r = m.invoke(mob); if (r instanceof Boolean && (Boolean)r) return true; } catch (Throwable ignored) {}
          try { Method m = Mob.class.getMethod("isAggressive"); Object r = m.invoke(mob); return (r instanceof Boolean) && (Boolean)r; } catch (Throwable ignored) {}
          return false; } catch (Throwable ignored) { return false; }
  }

  /**
   * Accepts a ServerClient itself, or any object with a public getServerClient returning one;
   * everything else gives null.
   */
  public static ServerClient safeGetServerClient(Object o) {
    if (o == null) return null; try { if (o instanceof ServerClient) return (ServerClient)o;
      Method m = o.getClass().getMethod("getServerClient"); Object r = m.invoke(o); return (r instanceof ServerClient) ? (ServerClient)r : null; }
    catch (Throwable ignore) { return null; }
  }

  /**
   * Sends on every blocked attempt with no throttle; send failures are swallowed so the skip
   * decision stands.
   */
  private static void trySendMsg(ServerClient sc, String msg) { try { if (sc != null) sc.sendChatMessage(msg); } catch (Throwable ignored) {} }
}
