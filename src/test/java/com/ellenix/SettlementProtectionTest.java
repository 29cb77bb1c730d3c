/*
 * Checks, by comparing the exact text the server prints, that the mod refuses strangers who use,
 * break or dig in a settlement or who pet or harm its animals, and leaves owners, team members,
 * hostile mobs, players and ownerless settlements alone. Each test builds a fresh world, and run
 * captures System.out around its actions, so the expected text also shows which refusals come with
 * a chat message.
 */
package com.ellenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import necesse.entity.mobs.GameDamage;
import necesse.entity.mobs.Mob;
import necesse.entity.projectile.Projectile;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Drives the mod as the stand-in server loads it. Player 1, of team 7, owns the settlement (CLAIM in most
 * tests) over tiles (0, 0) to (9, 9); a door stands on (2, 2), the flag on (5, 5); mob 1 is an animal on
 * (3, 3), mob 2 a hostile mob on (4, 4). The mod throttles its messages per player, so each test has
 * players of its own.
 */
public class SettlementProtectionTest {

  /**
   * Runs once for the whole class because loadMod retransforms the patched classes for the whole
   * JVM and calls init(), so every test shares one woven mod; the relative path resolves against
   * the working directory.
   */
  @BeforeClass
  public static void loadMod() throws Exception {
    StandInServer.loadMod(Path.of("target/classes"));
  }

  /**
   * With no trailing cached word the settlement counts as loaded, so it has network data.
   */
  private static final String CLAIM = "settlement 1 7 0 0 9 9";

  /** The world of all tests, with a settlement and players of the test's own. */
  private static StandInServer world(String... settlementAndPlayers) {
    StandInServer server = new StandInServer();
    // The first join makes player 1 the owner, and the mob lines print "mob 1" and "mob 2"; that
    // output is discarded here, so each test sees only its own actions.
    run(server, "join 1 7", "object 2 2 door", "object 5 5 flag", "mob 3 3", "mob 4 4 hostile");
    run(server, settlementAndPlayers);
    return server;
  }

  /** What the server prints for these actions, chat included. */
  private static String run(StandInServer server, String... actions) {
    return printed(() -> {
      for (String action : actions) server.act(action);
    });
  }

