package necesse.engine.events.players;

import necesse.entity.mobs.PlayerMob;
import necesse.level.maps.Level;

/** Stand-in for the game's class of this name (the game can't be had here). */
public class ObjectInteractEvent extends TileActionEvent {
  public final PlayerMob player;

  public ObjectInteractEvent(Level level, int tileX, int tileY, PlayerMob player) {
    super(level, tileX, tileY);
    this.player = player;
  }
}
