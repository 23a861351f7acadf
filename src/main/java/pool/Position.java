package pool;

public class Position {
    int offsetX;
    int offsetY;
    int frame;

    public Position() {
        frame = 0;
    }

    public void reset() {
    }
}
