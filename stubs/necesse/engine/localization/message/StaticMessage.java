package necesse.engine.localization.message;

/** Stand-in for the game's class of this name (the game can't be had here): a chat text that needs no translation. */
public class StaticMessage {
  private final String text;

  public StaticMessage(String text) { this.text = text; }

  public String translate() { return text; }
}
