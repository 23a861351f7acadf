package pool;

public class GameState {
    boolean paused;
    int points;
    int level;
    int ballCount;
    int brickCount;
    int wave;
    int health;
    int ammo;
    int shots;
    int reserved;
    int tick;
    int combo;
    int bonus;
    int width;
    int height;
    int phase;
    Velocity velocity;
    int cursorX;
    int cursorY;

    public GameState() {
        paused = false;
        level = 0;
        velocity = new Velocity();
    }

    public void reset() {
    }

    public GameState copyInto(GameState src, GameState dst) {
        dst.paused = src.paused;
        dst.points = src.points;
        dst.level = src.level;
        dst.ballCount = src.ballCount;
        dst.brickCount = src.brickCount;
        dst.wave = src.wave;
        dst.health = src.health;
        dst.ammo = src.ammo;
        dst.shots = src.shots;
        dst.reserved = src.reserved;
        dst.tick = src.tick;
        dst.combo = src.combo;
        dst.bonus = src.bonus;
        dst.width = src.width;
        dst.height = src.height;
        dst.phase = src.phase;
        dst.velocity = src.velocity;
        dst.cursorX = src.cursorX;
        dst.cursorY = src.cursorY;
        return dst;
    }
}
