/*
 * Settings holder; the player name starts empty rather than null.
 */
package pool;

public class Settings {
    int index;
    int onTurn;
    int group;
    boolean soundOn;
    boolean breakShot;
    int highScore;
    String playerName;

    public Settings() {
        playerName = "";
    }
}
