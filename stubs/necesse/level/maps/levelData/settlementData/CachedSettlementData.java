package necesse.level.maps.levelData.settlementData;

/** Stand-in for the game's class of this name (the game can't be had here): what the world keeps of a settlement, loaded or not: its owner, team and tiles on one level. */
public class CachedSettlementData {
  public final boolean loaded;
  private final String levelIdentifier;
  private final long ownerAuth;
  private final int teamID, x1, y1, x2, y2;

  /** ownerAuth -1: no owner. The tiles run from (x1, y1) to (x2, y2), both included. */
  public CachedSettlementData(String levelIdentifier, long ownerAuth, int teamID, int x1, int y1, int x2, int y2, boolean loaded) {
    this.levelIdentifier = levelIdentifier;
    this.ownerAuth = ownerAuth;
    this.teamID = teamID;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.loaded = loaded;
  }

  public boolean contains(String levelIdentifier, int tileX, int tileY) {
    return this.levelIdentifier.equals(levelIdentifier) && tileX >= x1 && tileX <= x2 && tileY >= y1 && tileY <= y2;
  }

  public long getOwnerAuth() { return ownerAuth; }

  public int getTeamID() { return teamID; }
}
