/*
 * A Robocode duel robot that aims with guess factors and dodges with stop-and-go movement. Each
 * scan first steers the radar and then moves the stored waves forward; when a wave reaches the
 * enemy it adds one count to the stats bin it stands for. The gun then aims at the busiest bin of
 * the current distance and lateral-velocity segment and fires, saving a wave tied to that segment.
 * Movement treats drops in enemy energy as shots, with onBulletHit and onHitByBullet correcting
 * prevEnergy so other energy changes are not mistaken for enemy fire, and it switches to constant
 * motion after two hits.
 */
package doka;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Shinigami extends AdvancedRobot{

    /**
     * Waves for fired bullets that have not yet passed the enemy; onScannedRobot creates, advances
     * and removes them, and onPaint draws them.
     */
    ArrayList<Wave> myWaves;
    /**
     * Odd so that the middle bin, index 15, stands for guess factor 0, with 15 bins on each side.
     */
    static final int BINS = 31;
    private double toRad(double angle) {
        return angle * Math.PI / 180.0;
    }

    /**
     * Uses the Robocode compass, where angle 0 points up along y and grows clockwise, hence sin
     * for x and cos for y.
     */
    private Point2D project(Point2D sourceLocation, double angle, double length) {
        return new Point2D.Double(sourceLocation.getX() + Math.sin(angle) * length,
                sourceLocation.getY() + Math.cos(angle) * length);
    }

    /**
     * Inverse of project: atan2 of dx over dy gives the same clockwise-from-north angle.
     */
    private double absoluteBearing(Point2D source, Point2D target) {
        return Math.atan2(target.getX() - source.getX(), target.getY() - source.getY());
    }
    
    public void run() {
        // Lets the gun and radar turn independently of the body, so movement turns do not disturb
        // aiming or scanning.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setColors(Color.black, Color.black, Color.black, Color.black, Color.black);
        myWaves = new ArrayList<Wave>();
        
        // Spin the radar until the first scan takes over with a lock
        turnRadarRightRadians(Double.POSITIVE_INFINITY);
        while (true) {
            scan();
            execute();
        }
    }
    
    /**
     * Static, so the counts are shared by every instance of the class. The distance index is
     * distance / 100, and the lateral velocity index is velocity + 8.5, which maps -8..8 to 0..16.
     */
    static int[][][] stats = new int[13][17][BINS]; // distance, lateral velocity and guess factor are dimensions of our segmentation array.
    /**
     * 1 or -1, the sign of the enemy's motion across our line of sight; it keeps its last value
     * while the enemy stands still.
     */
    int enemyDirection = 1;
    public void onScannedRobot(ScannedRobotEvent e) {
        double radarTurn = getHeadingRadians() + e.getBearingRadians() - getRadarHeadingRadians();
        // Turning 1.9 times the remaining angle overshoots the enemy, so the radar sweeps back
        // across it and keeps the lock.
        setTurnRadarRightRadians(1.9 * Utils.normalRelativeAngle(radarTurn));
        double enemyAbsoluteBearing = getHeadingRadians() + e.getBearingRadians();
        double enemyDistance = e.getDistance();
        Point2D robotLocation = new Point2D.Double(getX(), getY());
        Point2D enemyLocation = project(robotLocation, enemyAbsoluteBearing, enemyDistance);
        double bulletPower = 2.49;
        // Power is capped at a quarter of the enemy's energy, so at energy 4 it becomes 1.0.
        bulletPower = Math.min(bulletPower, e.getEnergy() / 4);
        // Largest angle the enemy can cover before the bullet arrives; for power 2.49 the bullet
        // speed is 20 - 3 * 2.49 = 12.53, and asin(8 / 12.53) is about 0.69 rad.
        double escapeAngle = Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bulletPower));
        double randomAimOffset = -escapeAngle + Math.random() * 2 * escapeAngle;
        
        //Update all the waves
        for (int i = 0; i < myWaves.size(); i++) {
            Wave w = myWaves.get(i);
            w.advance();
            if (w.hasArrived(enemyLocation)) {
                myWaves.remove(i);
                i--;
            }
        }
        if (e.getVelocity() != 0) {
            if (Math.sin(e.getHeadingRadians() - enemyAbsoluteBearing) * e.getVelocity() < 0) {
                    enemyDirection = -1;
            } else {
                    enemyDirection = 1;
            }
        }
        double enemyLateralVelocity = e.getVelocity()
                        * Math.sin(e.getHeadingRadians() - enemyAbsoluteBearing);
        // Example: distance 430 and lateral velocity -3 select stats[4][5].
        int[] currentStats = stats[(int)(e.getDistance() / 100)][(int)(enemyLateralVelocity + 8.5)];
        // Starts at the centre bin, so with no data the gun aims straight at the enemy; the centre
        // stays chosen when it ties for highest, and otherwise the first highest bin wins.
        int bestindex = BINS/2;
        for (int i = 0; i < BINS; i++) {
                if (currentStats[bestindex] < currentStats[i]) {
                        bestindex = i;
                }
        }

        // Calculations
        double guessfactor = (bestindex - (BINS - 1) / 2)
                        / ((double) (BINS - 1) / 2);

        // Multiplying by enemyDirection makes a positive factor point ahead of the enemy's current
        // sideways motion.
        double angleOffset = enemyDirection * guessfactor * escapeAngle;

        // A disabled enemy cannot move, so the gun aims straight at it.
        if (e.getEnergy() <= 0)
                angleOffset = 0;

        double gunAdjust = Utils.normalRelativeAngle(enemyAbsoluteBearing + angleOffset
                        - getGunHeadingRadians());
        setTurnGunRightRadians(gunAdjust);

        // Fires only once the remaining turn, to either side, is under atan2(9, distance), about 0.0225 rad at
        // distance 400. A wave is recorded only if a bullet was really fired.
        if (getGunHeat() == 0 && Math.abs(gunAdjust) < Math.atan2(9, e.getDistance())
                        && setFireBullet(bulletPower) != null) { // Shoot it
                // Records the firing state needed to measure the enemy's guess factor later;
                // returnSegment is the stats row itself, so the wave's count lands directly in
                // stats.
                Wave wave = new Wave(this);
                wave.gunLocation = new Point2D.Double(getX(), getY());
                wave.bulletPower = bulletPower;
                wave.bearing = enemyAbsoluteBearing;
                wave.direction = enemyDirection;
                wave.returnSegment = currentStats;
                myWaves.add(wave);
        }

        // Movement ======================        
        double traveldist = 0;
        // After two hits by enemy bullets, stop-and-go stays off and the robot takes 100-unit
        // steps on every scan.
        if(timesHit >= 2) stopandgo=false;

        // A drop above 0 and up to 3, the maximum bullet power, is read as an enemy shot.
        double dEnergy = prevEnergy-e.getEnergy();
        prevEnergy=e.getEnergy();
        if(stopandgo) {
            // Moves only from a standstill, with an index of twice the drop, so a drop of 1.5
            // picks travelDistLookup[3] = 37.
            if(getDistanceRemaining()==0&&dEnergy>0&&dEnergy<=Rules.MAX_BULLET_POWER) traveldist=travelDistLookup[(int)(dEnergy*2)];
        } else traveldist=100;

        final double MAX_TRIES = 125;
        final double DEFAULT_EVASION = 1.2;
        final double WALL_BOUNCE_TUNER = 0.699484;
        final double DIR_ANGLE = 0.4;

        // get a Rectangle2D that represents the available battle field
        // (I shrink it by 18 to avoid wall hits)
        Rectangle2D fieldRectangle = new Rectangle2D.Double(18, 18,
                getBattleFieldWidth() - 36, getBattleFieldHeight() - 36);

        Point2D robotDestination;
        double tries = 0;
        // project a point from the enemy, angled away by DIR_ANGLE,
        // shrinking the distance with every try until the point
        // lies on the field
        do {
            // The point lies on the enemy-to-us line turned by 0.4 rad and starts 20% farther away
            // than we are; each try shrinks the radius by 1% of the enemy distance, for at most
            // 125 tries.
            robotDestination = project(enemyLocation, enemyAbsoluteBearing
                    + Math.PI + DIR_ANGLE*dir, enemyDistance
                    * (DEFAULT_EVASION - tries / 100));
            tries++;
        } while (!fieldRectangle.contains(robotDestination)
                && tries < MAX_TRIES);
        boolean changeDir = false;
        double bulletSpeed = 11;
        // The chance of a random reversal is about 26.1 / distance per scan, or 0.065 at distance
        // 400.
        if(!stopandgo)
            if(Math.random() < ((bulletSpeed/0.421075)/enemyDistance)) changeDir=true;
        // Many tries mean a wall is close on this side; at distance 400 the limit is 400 / 11 /
        // 0.699484, about 52 tries.
        if (tries > (enemyDistance / bulletSpeed) / WALL_BOUNCE_TUNER) {
            changeDir = true;
        }
        if(changeDir) dir *= -1;
        double turn = absoluteBearing(robotLocation, robotDestination) - getHeadingRadians();
        // Moves backward when the destination lies behind, so the robot drives toward it front or
        // back first.
        if(traveldist!=0) setAhead(Math.signum(Math.cos(turn)) * traveldist);
        // For small angles tan(turn) is close to turn, and since tan repeats every PI it lines up
        // front or back with the destination, matching the sign used for setAhead.
        setTurnRightRadians(Math.tan(turn));
    }
    /**
     * 1 or -1, the side of the enemy-to-us line toward which the destination is turned.
     */
    int dir = 1;
    /**
     * Enemy energy at the previous scan, adjusted by the bullet events so that only firing
     * explains a drop.
     */
    double prevEnergy = 100;
    
    @Override
    public void onBulletHit(BulletHitEvent e) {
        // Our hit lowers the enemy's energy, and subtracting the damage here keeps that loss from
        // looking like an enemy shot.
        prevEnergy-=Rules.getBulletDamage(e.getBullet().getPower());
    }
    
    /**
     * Step lengths indexed by twice the detected bullet power, from 0 to 6.
     */
    static int[] travelDistLookup = new int[] {19,27,33,37,48,56,64};
    boolean stopandgo = true;
    int timesHit=0;
    
    public void onHitByBullet(HitByBulletEvent e) {
        // The enemy gains energy when its bullet hits us, and adding the gain here keeps it from
        // shrinking the next measured drop.
        prevEnergy+=Rules.getBulletHitBonus(e.getPower());
        timesHit++;
    }

    @Override
    public void onPaint(Graphics2D g) {
        g.setColor(Color.RED);
        for (int i = 0; i < myWaves.size(); i++) {
            Wave w = myWaves.get(i);
            // The ellipse takes its top-left corner and size, so this draws a circle of radius
            // distanceTraveled centred on the firing position.
            Ellipse2D.Double circle = new Ellipse2D.Double(w.gunLocation.getX()
                            - w.distanceTraveled, w.gunLocation.getY()
                            - w.distanceTraveled, w.distanceTraveled * 2,
                            w.distanceTraveled * 2);
            g.draw(circle);
        }
    }
}
