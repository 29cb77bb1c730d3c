package necesse.engine.events.players;

import necesse.level.maps.Level;

/** Part of the stand-in of the game (the game can't be had here): a player's action on a tile, which a listener may prevent. */
public abstract class TileActionEvent {
  public final Level level;
  public final int tileX, tileY;
  private boolean prevented;

  protected TileActionEvent(Level level, int tileX, int tileY) {
    this.level = level;
    this.tileX = tileX;
    this.tileY = tileY;
  }

  public void preventDefault() { prevented = true; }

  public boolean isPrevented() { return prevented; }
}
