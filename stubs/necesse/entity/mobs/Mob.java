package necesse.entity.mobs;

import necesse.engine.network.server.ServerClient;
import necesse.level.maps.Level;

/** Stand-in for the game's class of this name (the game can't be had here): a mob on a level, with health, and an owner if something summoned it. */
public class Mob implements Attacker {
  /** In pixels, 32 to a tile. */
  public float x, y;
  public boolean isHostile;
  public Mob owner;
  public int health = 100;
  /** The client the mob last interacted with. */
  public ServerClient interactedWith;
  private final Level level;

  public Mob(Level level, float x, float y) {
    this.level = level;
    this.x = x;
    this.y = y;
  }

  public Level getLevel() { return level; }

  public Mob getFirstAttackOwner() { return owner; }

  public void interact(Level level, int tileX, int tileY, PlayerMob player) { interactedWith = player.getServerClient(); }

  public void interact(Level level, int tileX, int tileY, ServerClient client) { interactedWith = client; }

  public MobWasHitEvent isServerHit(GameDamage damage, float x, float y, float knockback, Attacker attacker) {
    health -= damage.damage;
    return new MobWasHitEvent();
  }
}
