package pool;

public class Settings {
    int score;
    int level;
    int lives;
    boolean soundOn;
    boolean vibrate;
    int highScore;
    String playerName;

    public Settings() {
        playerName = "";
    }
}
