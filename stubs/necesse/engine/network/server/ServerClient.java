package necesse.engine.network.server;

import necesse.engine.localization.message.StaticMessage;

/** Stand-in for the game's class of this name (the game can't be had here): a connected player. Chat sent to it is printed. */
public class ServerClient {
  public long authentication;
  private final int teamID;

  public ServerClient(long authentication, int teamID) {
    this.authentication = authentication;
    this.teamID = teamID;
  }

  public int getTeamID() { return teamID; }

  public void sendChatMessage(String message) {
    System.out.println("chat to player " + authentication + ": " + message);
  }

  public void sendChatMessage(StaticMessage message) { sendChatMessage(message.translate()); }
}
