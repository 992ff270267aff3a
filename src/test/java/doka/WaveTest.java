/*
 * Checks a wave's arrival test and the guess-factor bin it counts, using waves built by hand
 * without a robot and targets placed 100 away at chosen angles.
 */
package doka;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
import java.util.stream.IntStream;

import org.junit.Test;

import robocode.Rules;

public class WaveTest {
    /**
     * The widest angle a robot at top speed 8 can escape a power 2.49 bullet: that bullet moves 20
     * - 3 * 2.49 = 12.53 per turn, giving asin(8 / 12.53), about 0.69 radians.
     */
    static final double ESCAPE_ANGLE = Math.asin(8 / Rules.getBulletSpeed(2.49));

    /** A wave of power 2.49 fired north from (0, 0), travelled this far, and a target 100 away at angle. */
    static Wave wave(double travelled, int direction) {
        Wave wave = new Wave(null);
        wave.gunLocation = new Point2D.Double(0, 0);
        wave.bulletPower = 2.49;
        wave.direction = direction;
        wave.distanceTraveled = travelled;
        wave.returnSegment = new int[Shinigami.BINS];
        return wave;
    }

    static Point2D target(double angle) {
        return new Point2D.Double(100 * Math.sin(angle), 100 * Math.cos(angle));
    }

    /** The bin that the wave's arrival at the target counts, after checking it counts one alone. */
    static int binOfArrival(double angle, int direction) {
        // Having travelled 83 toward a target 100 away leaves 17, within 18, so the wave has
        // arrived.
        Wave wave = wave(83, direction);
        assertTrue(wave.hasArrived(target(angle)));
        assertEquals(1, IntStream.of(wave.returnSegment).sum());
        return IntStream.range(0, Shinigami.BINS).filter(i -> wave.returnSegment[i] == 1).findFirst().getAsInt();
    }

    @Test
    public void arrivesWithin18OfTheTarget() {
        Wave wave = wave(81, 1);
        assertFalse(wave.hasArrived(target(0)));
        assertEquals(0, IntStream.of(wave.returnSegment).sum());
    }

    @Test
    public void countsTheGuessFactorBin() {
        assertEquals(15, binOfArrival(0, 1));
        assertEquals(0, binOfArrival(-ESCAPE_ANGLE, 1));
        assertEquals(30, binOfArrival(ESCAPE_ANGLE, 1));
        assertEquals(0, binOfArrival(ESCAPE_ANGLE, -1));
        // Angles past the escape angle, here 1.5 radians, land in the same end bin as the escape
        // angle itself; direction -1 mirrors the bins, so negative angles map high.
        assertEquals(30, binOfArrival(-1.5, -1));
        assertEquals(30, binOfArrival(1.5, 1));
    }
}
