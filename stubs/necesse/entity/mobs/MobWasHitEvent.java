package necesse.entity.mobs;

/** Stand-in for the game's class of this name (the game can't be had here): what a hit that landed returns. */
public class MobWasHitEvent {}
