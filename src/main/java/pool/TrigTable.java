/*
 * Builds cosine and sine tables for whole degrees 0 to 360, scaled by 100, by setting key values
 * and linearly interpolating between them, and adds integer angle helpers. The tables stay zero
 * until init runs, so init must come before cos, sin or the inverse searches. cos and sin wrap
 * angles into table range, and the inverse searches scan the first half-turn and use a sign to
 * pick the mirrored angle.
 */
package pool;

import java.io.DataInputStream;
import java.io.InputStream;

public class TrigTable {

    int cursor;
	/**
	 * 361 slots so that index 360 is valid.
	 */
	int[] cosTable;
    int[] sinTable;
    String label;
    boolean enabled;
    char separator;
    InputStream input; 
	DataInputStream dataInput;	

    public TrigTable() {
        cosTable = new int[361];
        sinTable = new int[361];
        label = "";
        enabled = true;
        cursor = 0;
    }

    /**
     * Reduces angles above 360 by remainder and negatives by floorMod, while 360 itself stays, so
     * cos(-90) reads index 270 and cos(450) reads index 90.
     */
    int cos(int angle) {
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = (int) floorMod(angle, 360);
        }
        return cosTable[angle];
    }

    int sin(int angle) {
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = (int) floorMod(angle, 360);
        }
        return sinTable[angle];
    }

    // Sets key values (scaled by 100) and fills the gaps by linear interpolation
    public void init() {
        // Key angles sit 22 or 23 degrees apart, and 0 and 360 are both set so every segment has
        // two endpoints.
        cosTable[90]  = 0;
        cosTable[112] = -37;
        cosTable[135] = -70;
        cosTable[158] = -92;
        cosTable[180] = -100;
        cosTable[202] = -92;
        cosTable[225] = -70;
        cosTable[248] = -37;
        cosTable[270] = 0;
        cosTable[292] = 37;
        cosTable[315] = 70;
        cosTable[338] = 92;
        cosTable[360] = 100;
        cosTable[0]   = 100;
        cosTable[22]  = 92;
        cosTable[45]  = 70;
        cosTable[68]  = 37;

        sinTable[0]   = 0;
        sinTable[22]  = 37;
        sinTable[45]  = 70;
        sinTable[68]  = 92;
        sinTable[90]  = 100;
        sinTable[112] = 92;
        sinTable[135] = 70;
        sinTable[158] = 37;
        sinTable[180] = 0;
        sinTable[202] = -37;
        sinTable[225] = -70;
        sinTable[248] = -92;
        sinTable[270] = -100;
        sinTable[292] = -92;
        sinTable[315] = -70;
        sinTable[338] = -37;
        sinTable[360] = 0;

        // Runs after all key values are set because each call reads both endpoints.
        interpolate(0, 22);
        interpolate(22, 45);
        interpolate(45, 68);
        interpolate(68, 90);
        interpolate(90, 112);
        interpolate(112, 135);
        interpolate(135, 158);
        interpolate(158, 180);
        interpolate(180, 202);
        interpolate(202, 225);
        interpolate(225, 248);
        interpolate(248, 270);
        interpolate(270, 292);
        interpolate(292, 315);
        interpolate(315, 338);
        interpolate(338, 360);
    }

    /**
     * Fills only indices strictly between beg and end, with truncating division: for cos over 0 to
     * 22, index 11 gets 100 + (-88)/22 = 96 and index 2 gets 100 + (-16)/22 = 100.
     */
    public void interpolate(int beg, int end) {
        int cosTableBeg = cosTable[beg];
        int cosTableEnd = cosTable[end];
        int sinTableBeg = sinTable[beg];
        int sinTableEnd = sinTable[end];
        int dAngle = end - beg;
        for (int i = beg + 1; i < end; i++) {
            cosTable[i] = cosTableBeg + (cosTableEnd - cosTableBeg) * (i - beg) / dAngle;
            sinTable[i] = sinTableBeg + (sinTableEnd - sinTableBeg) * (i - beg) / dAngle;
        }
    }

    /**
     * The quotient truncates toward zero, so floorMod(-30, 360) first yields -30 and then 330.
     */
    public long floorMod(long lhs, long rhs) {
        int quotient = (int) (lhs / rhs);
        long mod = lhs - quotient * rhs;
        // a negative remainder is shifted into range by adding the rhs
        if (mod < 0) {
            mod = mod + rhs;
        }
        return mod;
    }

    public int subtract(int a, int b) {
        return a - b;
    }

    /**
     * Gives the smaller arc between angles in 0 to 360: for 350 and 10 the gap 340 is not under
     * 180, giving (360 - 350) + 10 = 20.
     */
    public int angularDistance(int alphaA, int alphaB) {
        if (alphaA >= alphaB) {
            if ((alphaA - alphaB) < 180) {
                return (alphaA - alphaB);
            } else {
                return (360 - alphaA) + alphaB;
            }
        } else {
            if ((alphaB - alphaA) < 180) {
                return (alphaB - alphaA);
            } else {
                return (360 - alphaB) + alphaA;
            }
        }
    }

    public int abs(int a) {
        return a >= 0 ? a : -a;
    }

    /**
     * Equals (2 * alpha + 180 - beta) mod 360; alpha 10 and beta 30 give 190, then 160, then 170.
     */
    public int addAngles(int alpha, int beta) {
        int invertedAlpha = (int) floorMod(alpha + 180, 360);
        int differenceAngle = (int) floorMod(invertedAlpha - beta, 360);
        return (int) floorMod(alpha + differenceAngle, 360);
    }

    /**
     * Finds the first angle in 0 to 180 where val - cos(i) changes sign from its value at 0,
     * returning it if key's sign matches sin(i) and 360 minus it otherwise, or -1 if none; val 0
     * with key -5 crosses at 90 and returns 270.
     */
    int findAngleCos(int val, int key) {
        int sgn = sign(val- cos(0));
        for(int i = 0; i <= 180; i++) {
            if(sign(val - cos(i)) != sgn) {
                if(sign(key) == sign(sin(i))) {
                    return i;
                }
                return (int) (floorMod(-i, 360));
            }
        }
        return -1;
    }

    /**
     * Same scan with non-negative tests in place of sign, so a sgn of 0 counts as negative here.
     */
    public int findSignIndex(int alpha, int sgn) {
        boolean x = (alpha - cos(0)) >= 0;
        boolean y = sgn > 0;
        for (int i = 0; i <= 180; i++) {
            if (((alpha - cos(i)) >= 0) != x) {
                if (y == (sin(i) >= 0)) {
                    return i;
                }
                return (int) floorMod(360 - i, 360);
            }
        }
        return -1;
    }

    /**
     * Indexes the tables directly; i stays within 0 to 180, so no wrap is needed, and a sgn of 0
     * counts as non-negative here.
     */
    public int findCosSignIndex(int alpha, int sgn) {
        boolean x = (alpha - cosTable[0]) >= 0;
        boolean y = sgn >= 0;
        for (int i = 0; i <= 180; i++) {
            if (((alpha - cosTable[i]) >= 0) != x) {
                if (y == (sinTable[i] >= 0)) {
                    return i;
                }
                return (int) floorMod(360 - i, 360);
            }
        }
        return -1;
    }

    public int sign(int a) {
        if (a > 0) {
            return 1;
        } else if (a < 0) {
            return -1;
        }
        return 0;
    }

    // Integer square root by Newton iteration
    public static int isqrt(long n) {
        if (n <= 0)
            return 0;
        if (n < 3)
            return 1;
        // With n at least 3, m1 is at least 2, so x1 is never zero when divided; n = 10 steps 9,
        // 5, 3, 3 and returns 3.
        long m1 = n - 1;
        long x0 = m1;
        long x1 = 0;
        while (x0 != x1) {
            x1 = x0;
            x0 = (x1 + m1 / x1 + 1) / 2;
        }
        return (int) x0;
    }

    public void release() {

    }
}
