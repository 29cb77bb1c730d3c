/*
 * Applies the settlement protection to Projectile.hit on the server. onEnter returns true,
 * skipping the original hit, when a projectile strikes a non-player, non-hostile mob inside an
 * owned settlement and the ServerClient argument is neither owner nor team member. That client
 * comes straight from hit's fifth argument, so no Attacker tracing is needed, and a null client
 * lets the hit through. The claim lookup, membership check and reflective helpers are copies of
 * those in ProtectMobIsServerHitPatch, with the same -1 and 0 failure values, and onEnter is the
 * only advice here.
 */
package com.ellenix.patches;

import com.ellenix.AnimalMsg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import necesse.engine.modLoader.annotations.ModMethodPatch;
import necesse.engine.network.server.ServerClient;
import necesse.engine.world.worldData.SettlementsWorldData;
import necesse.entity.mobs.Mob;
import necesse.entity.mobs.PlayerMob;
import necesse.entity.projectile.Projectile;
import necesse.level.maps.Level;
import necesse.level.maps.levelData.settlementData.CachedSettlementData;
import necesse.level.maps.levelData.settlementData.NetworkSettlementData;

import net.bytebuddy.asm.Advice;

@ModMethodPatch(
        target = Projectile.class,
        name = "hit",
        arguments = { Mob.class, float.class, float.class, boolean.class, ServerClient.class }
)
public class ProtectProjectileHitPatch {

    private static final boolean DEBUG = false;

