package necesse.entity.projectile;

import necesse.engine.network.server.ServerClient;
import necesse.entity.mobs.Attacker;
import necesse.entity.mobs.GameDamage;
import necesse.entity.mobs.Mob;

/** Stand-in for the game's class of this name (the game can't be had here): a projectile that a mob shot. */
public class Projectile implements Attacker {
  private final Mob owner;
  private final GameDamage damage;

  public Projectile(Mob owner, GameDamage damage) {
    this.owner = owner;
    this.damage = damage;
  }

  public Mob getOwner() { return owner; }

  /** client: the client that reported the hit, if any. */
  public void hit(Mob mob, float x, float y, boolean crit, ServerClient client) {
    mob.isServerHit(damage, x, y, 0, this);
  }
}
