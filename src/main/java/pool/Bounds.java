/*
 * Plain holder for four edges and a point; reset does nothing.
 */
package pool;

public class Bounds {
    int left;
    int top;
    int right;
    int bottom;
    int x;
    int y;

    public void reset() {
    }
}
