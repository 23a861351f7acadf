package pool;

public class Velocity {
    int speed;
    int dirX;
    int dirY;

    public void reset() {
    }
}
