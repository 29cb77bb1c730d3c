package necesse.entity.mobs;

import necesse.engine.network.server.ServerClient;
import necesse.level.maps.Level;

/** Stand-in for the game's class of this name (the game can't be had here): a connected player's mob. */
public class PlayerMob extends Mob {
  private final ServerClient client;

  public PlayerMob(Level level, ServerClient client) {
    super(level, 0, 0);
    this.client = client;
  }

  public ServerClient getServerClient() { return client; }
}
