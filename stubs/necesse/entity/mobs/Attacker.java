package necesse.entity.mobs;

/** Stand-in for the game's class of this name (the game can't be had here): what can hit a mob (a mob, a projectile). */
public interface Attacker {}
