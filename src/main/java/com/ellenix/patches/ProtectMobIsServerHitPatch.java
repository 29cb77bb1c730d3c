/*
 * Guards Mob.isServerHit on the server: before the original runs, onEnter decides whether a hit on
 * a non-player, non-hostile mob standing inside an owned settlement is cancelled. It converts the
 * mob's position to a tile and reads that settlement's owner authentication and team through
 * getClaimAt. It then traces the Attacker back to a ServerClient with reflective getters and owner
 * chains. If that client is neither owner nor team member, it goes to AnimalMsg.trySendEvery2Min,
 * onEnter returns true to skip the original, and onExit forces a null result; any exception lets
 * the hit through.
 */
package com.ellenix.patches;

import com.ellenix.AnimalMsg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import necesse.engine.modLoader.annotations.ModMethodPatch;
import necesse.engine.network.server.ServerClient;
import necesse.engine.world.worldData.SettlementsWorldData;
import necesse.entity.mobs.Attacker;
import necesse.entity.mobs.GameDamage;
import necesse.entity.mobs.Mob;
import necesse.entity.mobs.MobWasHitEvent;
import necesse.entity.mobs.PlayerMob;
import necesse.level.maps.Level;
import necesse.level.maps.levelData.settlementData.CachedSettlementData;
import necesse.level.maps.levelData.settlementData.NetworkSettlementData;

import net.bytebuddy.asm.Advice;

/**
 * Selects the isServerHit overload that takes exactly these five parameter types.
 */
@ModMethodPatch(
        target = Mob.class,
        name = "isServerHit",
        arguments = { GameDamage.class, float.class, float.class, float.class, Attacker.class }
)
public class ProtectMobIsServerHitPatch {

    private static final boolean DEBUG = false;

