/*
 * Mutable record of a position and its previous position, speed, angle, roll and animation
 * counters, a group and number, a pocketed flag and a Velocity.
 */
package pool;

public class GameState {
    boolean pocketed;
    int stillImage;
    int collided;
    int x;
    int y;
    int wave;
    int previousY;
    int speed;
    int shots;
    int reserved;
    int previousX;
    int angle;
    int rollDistance;
    int frame;
    int rollStep;
    int phase;
    Velocity velocity;
    int number;
    int group;

    public GameState() {
        pocketed = false;
        collided = 0;
        velocity = new Velocity();
    }

    public void reset() {
    }

    /**
     * Copies every field from src to dst and returns dst, ignoring this; velocity is copied as a
     * reference, so afterwards both records share one Velocity object.
     */
    public GameState copyInto(GameState src, GameState dst) {
        dst.pocketed = src.pocketed;
        dst.stillImage = src.stillImage;
        dst.collided = src.collided;
        dst.x = src.x;
        dst.y = src.y;
        dst.wave = src.wave;
        dst.previousY = src.previousY;
        dst.speed = src.speed;
        dst.shots = src.shots;
        dst.reserved = src.reserved;
        dst.previousX = src.previousX;
        dst.angle = src.angle;
        dst.rollDistance = src.rollDistance;
        dst.frame = src.frame;
        dst.rollStep = src.rollStep;
        dst.phase = src.phase;
        dst.velocity = src.velocity;
        dst.number = src.number;
        dst.group = src.group;
        return dst;
    }
}
