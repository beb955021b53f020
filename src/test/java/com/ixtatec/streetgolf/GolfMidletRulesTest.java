package com.ixtatec.streetgolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The Q12 fixed-point maths and the collision rules that the ball's physics rests on.
public class GolfMidletRulesTest {
    /**
     * 1.0 in Q12: 3 is 12288 and 1.5 is 6144.
     */
    private static final int ONE = 4096;

    @Test
    public void fixedPointArithmeticAndTrigonometry() {
        assertEquals(3 * ONE, GolfMidlet.toFixed(3));
        // 2.0 × 1.5 = 3.0, and the sign carries through to the negative case.
        assertEquals(3 * ONE, GolfMidlet.fixedMul(2 * ONE, ONE * 3 / 2));
        assertEquals(-3 * ONE, GolfMidlet.fixedMul(-2 * ONE, ONE * 3 / 2));
        assertEquals(ONE / 4, GolfMidlet.fixedDiv(ONE, 4 * ONE));
        // 2.5 rem 2.0 leaves 0.5, 2048.
        assertEquals(ONE / 2, GolfMidlet.fixedRem(ONE * 5 / 2, 2 * ONE));
        // The tolerance of 2 allows for rounding in the square root.
        assertEquals(3 * ONE, GolfMidlet.fixedSqrt(9 * ONE), 2);
        // 25734 is a full turn: sine and cosine at each quarter.
        assertEquals(0, GolfMidlet.fixedSin(0));
        assertEquals(ONE, GolfMidlet.fixedSin(25734 / 4), 8);
        assertEquals(-ONE, GolfMidlet.fixedSin(25734 * 3 / 4), 8);
        assertEquals(ONE, GolfMidlet.fixedCos(0));
        assertEquals(-ONE, GolfMidlet.fixedCos(25734 / 2), 8);
        // A quarter turn carries (1, 0) onto (0, 1). The x result is allowed an error of 48.
        int[] turned = GolfMidlet.rotateXY(new int[] {ONE, 0, 7}, 25734 / 4, new int[3]);
        assertEquals(0, turned[0], 48);
        assertEquals(ONE, turned[1], 8);
        assertEquals(5 * ONE, GolfMidlet.vectorLength(new int[] {3 * ONE, 4 * ONE, 0}), 4);
    }

    @Test
    public void collisionRules() {
        int[] min = {0, 0, 0};
        int[] max = {ONE, ONE, ONE};
        int[] point = new int[3];
        int[] normal = new int[3];
        // A segment from x = -1 along +2x enters the unit box half way, through the face x = 0.
        int t = GolfMidlet.clipSegment(new int[] {-ONE, ONE / 2, ONE / 2}, new int[] {2 * ONE, 0, 0}, min, max, point, normal);
        // The time is the fraction of the segment travelled, in Q12: half is 2048.
        assertEquals(ONE / 2, t);
        assertArrayEquals(new int[] {0, ONE / 2, ONE / 2}, point);
        // The normal points out of the face entered, here -x.
        assertArrayEquals(new int[] {-ONE, 0, 0}, normal);
        // Starting inside gives -1; passing beside the box or away from it gives 0.
        assertEquals(-1, GolfMidlet.clipSegment(new int[] {ONE / 2, ONE / 2, ONE / 2}, new int[] {ONE, 0, 0}, min, max, point, normal));
        assertEquals(0, GolfMidlet.clipSegment(new int[] {-ONE, 3 * ONE, ONE / 2}, new int[] {2 * ONE, 0, 0}, min, max, point, normal));
        assertEquals(0, GolfMidlet.clipSegment(new int[] {-ONE, ONE / 2, ONE / 2}, new int[] {-ONE, 0, 0}, min, max, point, normal));

        // The sweep stops at the first plane reached and moves the other axes by the same time.
        GolfMidlet.initPool(4);
        int[] moved = new int[3];
        // Along +2x the plane x = 1 is reached at 0.5 and along +1y the plane y = 2 at 2, so x
        // stops the sweep and y moves 0.5.
        int time = GolfMidlet.sweepSlide(new int[] {0, 0, 0}, new int[] {2 * ONE, ONE, 0}, new int[] {-ONE, -ONE, -ONE}, new int[] {ONE, 2 * ONE, ONE}, moved);
        assertEquals(ONE / 2, time);
        assertArrayEquals(new int[] {ONE, ONE / 2, 0}, moved);

        // Rectangles sharing only an edge don't overlap; a point on the far edge is outside.
        assertTrue(GolfMidlet.rectsOverlap(0, 0, 10, 10, 9, 9, 20, 20));
        assertFalse(GolfMidlet.rectsOverlap(0, 0, 10, 10, 10, 0, 20, 10));
        assertTrue(GolfMidlet.pointInRect(0, 0, 10, 10, 0, 0));
        assertFalse(GolfMidlet.pointInRect(0, 0, 10, 10, 10, 5));
    }
}
