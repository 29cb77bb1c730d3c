package necesse.level.gameObject;

/** Stand-in for the game's class of this name (the game can't be had here): the flag that founds a settlement. */
public class SettlementFlagObject extends GameObject {}
