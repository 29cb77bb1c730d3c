package necesse.engine.world.worldData;

import java.util.ArrayList;
import java.util.List;

import necesse.engine.network.server.ServerClient;
import necesse.level.maps.Level;
import necesse.level.maps.levelData.settlementData.CachedSettlementData;
import necesse.level.maps.levelData.settlementData.NetworkSettlementData;

/** Stand-in for the game's class of this name (the game can't be had here): the world's settlements, and its connected clients. */
public class SettlementsWorldData {
  public final List<ServerClient> clients = new ArrayList<>();
  private final List<CachedSettlementData> settlements = new ArrayList<>();

  public static SettlementsWorldData getSettlementsData(Level level) { return level.settlementsData; }

  public void addSettlement(CachedSettlementData settlement) { settlements.add(settlement); }

  /** Only a loaded settlement has network data. */
  public NetworkSettlementData getNetworkDataAtTile(String levelIdentifier, int tileX, int tileY) {
    CachedSettlementData settlement = getCachedDataAtTile(levelIdentifier, tileX, tileY);
    return settlement == null || !settlement.loaded ? null : new NetworkSettlementData(settlement, clients);
  }

  public CachedSettlementData getCachedDataAtTile(String levelIdentifier, int tileX, int tileY) {
    for (CachedSettlementData settlement : settlements) {
      if (settlement.contains(levelIdentifier, tileX, tileY)) return settlement;
    }
    return null;
  }
}
