/*
 * Plain holder for three motion components; reset does nothing.
 */
package pool;

public class Velocity {
    int across;
    int along;
    int dirY;

    public void reset() {
    }
}
