/*
 * Checks the game's arithmetic and rule methods directly, without keys. A fresh TrigTable is built
 * for each test, and the canvas is reset with resetGame before every test while it shows the main
 * menu. Ball positions are in hundredths of the screen units the aim point uses. Headings are
 * degrees, with 0 upward and 90 toward larger x. Each test sets only the fields the method under
 * test reads, through place, pot and solidsToPlayer.
 */
package pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: the angle tables, cushions and pockets, collisions and the end of a shot.
 * The table rules run on the canvas that MIDlet1 made, with a fresh rack, while it shows the main menu.
 */
public class RulesTest {
    private PoolCanvas canvas;
    private TrigTable trig;

    @Before
    public void freshRack() throws Exception {
        this.canvas = Phone.midlet().screen;
        // Puts the balls and rule state back to a new rack, so no earlier test's changes carry
        // over.
        this.canvas.resetGame();
        this.trig = new TrigTable();
        // init fills the tables that cos, sin and findAngleCos read.
        this.trig.init();
    }

    /**
     * Sets the previous position equal to the current one, so the ball shows no movement since the
     * last step, and clears pocketed.
     */
    private void place(int ball, int x, int y, int heading, int speed) {
        GameState state = this.canvas.balls[ball];
        state.x = x;
        state.y = y;
        state.previousX = x;
        state.previousY = y;
        state.angle = heading;
        state.speed = speed;
        state.pocketed = false;
    }

    /**
     * (2500, 1200) is a spot checkPockets takes as a pocket, so this runs the full potting
     * bookkeeping for the ball.
     */
    private void pot(int ball) {
        this.place(ball, 2500, 1200, 0, 0);
        this.canvas.checkPockets(ball);
    }

    /**
     * Group 0 goes to player 0 and group 1 to player 1; after a reset both are -1.
     */
    private void solidsToPlayer() {
        this.canvas.players[0].group = 0;
        this.canvas.players[1].group = 1;
    }

    @Test
    public void tablesHoldTheUpwardAndRightwardPartsOfAHeading() {
        // Values are scaled by 100 and must be within 4 of the true value, so cos 60 is about 50.
        // Negative angles and those past 360 must wrap.
        for (int angle = -360; angle <= 720; angle++) {
            double radians = Math.toRadians(angle);
            assertEquals("cos " + angle, 100 * Math.cos(radians), this.trig.cos(angle), 4);
            assertEquals("sin " + angle, 100 * Math.sin(radians), this.trig.sin(angle), 4);
        }
    }

    @Test
    public void findAngleCosTurnsTheTwoPartsBackIntoTheHeading() {
        for (int angle = 0; angle < 360; angle++) {
            // angularDistance measures across the wrap, so 359 against 1 counts as 2.
            int found = this.trig.findAngleCos(this.trig.cos(angle), this.trig.sin(angle));
            assertTrue(angle + " gave " + found, this.trig.angularDistance(found, angle) <= 4);
        }
    }

    @Test
    public void addAnglesMirrorsAHeadingOffARail() {
        // The cases fit 180 − heading when the first argument is 360 or 180, and 360 − heading
        // when it is 90 or 270: 30 gives 150 and 250 gives 110.
        assertEquals(150, this.trig.addAngles(360, 30));
        assertEquals(160, this.trig.addAngles(180, 20));
        assertEquals(110, this.trig.addAngles(90, 250));
        assertEquals(280, this.trig.addAngles(270, 80));
    }

    @Test
    public void floorModOfANegativeIsInRange() {
        // Results must lie in 0 to 359 even for negative input.
        assertEquals(330, this.trig.floorMod(-30, 360));
        assertEquals(330, this.trig.floorMod(-390, 360));
        assertEquals(0, this.trig.floorMod(-360, 360));
    }

    @Test
    public void isqrtIsWithinOneOfTheRoot() {
        // Exact for perfect squares, and for sampled values up to 4 million within 2√n + 1 of n.
        // Negative input gives 0.
        for (int n = 2; n < 2000; n++) {
            assertEquals(n, TrigTable.isqrt((long) n * n));
        }
        for (long n = 3; n < 4000000; n += 997) {
            assertEquals((double) n, Math.pow(TrigTable.isqrt(n), 2), 2 * Math.sqrt(n) + 1);
        }
        assertEquals(0, TrigTable.isqrt(-5));
    }

    @Test
    public void cushionsMirrorTheHeadingAndHoldTheBallOnTheRail() {
        // The rails hold the ball at y 2000 to 18900 and x 3300 to 14200, and the heading mirrors:
        // 150 becomes 30, 250 becomes 110. At y 10400, a ball past the left rail is left as it is
        // and not pocketed.
        int[][] cases = {
            // x, y, heading, then x, y and heading after the bounce
            {9000, 19200, 150, 9000, 18900, 30},
            {9000, 1800, 20, 9000, 2000, 160},
            {3100, 5000, 250, 3300, 5000, 110},
            {14400, 15000, 80, 14200, 15000, 280},
            {3100, 10400, 270, 3100, 10400, 270},
        };
        for (int i = 0; i < cases.length; i++) {
            this.place(1, cases[i][0], cases[i][1], cases[i][2], 300);
            this.canvas.bounceBall(1);
            GameState ball = this.canvas.balls[1];
            assertEquals("case " + i, cases[i][3], ball.x);
            assertEquals("case " + i, cases[i][4], ball.y);
            assertEquals("case " + i, cases[i][5], ball.angle);
            assertFalse("case " + i, ball.pocketed);
        }
    }

