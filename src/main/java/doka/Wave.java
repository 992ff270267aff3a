/*
 * Models one bullet's wave, which grows by the bullet speed on each call to advance. When it
 * reaches the enemy, hasArrived turns the enemy's angle from the firing bearing into a guess
 * factor and adds one to the matching bin of the segment it holds.
 */
package doka;

import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.util.Utils;

class Wave {
    double bulletPower;
    Point2D gunLocation;
    double bearing;
    double distanceTraveled;
    int direction;
    int[] returnSegment;
    private AdvancedRobot robot;
    private static final double MAX_DISTANCE = 1000;

    Wave(AdvancedRobot robot) {
        this.robot = robot;
    }

    /**
     * Moves the wave forward
     */
    public void advance() {
        distanceTraveled += Rules.getBulletSpeed(bulletPower);
    }
    static int readings = 0;

    /**
     * @return true if the wave reached the target, after recording its guess factor
     */
    public boolean hasArrived(Point2D targetLocation) {
        // The wave counts as arrived once it is within 18 units of the target's centre.
        if (distanceTraveled > gunLocation.distance(targetLocation) - 18) {
            double desiredDirection = Math.atan2((targetLocation.getX() - gunLocation.getX()), (targetLocation.getY() - gunLocation.getY()));
            double angleOffset = Utils.normalRelativeAngle(desiredDirection - bearing);
            double escapeAngle = Math.asin(Rules.MAX_VELOCITY / Rules.getBulletSpeed(bulletPower));
            // The factor is clamped to -1..1 and flipped by direction so that it is measured
            // relative to the enemy's sideways motion at firing time.
            double guessFactor = Math.max(-1, Math.min(1, angleOffset / escapeAngle)) * direction;
            // Example: guess factor 0.33 gives round(15 * 1.33) = 20, while -1 and 1 give bins 0
            // and 30.
            int index = (int) Math.round((returnSegment.length - 1) / 2 * (guessFactor + 1));
            returnSegment[index]++;
            return true;
        }
        return false;
    }
}
