package necesse.engine.events.players;

import necesse.engine.network.server.ServerClient;
import necesse.level.maps.Level;

/** Stand-in for the game's class of this name (the game can't be had here). */
public class ObjectDamageEvent extends TileActionEvent {
  public final ServerClient client;

  public ObjectDamageEvent(Level level, int tileX, int tileY, ServerClient client) {
    super(level, tileX, tileY);
    this.client = client;
  }
}
