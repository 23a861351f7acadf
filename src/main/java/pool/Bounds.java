package pool;

public class Bounds {
    int left;
    int top;
    int right;
    int bottom;
    int boundsWidth;
    int boundsHeight;

    public void reset() {
    }
}
