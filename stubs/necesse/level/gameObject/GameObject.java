package necesse.level.gameObject;

/** Stand-in for the game's class of this name (the game can't be had here): an object that stands on a tile, such as a door. */
public class GameObject {}
