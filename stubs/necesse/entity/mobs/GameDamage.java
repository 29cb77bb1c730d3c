package necesse.entity.mobs;

/** Stand-in for the game's class of this name (the game can't be had here): an amount of damage. */
public class GameDamage {
  public final int damage;

  public GameDamage(int damage) { this.damage = damage; }
}
