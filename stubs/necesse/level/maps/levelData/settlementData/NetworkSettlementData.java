package necesse.level.maps.levelData.settlementData;

import java.util.List;
import java.util.stream.Stream;

import necesse.engine.network.server.ServerClient;

/** Stand-in for the game's class of this name (the game can't be had here): a loaded settlement. */
public class NetworkSettlementData {
  private final CachedSettlementData data;
  private final List<ServerClient> clients;

  public NetworkSettlementData(CachedSettlementData data, List<ServerClient> clients) {
    this.data = data;
    this.clients = clients;
  }

  public boolean hasOwner() { return data.getOwnerAuth() != -1L; }

  public long getOwnerAuth() { return data.getOwnerAuth(); }

  public int getTeamID() { return data.getTeamID(); }

  /** The connected clients of the settlement's team; team 0 is no team. */
  public Stream<ServerClient> streamTeamMembers() {
    return clients.stream().filter(c -> getTeamID() > 0 && c.getTeamID() == getTeamID());
  }
}