    // True is the non-default value that makes Byte Buddy skip the original isServerHit body, and
    // false lets it run. With inline = false this method is called rather than copied into Mob.
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, inline = false)
    public static boolean onEnter(
            @Advice.This Mob mob,
            @Advice.Argument(0) GameDamage dmg,
            @Advice.Argument(1) float dirX,
            @Advice.Argument(2) float dirY,
            @Advice.Argument(3) float knockback,
            @Advice.Argument(4) Attacker attacker
    ) {
        // Any exception, including one from the reflective position lookup, ends in the catch
        // below and allows the hit.
        try {
            Level level = safeGetLevel(mob);
            // A missing level lets the hit through. isServerLevel answers false only when the
            // level itself says so.
            if (level == null || !isServerLevel(level)) return false;

            // PLAYER = чистый позитив
            if (mob instanceof PlayerMob) return false;

            // НЕ ТРОГАЕМ МОБОВ
            if (isHostile(mob)) return false;

            // Position becomes a tile coordinate; with toTile's 32-unit fallback, x = 100 gives
            // tile 3.
            int tx = toTile(level, safeGetX(mob));
            int ty = toTile(level, safeGetY(mob));
            Claim claim = getClaimAt(level, tx, ty);
            // No settlement, or one whose owner could not be read, means the mob is not protected.
            if (claim == null || !claim.hasOwner) return false;

            // Получаем ServerClient через resolve...
            ServerClient sc = getServerClientFromAttacker(attacker);
            // If the Attacker yields no client directly, its Mob (from getMob or getOwner) is
            // followed through the owner chain with depth 6.
            if (sc == null) {
                Mob atkMob = getMobFromAttacker(attacker);
                if (atkMob != null) {
                    sc = resolveServerClientFromMobChain(atkMob, 6);
                }
            }
            // Damage that cannot be tied to a connected client is allowed.
            if (sc == null) return false;

            // Если владелец/член команды — пропускаем
            if (isOwnerOrTeam(claim, sc)) return false;

            // РЕАКЦИЯ: при попытке ударить животное — шлём сообщение (раз в 2 минуты)
            AnimalMsg.trySendEvery2Min(sc);

            return true; // блокируем урон полностью
        } catch (Throwable ignored) { }
        return false;
    }

    // Runs after the original method or after it was skipped; skipped carries onEnter's return
    // value.
    @Advice.OnMethodExit
    public static void onExit(
            @Advice.Enter boolean skipped,
            @Advice.Return(readOnly = false) MobWasHitEvent ret
    ) {
        if (skipped) {
            // Because readOnly is false, this assignment replaces the value the caller receives.
            ret = null; // блокируем обычный расчёт урона
        }
    }

    // -------------------------------------------------------------
    // CLAIM
    // -------------------------------------------------------------
    private static final class Claim {
        /**
         * Ownership snapshot for one tile. Every instance getClaimAt builds has hasOwner set to
         * true.
         */
        final boolean hasOwner;
        final long ownerAuth;
        final int teamID;
        /**
         * Live network data, kept so isOwnerOrTeam can scan team members; null when the claim came
         * from cached data.
         */
        final NetworkSettlementData net;

        Claim(boolean hasOwner, long ownerAuth, int teamID, NetworkSettlementData net) {
            this.hasOwner = hasOwner;
            this.ownerAuth = ownerAuth;
            this.teamID = teamID;
            this.net = net;
        }
    }

    // Network data for the tile is used only if it reports an owner; otherwise the cached data is
    // read. An owner of -1, the helpers' failure marker, or any exception yields null, so an
    // unreadable claim counts as unclaimed.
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

    // Checks run in order: matching authentication, then a matching team ID above 0, then the live
    // team-member stream if network data exists. A team ID of 0, which the helpers return on
    // failure, never matches.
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

    // Calls getOwnerAuth directly and retries it reflectively only if that throws. A non-numeric
    // result or a second failure gives -1.
    private static long safeGetOwnerAuthFromNet(NetworkSettlementData net) {
        try {
            return net.getOwnerAuth();
        } catch (Throwable e) {
            try {
                Method m = net.getClass().getMethod("getOwnerAuth");
                Object r = m.invoke(net);
                return (r instanceof Number) ? ((Number)r).longValue() : -1L;
            } catch (Throwable ignored) { }
        }
        return -1L;
    }

    // Reads the team ID only by reflection: first a public getTeamID method, then a teamID field
    // declared on the runtime class itself, not inherited. Returns 0 if neither gives a number.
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

    // Same order as the network variant, plus a last attempt on a declared ownerAuth field; -1
    // marks failure.
    private static long safeGetOwnerAuthFromCached(CachedSettlementData cached) {
        try {
            return cached.getOwnerAuth();
        } catch (Throwable e) {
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

    // Same approach as safeGetOwnerAuthFromCached, but for the team ID, with 0 as the failure
    // value.
    private static int safeGetTeamIDFromCached(CachedSettlementData cached) {
        try {
            return cached.getTeamID();
        } catch (Throwable e) {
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

    // -------------------------------------------------------------
    // HELPERS
    // -------------------------------------------------------------
    public static boolean isServerLevel(Level level) {
        // An exception is treated as server side, which keeps the protection active.
        try { return level.isServer(); } catch (Throwable t) { return true; }
    }
    // Reads the field directly. The reflective getX path runs only if that read throws, and its
    // own exceptions reach the caller.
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
    // Returns null when neither the direct call nor the reflective call yields a Level.
    public static Level safeGetLevel(Mob mob) {
        try { return mob.getLevel(); } catch (Throwable e) {
            try {
                Method m = Mob.class.getMethod("getLevel");
                Object r = m.invoke(mob);
                return r instanceof Level ? (Level) r : null;
            } catch (Throwable ignored) { return null; }
        }
    }
    // Tries a static Level.toTile(float) through reflection; a null target works only for a static
    // method. Otherwise it divides by 32 and floors: v = 100 gives 3.125, so tile 3, and v = -1
    // gives -0.03125, so tile -1, not 0.
    public static int toTile(Level level, float v) {
        try {
            Method m = Level.class.getMethod("toTile", float.class);
            Object r = m.invoke(null, v);
            if (r instanceof Integer) return (Integer) r;
        } catch (Throwable ignored) {}
        return (int) Math.floor(v / 32f);
    }
    // A public isHostile field equal to true wins at once. If the field is false or absent, the
    // isHostile() method decides. Anything unreadable counts as not hostile, so the mob stays
    // protected.
    public static boolean isHostile(Mob mob) {
        try {
            // поле isHostile
            try {
                var f = Mob.class.getField("isHostile");
                Object val = f.get(mob);
                if (Boolean.TRUE.equals(val)) return true;
            } catch (Throwable ignored) { }
            // метод isHostile()
            try {
                var m = Mob.class.getMethod("isHostile");
                Object val = m.invoke(mob);
                return (val instanceof Boolean) ? (Boolean) val : false;
            } catch (Throwable ignored) { }
        } catch (Throwable ignored) { }
        return false;
    }

    // -------------------------------------------------------------
    // RESOLVE ServerClient
    // -------------------------------------------------------------
    public static ServerClient getServerClientFromAttacker(Attacker atk) {
        // Three routes are tried in order: the Attacker's own getServerClient, then
        // getServerClient on whatever getPlayer returns, then the Mob behind the Attacker.
        if (atk == null) return null;

        // 1) getServerClient()
        try {
            Method m = atk.getClass().getMethod("getServerClient");
            Object r = m.invoke(atk);
            if (r instanceof ServerClient) return (ServerClient) r;
        } catch (Throwable ignored) { }

        // 2) getPlayer().getServerClient()
        try {
            Method gp = atk.getClass().getMethod("getPlayer");
            Object player = gp.invoke(atk);
            if (player != null) {
                Method gsc = player.getClass().getMethod("getServerClient");
                Object r2 = gsc.invoke(player);
                if (r2 instanceof ServerClient) return (ServerClient) r2;
            }
        } catch (Throwable ignored) { }

        // 3) если Attacker мобоподобен — попробуем извлечь Mob и вызвать resolve
        Mob mob = getMobFromAttacker(atk);
        // This method and resolveServerClientFromMobChain call each other; depth drops only on
        // getFirstAttackOwner hops.
        if (mob != null) return resolveServerClientFromMobChain(mob, 6);

        return null;
    }

    // getMob is tried before getOwner; a missing method or a non-Mob result moves on, ending in
    // null.
    public static Mob getMobFromAttacker(Attacker atk) {
        if (atk == null) return null;
        try {
            Method gm = atk.getClass().getMethod("getMob");
            Object r = gm.invoke(atk);
            if (r instanceof Mob) return (Mob) r;
        } catch (Throwable ignored) { }
        try {
            Method go = atk.getClass().getMethod("getOwner");
            Object r = go.invoke(atk);
            if (r instanceof Mob) return (Mob) r;
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * Рекурсивно ищет ServerClient в цепочке mob.
     *
     * @param m      стартовый Mob (может быть null)
     * @param depth  максимальная глубина рекурсии
     */
    public static ServerClient resolveServerClientFromMobChain(Mob m, int depth) {
        // With depth 6 the start mob and at most five getFirstAttackOwner hops are examined; the
        // mob reached at depth 0 returns null.
        if (m == null || depth <= 0) return null;

        // 1) getServerClient()
        try {
            Method gsc = m.getClass().getMethod("getServerClient");
            Object r = gsc.invoke(m);
            if (r instanceof ServerClient) return (ServerClient) r;
        } catch (Throwable ignored) {}

        // 2) getFirstAttackOwner()
        try {
            Method gfo = m.getClass().getMethod("getFirstAttackOwner");
            Object owner = gfo.invoke(m);
            if (owner instanceof Mob) {
                // Once an owner Mob is found, its result is returned as is, even null, so
                // getAttacker below is not tried for this mob.
                return resolveServerClientFromMobChain((Mob) owner, depth - 1);
            }
        } catch (Throwable ignored) {}

        // 3) getAttacker()
        try {
            Method ga = m.getClass().getMethod("getAttacker");
            Object atk = ga.invoke(m);
            if (atk instanceof Attacker) {
                // Hands back to the Attacker resolver, which may again reach this method through
                // the attacker's Mob.
                ServerClient sc = getServerClientFromAttacker((Attacker) atk);
                if (sc != null) return sc;
            }
        } catch (Throwable ignored) {}

        return null;
    }
}