    @Test
    public void pocketsTakeABallWithin1000OfTheirCentreOnly() {
        for (int i = 0; i < 6; i++) {
            // For each of the 6 pockets, a point 1000 away along x must miss, while (−990, +990)
            // must be taken.
            Bounds pocket = this.canvas.pockets[i];
            this.place(3, pocket.x + 1000, pocket.y, 0, 0);
            this.canvas.checkPockets(3);
            assertFalse("pocket " + i, this.canvas.balls[3].pocketed);
            this.place(3, pocket.x - 990, pocket.y + 990, 0, 0);
            this.canvas.checkPockets(3);
            assertTrue("pocket " + i, this.canvas.balls[3].pocketed);
        }
        // pottedBalls holds ball numbers as strings.
        assertEquals("3", this.canvas.pottedBalls.firstElement());
        assertEquals(3, this.canvas.lastPottedBall);
    }

    @Test
    public void collisionPassesTheSpeedAlongTheLineOfCentres() {
        // head on: the struck ball takes all the speed
        this.place(0, 5000, 10000, 90, 500);
        // Centres 1100 apart along the heading: the cue ball stops and the struck ball leaves at
        // 500 along 90, within 20 and 4 degrees.
        this.place(1, 6100, 10000, 0, 0);
        this.canvas.resolveCollision(0, 1);
        assertEquals(0, this.canvas.balls[0].speed, 20);
        assertEquals(500, this.canvas.balls[1].speed, 20);
        assertEquals(90, this.canvas.balls[1].angle, 4);
        // struck 45 degrees off the line of motion: the speed splits at right angles
        this.place(0, 5000, 10000, 90, 500);
        // Offset (778, −778) is 45 degrees off the heading. Each ball leaves with 500 · cos 45 ≈
        // 354, the struck one at 45 and the cue ball at 135.
        this.place(1, 5778, 9222, 0, 0);
        this.canvas.resolveCollision(0, 1);
        assertEquals(45, this.canvas.balls[1].angle, 4);
        assertEquals(135, this.canvas.balls[0].angle, 4);
        assertEquals(354, this.canvas.balls[0].speed, 20);
        assertEquals(354, this.canvas.balls[1].speed, 20);
    }

    @Test
    public void cueBallRecordsTheFirstBallItTouches() {
        this.place(0, 5000, 10000, 90, 500);
        this.place(5, 6000, 10000, 0, 0);
        this.canvas.ballsMoving = true;
        // targetBall takes the first ball touched, 5. A later contact with ball 6 must not replace
        // it.
        this.canvas.checkCollisions();
        assertEquals(5, this.canvas.targetBall);
        this.place(0, 5000, 13000, 90, 500);
        this.place(6, 6000, 13000, 0, 0);
        this.canvas.checkCollisions();
        assertEquals(5, this.canvas.targetBall);
    }

    @Test
    public void firstLegalPotGivesTheShooterThatGroup() {
        this.pot(11);
        // With both groups at -1, potting ball 11 alone gives player 0 group 1 and player 1 group
        // 0. true means the shooter keeps the turn.
        assertTrue(this.canvas.checkShotEnd(0));
        assertEquals(1, this.canvas.players[0].group);
        assertEquals(0, this.canvas.players[1].group);
    }

    @Test
    public void potOfBothGroupsGivesNoGroup() {
        // A shot potting ball 3 and ball 11 leaves both groups at -1.
        this.pot(3);
        this.pot(11);
        this.canvas.checkShotEnd(0);
        assertEquals(-1, this.canvas.players[0].group);
        assertEquals(-1, this.canvas.players[1].group);
    }

    @Test
    public void ownPotKeepsTheTurnAndAnotherPotPassesIt() {
        this.solidsToPlayer();
        this.canvas.targetBall = 2;
        this.pot(2);
        // resetShot runs between the two checks, as between shots. Potting ball 10, from the other
        // group, passes the turn.
        assertTrue(this.canvas.checkShotEnd(0));
        this.canvas.resetShot();
        this.canvas.targetBall = 2;
        this.pot(10);
        assertFalse(this.canvas.checkShotEnd(0));
    }

    @Test
    public void scratchIsAFoulThatPassesTheTurn() {
        this.solidsToPlayer();
        this.canvas.targetBall = 2;
        this.pot(2);
        // Potting the cue ball sets both flags, and the turn passes even though ball 2 was potted.
        this.pot(0);
        assertTrue(this.canvas.scratchFlag);
        assertTrue(this.canvas.foulFlag);
        assertFalse(this.canvas.checkShotEnd(0));
    }

    @Test
    public void eightBallPottedEarlyLoses() {
        this.solidsToPlayer();
        this.canvas.targetBall = 8;
        // The eight ball potted while player 0 is still on group 0 ends the game in checkPockets,
        // with player 1 as the winner.
        this.pot(8);
        assertTrue(this.canvas.gameOver);
        assertEquals(1, this.canvas.winner);
    }

    @Test
    public void clearingTheGroupPutsThePlayerOnTheEightBall() {
        this.solidsToPlayer();
        // Group 0 is balls 1 to 7. Six potted is not cleared, and the seventh moves player 0 onto
        // group 2.
        for (int i = 1; i < 7; i++) {
            this.canvas.balls[i].pocketed = true;
        }
        assertFalse(this.canvas.checkGroupCleared());
        assertEquals(0, this.canvas.players[0].group);
        this.canvas.balls[7].pocketed = true;
        assertTrue(this.canvas.checkGroupCleared());
        assertEquals(2, this.canvas.players[0].group);
    }
}
