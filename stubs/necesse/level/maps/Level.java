package necesse.level.maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import necesse.engine.world.worldData.SettlementsWorldData;
import necesse.level.gameObject.GameObject;

/** Stand-in for the game's class of this name (the game can't be had here): a server level, with the objects on its tiles. */
public class Level {
  public final SettlementsWorldData settlementsData;
  private final String identifier;
  private final Map<List<Integer>, GameObject> objects = new HashMap<>();

  public Level(String identifier, SettlementsWorldData settlementsData) {
    this.identifier = identifier;
    this.settlementsData = settlementsData;
  }

  public String getIdentifier() { return identifier; }

  public boolean isServer() { return true; }

  /** null where nothing stands. */
  public GameObject getObject(int tileX, int tileY) { return objects.get(List.of(tileX, tileY)); }

  public void setObject(int tileX, int tileY, GameObject object) { objects.put(List.of(tileX, tileY), object); }
}
