/*
 * Holder for an aim point and a power value that starts at zero.
 */
package pool;

public class Position {
    int aimX;
    int aimY;
    int power;

    public Position() {
        power = 0;
    }

    public void reset() {
    }
}