    // True is the non-default value that makes Byte Buddy skip Projectile.hit's body; false lets
    // it run as usual.
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, inline = false)
    public static boolean onEnter(
            @Advice.This Projectile proj,
            @Advice.Argument(0) Mob mob,
            @Advice.Argument(1) float xdir,
            @Advice.Argument(2) float ydir,
            @Advice.Argument(3) boolean crit,
            @Advice.Argument(4) ServerClient sc
    ) {
        try {
            // A null target, a missing level or any exception below lets the hit proceed.
            if (mob == null) return false;
            Level level = safeGetLevel(mob);
            if (level == null || !isServerLevel(level)) return false;

            // PLAYER = чистый позитив
            if (mob instanceof PlayerMob) return false;

            // ЕСЛИ МОБ ВРАЖДЕБНЫЙ — НЕ СТРОИМ ПРОВЕРОК, УДАР РАЗРЕШЕН
            if (isHostile(mob)) return false;

            // проверяем, владеет ли чем-то на тайле
            int tx = toTile(level, safeGetX(mob));
            // Same tile conversion as for x; with the fallback, y = 64 gives tile 2.
            int ty = toTile(level, safeGetY(mob));
            Claim claim = getClaimAt(level, tx, ty);
            // Unclaimed tiles, or claims whose owner could not be read, leave the hit alone.
            if (claim == null || !claim.hasOwner) return false;

            // Если sc (владелец & участник команды) — пропускаем
            if (sc == null) return false;
            // The owner, a client with the same team ID above 0, or a listed team member may hit
            // freely.
            if (isOwnerOrTeam(claim, sc)) return false;

            // РЕАКЦИЯ: при попытке ударить животное — шлём сообщение (раз в 2 минуты)
            AnimalMsg.trySendEvery2Min(sc);

            return true; // блокируем урон
        } catch (Throwable ignored) { }
        return false;
    }

    /* ---------------- CLAIM STRUCTURE & HELPERS ---------------- */

    private static final class Claim {
        /**
         * Ownership snapshot for one tile; getClaimAt sets hasOwner to true in every instance it
         * builds.
         */
        final boolean hasOwner;
        final long ownerAuth;
        final int teamID;
        /**
         * Null when the claim came from cached data, which turns off the team-member stream check.
         */
        final NetworkSettlementData net;

        Claim(boolean hasOwner, long ownerAuth, int teamID, NetworkSettlementData net) {
            this.hasOwner = hasOwner;
            this.ownerAuth = ownerAuth;
            this.teamID = teamID;
            this.net = net;
        }
    }

    // Prefers network data that reports an owner and falls back to cached data. Failure markers or
    // exceptions give null, which means unprotected.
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
        } catch (Throwable ignore) {}
        return null;
    }

    // The authentication match comes first, then a positive team ID match, then live team members
    // when network data exists.
    private static boolean isOwnerOrTeam(Claim claim, ServerClient sc) {
        if (claim == null || sc == null) return false;
        if (sc.authentication == claim.ownerAuth) return true;
        try {
            if (claim.teamID > 0 && sc.getTeamID() == claim.teamID) return true;
        } catch (Throwable ignored) {}
        if (claim.net != null) {
            try {
                return claim.net.streamTeamMembers().anyMatch(m -> m != null && m.authentication == sc.authentication);
            } catch (Throwable ignored) {}
        }
        return false;
    }

    // Direct call first, then a reflective retry; each failure path returns -1.
    private static long safeGetOwnerAuthFromNet(NetworkSettlementData net) {
        try { return net.getOwnerAuth(); } catch (Throwable e) {
            try {
                Method m = net.getClass().getMethod("getOwnerAuth");
                Object r = m.invoke(net);
                return (r instanceof Number) ? ((Number)r).longValue() : -1L;
            } catch (Throwable ignored) { return -1L; }
        }
    }

    // Reflection only: a getTeamID method, then a teamID field declared on the runtime class; 0 if
    // neither is readable.
    private static int safeGetTeamIDFromNet(NetworkSettlementData net) {
        try {
            var m = net.getClass().getMethod("getTeamID");
            Object r = m.invoke(net);
            if (r instanceof Number) return ((Number) r).intValue();
        } catch (Throwable ignored) { }
        try {
            var f = net.getClass().getDeclaredField("teamID");
            f.setAccessible(true);
            Object r = f.get(net);
            return (r instanceof Number) ? ((Number)r).intValue() : 0;
        } catch (Throwable ignored) { }
        return 0;
    }

    // Direct call, then the reflective method, then the declared ownerAuth field; -1 marks
    // failure.
    private static long safeGetOwnerAuthFromCached(CachedSettlementData cached) {
        try { return cached.getOwnerAuth(); } catch (Throwable e) {
            try {
                Method m = cached.getClass().getMethod("getOwnerAuth");
                Object r = m.invoke(cached);
                if (r instanceof Number) return ((Number) r).longValue();
            } catch (Throwable ignored) { }
            try {
                Field f = cached.getClass().getDeclaredField("ownerAuth");
                f.setAccessible(true);
                Object r = f.get(cached);
                return (r instanceof Number) ? ((Number)r).longValue() : -1L;
            } catch (Throwable ignored) { }
        }
        return -1L;
    }

    // Same three steps as the owner lookup, with 0 as the failure value.
    private static int safeGetTeamIDFromCached(CachedSettlementData cached) {
        try { return cached.getTeamID(); } catch (Throwable e) {
            try {
                Method m = cached.getClass().getMethod("getTeamID");
                Object r = m.invoke(cached);
                if (r instanceof Number) return ((Number) r).intValue();
            } catch (Throwable ignored) { }
            try {
                Field f = cached.getClass().getDeclaredField("teamID");
                f.setAccessible(true);
                Object r = f.get(cached);
                return (r instanceof Number) ? ((Number)r).intValue() : 0;
            } catch (Throwable ignored) { }
        }
        return 0;
    }

    public static boolean isServerLevel(Level level) {
        // An exception counts as server side, so checking continues.
        try { return level.isServer(); } catch (Throwable t) { return true; }
    }

    // The reflective getX path runs only if the field read throws, and its exceptions propagate
    // into onEnter's catch.
    public static float safeGetX(Mob mob) throws Exception {
        try { return mob.x; } catch (Throwable e) {
            Method mx = Mob.class.getMethod("getX");
            return ((Number) mx.invoke(mob)).floatValue();
        }
    }
    public static float safeGetY(Mob mob) throws Exception {
        try { return mob.y; } catch (Throwable e) {
            Method my = Mob.class.getMethod("getY");
            return ((Number) my.invoke(mob)).floatValue();
        }
    }
    // Null when neither the direct nor the reflective call yields a Level.
    public static Level safeGetLevel(Mob mob) {
        try { return mob.getLevel(); } catch (Throwable e) {
            try {
                Method m = Mob.class.getMethod("getLevel");
                Object r = m.invoke(mob);
                return r instanceof Level ? (Level) r : null;
            } catch (Throwable ignored) { return null; }
        }
    }
    // Reflective static toTile first, then floor(v / 32): v = -1 gives -1, not 0.
    public static int toTile(Level level, float v) {
        try {
            Method m = Level.class.getMethod("toTile", float.class);
            Object r = m.invoke(null, v);
            if (r instanceof Integer) return (Integer) r;
        } catch (Throwable ignored) {}
        return (int) Math.floor(v / 32f);
    }

    // A true field returns at once. Otherwise the isHostile() method decides, and unreadable means
    // not hostile.
    public static boolean isHostile(Mob mob) {
        try {
            try {
                var f = Mob.class.getField("isHostile");
                Object val = f.get(mob);
                if (Boolean.TRUE.equals(val)) return true;
            } catch (Throwable ignored) { }
            try {
                var m = Mob.class.getMethod("isHostile");
                Object val = m.invoke(mob);
                return (val instanceof Boolean) ? (Boolean) val : false;
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
        return false;
    }
}
