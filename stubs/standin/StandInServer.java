/*
 * Loads a mod from a folder of compiled classes by weaving the Byte Buddy advice of each
 * @ModMethodPatch class into its target method through one retransforming agent, then calls init()
 * on the @ModEntry class. After that, act takes one whitespace-split action at a time on a single
 * level and prints what happened. Use, break and mine go out as GameEvents events and print done
 * or prevented, while pet, hit and shoot call the Mob and Projectile methods directly, so woven
 * advice runs inside them. Mobs are numbered from 1 in order of creation, and players are keyed by
 * the authentication given at join.
 */
package standin;

import static java.lang.Integer.parseInt;
import static java.lang.Long.parseLong;
import static net.bytebuddy.matcher.ElementMatchers.is;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import necesse.engine.GameEvents;
import necesse.engine.events.players.ObjectDamageEvent;
import necesse.engine.events.players.ObjectInteractEvent;
import necesse.engine.events.players.TileActionEvent;
import necesse.engine.events.players.TileDamageEvent;
import necesse.engine.modLoader.annotations.ModEntry;
import necesse.engine.modLoader.annotations.ModMethodPatch;
import necesse.engine.network.server.ServerClient;
import necesse.engine.world.worldData.SettlementsWorldData;
import necesse.entity.mobs.GameDamage;
import necesse.entity.mobs.Mob;
import necesse.entity.mobs.PlayerMob;
import necesse.entity.projectile.Projectile;
import necesse.level.gameObject.GameObject;
import necesse.level.gameObject.SettlementFlagObject;
import necesse.level.maps.Level;
import necesse.level.maps.levelData.settlementData.CachedSettlementData;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;

/**
 * Stand-in for the game's server (the game can't be had here). It loads the mod as the game does,
 * then takes players' actions typed one a line, on one level, and prints what happened.
 */
public class StandInServer {
  public final SettlementsWorldData world = new SettlementsWorldData();
  public final Level level = new Level("surface", world);
  public final Map<Long, PlayerMob> players = new HashMap<>();
  public final List<Mob> mobs = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    loadMod(Path.of("target/classes"));
    StandInServer server = new StandInServer();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) server.act(line);
  }

  /**
   * Applies the advice of each @ModMethodPatch class under classes to its target method, all
   * together, then creates the @ModEntry class and calls its init().
   */
  public static void loadMod(Path classes) throws Exception {
    List<Class<?>> found = new ArrayList<>();
    try (Stream<Path> files = Files.walk(classes)) {
      for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
        String name = classes.relativize(file).toString().replace(File.separatorChar, '.');
        found.add(Class.forName(name.substring(0, name.length() - 6), false, StandInServer.class.getClassLoader()));
      }
    }
    AgentBuilder agent = new AgentBuilder.Default()
        .disableClassFormatChanges()
        .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION);
    for (Class<?> patchClass : found) {
      ModMethodPatch patch = patchClass.getAnnotation(ModMethodPatch.class);
      if (patch == null) continue;
      agent = agent.type(is(patch.target())).transform((builder, type, loader, module, domain) ->
          builder.visit(Advice.to(patchClass).on(named(patch.name()).and(takesArguments(patch.arguments())))));
    }
    agent.installOn(ByteBuddyAgent.install());
    for (Class<?> entry : found) {
      if (entry.isAnnotationPresent(ModEntry.class)) entry.getMethod("init").invoke(entry.getDeclaredConstructor().newInstance());
    }
  }

  /** Carries out one action (see README) and prints what happened, or a short error. */
  public void act(String line) {
    String[] a = line.trim().split("\\s+");
    try {
      switch (a[0]) {
        case "" -> { }
        case "settlement" -> world.addSettlement(new CachedSettlementData(level.getIdentifier(), parseLong(a[1]), parseInt(a[2]),
            parseInt(a[3]), parseInt(a[4]), parseInt(a[5]), parseInt(a[6]), !(a.length > 7 && a[7].equals("cached"))));
        case "join" -> {
          ServerClient client = new ServerClient(parseLong(a[1]), parseInt(a[2]));
          world.clients.add(client);
          players.put(client.authentication, new PlayerMob(level, client));
        }
        case "object" -> level.setObject(parseInt(a[1]), parseInt(a[2]), switch (a[3]) {
          case "flag" -> new SettlementFlagObject();
          case "door" -> new GameObject();
          default -> throw new IllegalArgumentException("unknown object " + a[3]);
        });
        case "mob" -> {
          Mob mob = new Mob(level, parseInt(a[1]) * 32 + 16, parseInt(a[2]) * 32 + 16);
          mob.isHostile = a.length > 3 && a[3].equals("hostile");
          mobs.add(mob);
          System.out.println("mob " + mobs.size());
        }
        case "use" -> prevented(new ObjectInteractEvent(level, parseInt(a[2]), parseInt(a[3]), player(a[1])));
        case "break" -> {
          if (!prevented(new ObjectDamageEvent(level, parseInt(a[2]), parseInt(a[3]), player(a[1]).getServerClient()))) {
            level.setObject(parseInt(a[2]), parseInt(a[3]), null);
          }
        }
        case "mine" -> prevented(new TileDamageEvent(level, parseInt(a[2]), parseInt(a[3]), player(a[1]).getServerClient()));
        case "pet" -> {
          Mob mob = mob(a[2]);
          mob.interactedWith = null;
          mob.interact(level, (int) (mob.x / 32), (int) (mob.y / 32), player(a[1]));
          System.out.println("mob " + a[2] + (mob.interactedWith == null ? " not petted" : " petted") + ", health " + mob.health);
        }
        case "hit" -> {
          Mob mob = mob(a[2]);
          mob.isServerHit(new GameDamage(10), 0, 0, 0, player(a[1]));
          System.out.println("mob " + a[2] + " health " + mob.health);
        }
        case "shoot" -> {
          Mob mob = mob(a[2]);
          PlayerMob player = player(a[1]);
          new Projectile(player, new GameDamage(10)).hit(mob, 0, 0, false, player.getServerClient());
          System.out.println("mob " + a[2] + " health " + mob.health);
        }
        default -> throw new IllegalArgumentException("unknown action " + a[0]);
      }
    } catch (IndexOutOfBoundsException e) {
      System.out.println("error: missing argument");
    } catch (NumberFormatException e) {
      System.out.println("error: bad number");
    } catch (RuntimeException e) {
      System.out.println("error: " + e.getMessage());
    }
  }

  /** Fires the event to the mod, prints done or prevented, and returns whether it was prevented. */
  private static boolean prevented(TileActionEvent event) {
    boolean prevented = GameEvents.triggerEvent(event).isPrevented();
    System.out.println(prevented ? "prevented" : "done");
    return prevented;
  }

  private PlayerMob player(String auth) {
    PlayerMob player = players.get(parseLong(auth));
    if (player == null) throw new IllegalArgumentException("unknown player " + auth);
    return player;
  }

  private Mob mob(String number) {
    int index = parseInt(number);
    if (index < 1 || index > mobs.size()) throw new IllegalArgumentException("unknown mob " + number);
    return mobs.get(index - 1);
  }
}
