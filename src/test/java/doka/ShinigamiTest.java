/*
 * Runs real Robocode battles between Shinigami and sample robots and checks its behaviour from the
 * engine's per-turn snapshots, plus one check that paints waves with no battle at all. Each battle
 * test hands the helper a lambda that sees every turn and records into small arrays or sets, which
 * a lambda may change though it cannot reassign locals; the assertions run once the helper
 * returns. Index 0 is taken as Shinigami and 1 as the enemy, the order the repository string names
 * them in.
 */
package doka;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/** Battles in Robocode's engine, with Shinigami and a sample robot from the robots folder (ROBOTPATH). */
public class ShinigamiTest {
    static final RobocodeEngine engine = new RobocodeEngine(new File("."));

    /** Runs Shinigami (robot 0) against enemy (robot 1), handing each turn on; returns the results. */
    static BattleResults[] battle(String enemy, int rounds, Consumer<ITurnSnapshot> onTurn) {
        // A one-element array lets the anonymous listener pass the results out; it stays null
        // unless the battle completes.
        BattleResults[][] results = new BattleResults[1][];
        BattleAdaptor listener = new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                onTurn.accept(e.getTurnSnapshot());
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                results[0] = e.getIndexedResults();
            }
        };
        engine.addBattleListener(listener);
        // Passing true makes runBattle wait for the end, so results[0] is set by the time it
        // returns.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("doka.Shinigami*," + enemy)), true);
        // Removing the listener stops later battles on the shared engine from calling this test's
        // lambda.
        engine.removeBattleListener(listener);
        return results[0];
    }

    /**
     * Heading in Robocode's convention, radians clockwise from north: with the x difference first,
     * a target due north gives 0 and one due east gives PI / 2.
     */
    static double bearing(IRobotSnapshot from, IRobotSnapshot to) {
        return Math.atan2(to.getX() - from.getX(), to.getY() - from.getY());
    }

    @Test
    public void battle() {
        StringBuilder output = new StringBuilder();
        Set<Integer> colours = new HashSet<>();
        BattleResults[] results = battle("sample.SpinBot", 3, turn -> {
            IRobotSnapshot me = turn.getRobots()[0];
            output.append(me.getOutputStreamSnapshot());
            colours.add(me.getBodyColor());
            colours.add(me.getGunColor());
            colours.add(me.getRadarColor());
        });
        assertEquals("doka.Shinigami*", results[0].getTeamLeaderName());
        assertEquals("sample.SpinBot", results[1].getTeamLeaderName());
        assertFalse(output.toString(), output.toString().contains("Exception"));
        assertTrue(results[0].getBulletDamage() > 0);
        assertEquals(Collections.singleton(Color.black.getRGB()), colours);
    }

    @Test
    public void radarStaysOnTheEnemy() {
        int[] onEnemy = new int[3]; // turns on the enemy, turns since first found, round + 1 it was found in
        battle("sample.SpinBot", 3, turn -> {
            IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
            // Normalising the difference into -PI..PI keeps headings either side of north
            // comparable before the 0.3 radian test.
            boolean locked = Math.abs(Utils.normalRelativeAngle(bearing(me, enemy) - me.getRadarHeading())) < 0.3;
            // The round is stored plus one so that round 0 differs from the starting 0, which
            // means not found yet.
            onEnemy[2] = locked ? turn.getRound() + 1 : onEnemy[2];
            // Counting starts only at the first lock in the current round and stops once either
            // robot is out of energy, so each round's opening search is left out.
            if (onEnemy[2] == turn.getRound() + 1 && me.getEnergy() > 0 && enemy.getEnergy() > 0) {
                onEnemy[1]++;
                onEnemy[0] += locked ? 1 : 0;
            }
        });
        // For example, of 200 counted turns at least 191 must be locked.
        assertTrue(onEnemy[0] > 0.95 * onEnemy[1]);
    }

    @Test
    public void gunFiresAtItsLearntAimAndPower() {
        // A bullet shows in the snapshot of every turn it flies, so ids already checked are
        // skipped.
        Set<Integer> seen = new HashSet<>(), roundsFired = new HashSet<>();
        double[] energy = new double[2]; // the last turn's, Shinigami's and the enemy's
        int[] shots = new int[3]; // at a wrong power, with the gun still turning, off the head-on bearing
        battle("sample.SpinBot", 5, turn -> {
            IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
            for (IBulletSnapshot b : turn.getBullets()) {
                if (b.getOwnerIndex() == 0 && !b.isExplosion() && seen.add(b.getBulletId())) {
                    roundsFired.add(turn.getRound());
                    // Robocode fires at least 0.1 and at most what the robot has.
                    double power = Math.min(energy[0], Math.max(0.1, Math.min(2.49, energy[1] / 4)));
                    // Last turn's energies are those held when firing: an enemy at 6 gives 6 / 4 =
                    // 1.5, one at 100 is capped at 2.49, and one at 0.2 is raised to the 0.1
                    // floor.
                    shots[0] += Math.abs(b.getPower() - power) > 1e-9 ? 1 : 0;
                    // The gun turns after the bullet leaves: that turn is what remained of the aim.
                    double distance = Point2D.distance(me.getX(), me.getY(), enemy.getX(), enemy.getY());
                    double turned = Math.abs(Utils.normalRelativeAngle(me.getGunHeading() - b.getHeading()));
                    // The allowed turn shrinks with distance: 220 apart gives atan2(9, 200), about
                    // 0.045 radians.
                    shots[1] += turned > Math.atan2(9, distance - 20) ? 1 : 0;
                    shots[2] += Math.abs(Utils.normalRelativeAngle(bearing(me, enemy) - b.getHeading())) > 0.15 ? 1 : 0;
                }
            }
            energy[0] = me.getEnergy();
            energy[1] = enemy.getEnergy();
        });
        // Each of the five rounds must see at least one Shinigami bullet.
        assertEquals(5, roundsFired.size());
        assertEquals(0, shots[0]);
        assertEquals(0, shots[1]);
        // Guess factors learnt from the waves aim away from SpinBot's head-on bearing.
        assertTrue(shots[2] > 0);
    }

    /** Distance Shinigami has gone from where it stood at the start of each round, at most. */
    static double wandering(String enemy) {
        Point2D[] start = new Point2D[1];
        double[] farthest = new double[1];
        battle(enemy, 3, turn -> {
            IRobotSnapshot me = turn.getRobots()[0];
            // The start resets on each round's first turn; the farthest distance carries over all
            // three rounds.
            if (turn.getTurn() == 1) {
                start[0] = new Point2D.Double(me.getX(), me.getY());
            }
            farthest[0] = Math.max(farthest[0], start[0].distance(me.getX(), me.getY()));
        });
        return farthest[0];
    }

    @Test
    public void movesOnlyWhenShotAt() {
        // A delta of 0 demands no movement at all against SittingDuck.
        assertEquals(0, wandering("sample.SittingDuck"), 0);
        assertTrue(wandering("sample.SpinBot") > 50);
    }

    @Test
    public void paintsEachWaveAsARedCircle() {
        // Built outside a battle with only its wave list set, the robot paints onto an image whose
        // untouched pixels stay black.
        Shinigami robot = new Shinigami();
        Wave wave = new Wave(robot);
        wave.gunLocation = new Point2D.Double(100, 100);
        wave.distanceTraveled = 40;
        robot.myWaves = new ArrayList<>();
        robot.myWaves.add(wave);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        robot.onPaint(image.createGraphics());
        int painted = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                if (image.getRGB(x, y) == Color.RED.getRGB()) {
                    painted++;
                    // Pixel centres, hence the 0.5 offsets, must lie within 1.5 of radius 40
                    // around the gun location.
                    assertEquals(40, Point2D.distance(x + 0.5, y + 0.5, 100, 100), 1.5);
                }
            }
        }
        // A whole circle of radius 40 has about 2 * PI * 40 pixels.
        assertTrue(painted > 200);
    }
}