  private static String printed(Runnable actions) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      actions.run();
    } finally {
      // Restored in finally so that an action that throws still leaves later tests printing to the
      // console.
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  public void strangersMayNotUseObjectsAndAreToldOnce() {
    StandInServer server = world(CLAIM, "join 10 0", "join 11 7");
    // Player 10 is told once and refused twice; owner 1 and team member 11 go through, as does
    // player 10 at (20, 20), outside the tiles.
    assertEquals("""
        chat to player 10: This settlement is protected.
        prevented
        prevented
        done
        done
        done
        """, run(server, "use 10 2 2", "use 10 2 2", "use 1 2 2", "use 11 2 2", "use 10 20 20"));
  }

  @Test
  public void onlyTheOwnerMayBreakTheFlag() {
    StandInServer server = world(CLAIM, "join 20 0", "join 21 7");
    // The stranger's use of the flag goes through with only a notice, but team member 21 may not
    // break it; only owner 1 may.
    assertEquals("""
        chat to player 20: You are interacting with a protected settlement flag. The owner can review your request.
        done
        chat to player 21: Only the settlement owner can remove the settlement flag.
        prevented
        done
        """, run(server, "use 20 5 5", "break 21 5 5", "break 1 5 5"));
  }

  @Test
  public void strangersMayNotBreakObjectsOrDigTiles() {
    StandInServer server = world(CLAIM, "join 30 0", "join 31 7");
    // The mine that follows the refused break prints no second chat, so one notice covers both
    // kinds of action.
    assertEquals("""
        chat to player 30: This settlement is protected.
        prevented
        prevented
        done
        done
        """, run(server, "break 30 2 2", "mine 30 1 1", "break 31 2 2", "mine 31 1 1"));
  }

  @Test
  public void strangersMayNotPetAnimals() {
    StandInServer server = world(CLAIM, "join 50 0");
    assertEquals("""
        chat to player 50: This settlement is protected (animal).
        mob 1 not petted, health 100
        mob 1 petted, health 100
        """, run(server, "pet 50 1", "pet 1 1"));
    Mob animal = server.mobs.get(0);
    animal.interactedWith = null;
    // Calls the ServerClient overload of interact, which the pet action never reaches, and expects
    // it to be refused too, leaving interactedWith null.
    assertEquals("chat to player 50: This settlement is protected (animal).\n",
        printed(() -> animal.interact(server.level, 3, 3, server.players.get(50L).getServerClient())));
    assertNull(animal.interactedWith);
  }

  @Test
  public void strangersHitsOnAnimalsDoNoDamage() {
    StandInServer server = world(CLAIM, "join 60 0");
    // Only the first refused hit brings a chat message; both leave health at 100, while the
    // owner's hit takes it from 100 to 90.
    assertEquals("""
        chat to player 60: Animal is protected.
        mob 1 health 100
        mob 1 health 100
        mob 1 health 90
        """, run(server, "hit 60 1", "hit 60 1", "hit 1 1"));
  }

  @Test
  public void strangersProjectilesDoNoDamage() {
    StandInServer server = world(CLAIM, "join 70 0");
    assertEquals("""
        chat to player 70: Animal is protected.
        mob 1 health 100
        mob 1 health 90
        """, run(server, "shoot 70 1", "shoot 1 1"));
    // A projectile that no player owns is stopped by the client that reported its hit.
    Mob animal = server.mobs.get(0);
    new Projectile(null, new GameDamage(10)).hit(animal, 0, 0, false, server.players.get(70L).getServerClient());
    // Health was already 90 after the owner's shot, so staying at 90 shows that the ownerless
    // projectile did no damage.
    assertEquals(90, animal.health);
  }

  @Test
  public void hostileMobsAndPlayersAreNotProtected() {
    StandInServer server = world(CLAIM, "join 80 0");
    // Mob 2 is hostile, so the stranger's hits take it from 100 to 90 and then to 80, without any
    // message.
    assertEquals("""
        mob 2 petted, health 100
        mob 2 health 90
        mob 2 health 80
        """, run(server, "pet 80 2", "hit 80 2", "shoot 80 2"));
    Mob owner = server.players.get(1L);
    owner.isServerHit(new GameDamage(10), 0, 0, 0, server.players.get(80L));
    // A player is not an animal: the stranger's 10 damage takes the owner from 100 to 90.
    assertEquals(90, owner.health);
  }

  @Test
  public void projectileHitsAreTracedToThePlayerBehindThem() {
    StandInServer server = world(CLAIM, "join 90 0");
    Mob animal = server.mobs.get(0);
    Mob summoned = new Mob(server.level, 0, 0);
    summoned.owner = server.players.get(90L);
    assertEquals("chat to player 90: Animal is protected.\n", printed(() -> {
      // The second projectile's owner is a mob owned by player 90, so both hits are traced to the
      // same stranger, and a single chat message covers both.
      new Projectile(server.players.get(90L), new GameDamage(10)).hit(animal, 0, 0, false, null);
      new Projectile(summoned, new GameDamage(10)).hit(animal, 0, 0, false, null);
    }));
    assertEquals(100, animal.health);
    summoned.owner = server.players.get(1L);
    // With the owner now player 1, the same chain leads to the settlement owner, and the hit
    // lands.
    new Projectile(summoned, new GameDamage(10)).hit(animal, 0, 0, false, null);
    assertEquals(90, animal.health);
  }

  /** The stranger, of team 0, is refused using the door, petting and hitting the animal in this settlement. */
  private static StandInServer assertStrangerRefused(String settlement, int stranger) {
    StandInServer server = world(settlement, "join " + stranger + " 0");
    // All three %1$d slots take the stranger's number; the script relies on the door at (2, 2) and
    // mob 1 from world.
    assertEquals("""
        chat to player %1$d: This settlement is protected.
        prevented
        chat to player %1$d: This settlement is protected (animal).
        mob 1 not petted, health 100
        chat to player %1$d: Animal is protected.
        mob 1 health 100
        """.formatted(stranger), run(server, "use " + stranger + " 2 2", "pet " + stranger + " 1", "hit " + stranger + " 1"));
    return server;
  }

  @Test
  public void aSettlementKnownOnlyFromCachedDataStillProtects() {
    // Here an unloaded settlement has no network data, so the refusals must come from the cached
    // data alone; the owner's use of the door still goes through.
    StandInServer server = assertStrangerRefused("settlement 1 7 0 0 9 9 cached", 100);
    assertEquals("done\n", run(server, "use 1 2 2"));
  }

  @Test
  public void playersOfTeamZeroAreNotTheOwnersTeam() {
    // Both the settlement and the stranger have team 0, and matching team numbers must not make
    // the stranger a member.
    assertStrangerRefused("settlement 1 0 0 0 9 9", 110);
  }

  @Test
  public void aSettlementWithoutAnOwnerProtectsNothing() {
    // Owner -1 means no owner: all six actions go through without a chat message, and health falls
    // from 100 to 90 and then to 80.
    StandInServer server = world("settlement -1 7 0 0 9 9", "join 120 0");
    assertEquals("""
        done
        done
        done
        mob 1 petted, health 100
        mob 1 health 90
        mob 1 health 80
        """, run(server, "use 120 2 2", "break 120 5 5", "mine 120 1 1", "pet 120 1", "hit 120 1", "shoot 120 1"));
  }
}
