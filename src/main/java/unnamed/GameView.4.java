package unnamed;

import com.ixtatec.streetgolf.GolfMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

/**
 * A full-screen game canvas that also runs as a Runnable. All physics here is fixed point with
 * 4096 as 1.0. Every vector taken with popVector is handed back with pushVector.
 */
public final class GameView extends FullCanvas implements Runnable {
    public int alignLine;
    public char[][] SHOT_LABELS;
    public char[] level;
    public Thread gameThread;
    private char[] levelTitle;
    private Animator[] objectsC;
    public int cameraY;
    public Sprite clubMenu;
    public int aimX;
    private int lastClub;
    private int bestScore;
    private Animator ballA;
    private Animator ballB;
    private int[] ballPos;
    private int[] animCodes;
    private int[] ballAcc;
    private int[] ballTmp;
    private int[] floorColors;
    private int[] tmpB;
    private boolean resetPending;
    private int effectTimer;
    private Animator[] ballList;
    private Animator[] effectsB;
    private Animator effectTarget;
    private int[] holeX;
    private int[] holeY;
    private int[] hazardX;
    private int[] hazardY;
    private Animator aimSprite;
    public int[] anchorPos;
    private int[] arrowVec;
    private int[] bunkerY;
    private int[] bunkerZ;
    public boolean paused;
    private Animator bounceSprite;
    private int ballXFixed;
    private int ballYFixed;
    private int clubIndex2;
    public int hitX;
    public int aimX2;
    public int aimY;
    public int hitBottom;
    public Vector drawList;

    /**
     * Steps through the tiles crossed by the path from currentPos to targetPoint. Returns the hit
     * time of the first collision, or 0 if the whole step is free.
     */
    private int findBestShot(
        int[] currentPos,
        int[] targetPoint,
        int[] clubSpeed,
        int[] clubPos,
        int[] backswing,
        int[] backswingTimer,
        int[] newClubSpeed,
        int[] newClubPos,
        int[] newBackswing,
        int startIdx,
        boolean isRecursive
    ) {
        int cost = 0;
        int[] bestBall = GolfMidlet.popVector();
        int[] ballOut = GolfMidlet.popVector();
        int[] testPos = GolfMidlet.popVector();
        int[] bestSwing = this.toTileCoords(currentPos, bestBall);
        boolean isFinished = false;

        // Walk tile by tile until a hit inside the step is found or the step is used up
        while(!isFinished) {
            int bestCost = nextStepCost(currentPos, targetPoint, bestSwing, testPos, startIdx, ballOut);
            // bestCost is passed as the limit, so a hit in this tile counts only if it comes
            // before the path leaves the tile. Otherwise the search moves on to the tile in
            // testPos.
            if ((cost = this.evaluateShot(currentPos, targetPoint, clubSpeed, clubPos, backswing, backswingTimer, newClubSpeed, newClubPos, newBackswing, bestSwing, startIdx, isRecursive, bestCost)) <= 0 || cost > startIdx) {
                System.arraycopy(testPos, 0, bestSwing, 0, 3);
                // An exit time past startIdx means the step ends inside this tile with nothing
                // hit. That includes startIdx+1 for a path that does not move.
                if (bestCost <= startIdx) {
                    continue;
                }
                cost = 0;
            }
            isFinished = true;
        }

        GolfMidlet.pushVector(bestSwing);
        GolfMidlet.pushVector(ballOut);
        GolfMidlet.pushVector(testPos);
        return cost;
    }

    /**
     * Advances the ball by one step of dt. In state[0], 0 is flight (gravity, drag, spin), 1 is
     * rolling (slope gravity, drag, friction) and 2 is dropping off a contact box.
     */
    private static void applyWindForce(
        int[] position,
        int[] newPosition,
        int[] velocity,
        int[] newVelocity,
        int[] spin,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int dt
    ) {
        // In state 2 the ball keeps its velocity and only sinks one unit per step until
        // evaluateShot finds what it lands on.
        if (state[0] == 2) {
            newVelocity[0] = velocity[0];
            newVelocity[1] = velocity[1];
            newVelocity[2] = velocity[2];
            newPosition[0] = position[0];
            newPosition[1] = position[1];
            newPosition[2] = position[2] - 1;
            return;
        }
        int[] step = GolfMidlet.popVector();
        // The displacement is v·dt/1000. With 4096 as 1.0, dividing by 4096000 divides by 1000.
        step[0] = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(velocity[0], dt), 4096000);
        step[1] = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(velocity[1], dt), 4096000);
        step[2] = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(velocity[2], dt), 4096000);
        // applyGravity must run first because it writes newVelocity (all of it when rolling, only
        // z in flight). Drag, spin and friction then add onto newVelocity.
        applyGravity(velocity, newVelocity, state, step, dt);
        applyDrag(velocity, newVelocity, step, dt);
        if (state[0] == 0) {
            applySpin(velocity, newVelocity, spin, step, dt);
        } else {
            applyFriction(velocity, newVelocity, step, dt);
        }

        GolfMidlet.addVectors(position, step, newPosition);
        GolfMidlet.pushVector(step);
    }

    private static int[] applyGravity(
        int[] velocity,
        int[] newVelocity,
        int[] state,
        int[] step,
        int dt
    ) {
        if (state[0] == 1) {
            // Rolling: only the part of gravity along the slope acts
            int[] pull = GolfMidlet.popVector();
            int[] side = GolfMidlet.popVector();
            int[] downhill = GolfMidlet.popVector();
            int[] surfaceNormal = GolfMidlet.popVector();
            pull[2] = -26753;
            int[] scaled = GolfMidlet.scaleVector(pull, dt, pull);
            int[] gravityStep = GolfMidlet.divideVector(scaled, 4096000, scaled);
            int[] across = GolfMidlet.crossProduct(gravityStep, surfaceNormal, side);
            int[] along = GolfMidlet.crossProduct(across, surfaceNormal, downhill);
            int[] reversed = GolfMidlet.scaleVector(along, -4096, along);
            int[] direction = GolfMidlet.normalizeVector(reversed, reversed);
            int dot = GolfMidlet.dotProduct(direction, gravityStep);
            int[] slopePull = GolfMidlet.scaleVector(direction, dot, direction);
            GolfMidlet.addVectors(velocity, slopePull, newVelocity);
            // Adds a·dt²/2 of the slope pull to the step. 8192 is 2.0, and the divisions by
            // 4096000 take out the thousandths of dt squared.
            step[0] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(slopePull[0], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
            step[1] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(slopePull[1], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
            step[2] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(slopePull[2], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
            GolfMidlet.pushVector(gravityStep);
            GolfMidlet.pushVector(across);
            GolfMidlet.pushVector(slopePull);
            GolfMidlet.pushVector(surfaceNormal);
        } else {
            newVelocity[2] = velocity[2] + GolfMidlet.fixedDiv(GolfMidlet.fixedMul(-26753, dt), 4096000);
            // The same a·dt²/2 term for free flight, vertical only.
            step[2] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(-26753, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        }

        return step;
    }

    private static int[] applyDrag(
        int[] velocity,
        int[] newVelocity,
        int[] step,
        int dt
    ) {
        int[] direction = GolfMidlet.cloneVector(velocity);
        int speed = GolfMidlet.vectorLength(velocity);
        // Drag grows with the square of speed.
        int dragForce = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(speed, speed), 119), 2662);
        int[] unit = GolfMidlet.normalizeVector(direction, direction);
        int[] drag = GolfMidlet.scaleVector(unit, -dragForce, unit);

        for(int axis = 0; axis <= 2; ++axis) {
            // The min caps the correction at the step's own size, so drag can shrink a component
            // to zero but never flip its sign.
            if (step[axis] > 0) {
                step[axis] -= Math.min(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(drag[axis], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000), step[axis]);
            } else if (step[axis] < 0) {
                step[axis] += Math.min(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(drag[axis], GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000), -step[axis]);
            }
        }

        int[] scaledDrag = GolfMidlet.scaleVector(drag, dt, drag);
        int[] dragStep = GolfMidlet.divideVector(scaledDrag, 4096000, scaledDrag);
        GolfMidlet.addVectors(newVelocity, dragStep, newVelocity);
        GolfMidlet.pushVector(dragStep);
        return step;
    }

    private static int[] applyFriction(
        int[] velocity,
        int[] newVelocity,
        int[] step,
        int dt
    ) {
        // A constant force that does not depend on speed.
        int friction = -GolfMidlet.fixedDiv(GolfMidlet.fixedMul(409, GolfMidlet.fixedMul(-26753, 2662)), 2662);
        int[] flat = GolfMidlet.cloneVector(velocity);
        // Friction acts only in the horizontal plane.
        flat[2] = 0;
        int[] unit = GolfMidlet.normalizeVector(flat, flat);
        int[] force = GolfMidlet.scaleVector(unit, friction, unit);
        int[] scaledForce = GolfMidlet.scaleVector(force, dt, force);
        int[] frictionStep = GolfMidlet.divideVector(scaledForce, 4096000, scaledForce);
        int travelLoss = GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(friction, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);

        for(int axis = 0; axis <= 2; ++axis) {
            // Friction slows the ball down but never reverses it
            if (velocity[axis] > 0) {
                newVelocity[axis] -= Math.min(frictionStep[axis], velocity[axis]);
            } else if (velocity[axis] < 0) {
                newVelocity[axis] += Math.min(-frictionStep[axis], -velocity[axis]);
            }

            if (step[axis] > 0) {
                step[axis] -= Math.min(travelLoss, step[axis]);
            } else if (step[axis] < 0) {
                step[axis] += Math.min(travelLoss, -step[axis]);
            }
        }

        GolfMidlet.pushVector(frictionStep);
        return step;
    }

    private static int[] applySpin(
        int[] velocity,
        int[] newVelocity,
        int[] spin,
        int[] step,
        int dt
    ) {
        int[] sideBuffer = GolfMidlet.popVector();
        int[] flat = GolfMidlet.newVector(velocity[0], velocity[1], 0);
        int[] up = GolfMidlet.newVector(0, 0, 4096);
        int flatSpeed = GolfMidlet.vectorLength(flat);
        // The side force grows with horizontal speed and spin[2] and pushes across the horizontal
        // direction of travel. Lift below uses -spin[0] the same way.
        int sideForce = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(GolfMidlet.fixedMul(3412, 347), flatSpeed), spin[2]), 2662);
        int[] flatUnit = GolfMidlet.normalizeVector(flat, flat);
        int[] side = GolfMidlet.crossProduct(flatUnit, up, sideBuffer);
        int[] sideUnit = GolfMidlet.normalizeVector(side, side);
        int[] sidePush = GolfMidlet.scaleVector(sideUnit, sideForce, sideUnit);
        int[] sideScaled = GolfMidlet.scaleVector(sidePush, dt, sidePush);
        int[] sideStep = GolfMidlet.divideVector(sideScaled, 4096000, sideScaled);
        GolfMidlet.addVectors(newVelocity, sideStep, newVelocity);
        step[0] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(sideForce, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        step[1] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(sideForce, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        int liftForce = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(GolfMidlet.fixedMul(GolfMidlet.fixedMul(3412, 347), flatSpeed), -spin[0]), 2662);
        int[] lift = GolfMidlet.scaleVector(up, liftForce, up);
        int[] liftScaled = GolfMidlet.scaleVector(lift, dt, lift);
        int[] liftStep = GolfMidlet.divideVector(liftScaled, 4096000, liftScaled);
        GolfMidlet.addVectors(newVelocity, liftStep, newVelocity);
        step[2] += GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(liftForce, GolfMidlet.fixedMul(dt, dt)), 8192), 4096000), 4096000);
        GolfMidlet.pushVector(sideStep);
        GolfMidlet.pushVector(flatUnit);
        GolfMidlet.pushVector(liftStep);
        return step;
    }

    private int evaluateShot(
        int[] position,
        int[] nextPosition,
        int[] velocity,
        int[] nextVelocity,
        int[] surface,
        int[] spin,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int[] tile,
        int stepTime,
        boolean commit,
        int limit
    ) {
        // -2 stays when no object is hit; otherwise it becomes that object's startOffset.
        this.bestScore = -2;
        int spareTime = 0;
        int[] hitPoint = GolfMidlet.popVector();
        int[] hitNormal = GolfMidlet.popVector();
        int[] lowerBuffer = GolfMidlet.popVector();
        int[] upperBuffer = GolfMidlet.popVector();
        int prevResetT = 0;
        // 2867/4096 keeps about 70% of the normal speed on a bounce. A hit object supplies its own
        // value.
        int restitution = 2867;
        int prevSliding = 0;
        int tileType = this.tileTypeAt(tile[0], tile[1], tile[2]);
        int[] boxMin = this.expandBounds(tile, lowerBuffer, 0);
        int[] boxMax = this.expandBounds(tile, upperBuffer, 1);
        int hitTime = collisionCost(position, nextPosition, tileType, boxMin, boxMax, stepTime, hitPoint, hitNormal);
        // This is judged from the tile hit alone, before a contact-box exit or an object hit can
        // replace it. It is used below only when no object was hit.
        boolean slopeBlocked = isSpecialHit(velocity, tileType, boxMin, hitPoint, hitNormal);
        if (state[0] == 1) {
            int[] restHit = GolfMidlet.popVector();

            // The finally block returns restHit to the pool even if stepCostFor throws.
            try {
                int cost = stepCostFor(position, nextPosition, contactMin, contactMax, state, restHit, stepTime);
                // The exit from the contact box replaces the tile hit when it comes earlier, or
                // when there is no tile hit. It must also lie strictly before limit. Its normal is
                // zeroed so advanceShotState treats it as leaving the ground.
                if (hitTime <= 0 && cost > 0 && cost < limit || cost > 0 && cost < hitTime && cost < limit) {
                    hitTime = cost;
                    System.arraycopy(restHit, 0, hitPoint, 0, 3);
                    hitNormal[0] = 0;
                    hitNormal[1] = 0;
                    hitNormal[2] = 0;
                }
            } finally {
                GolfMidlet.pushVector(restHit);
            }
        }

        Animator hitObject = null;
        int[] rangeMin = GolfMidlet.popVector();
        int[] rangeMax = GolfMidlet.popVector();
        int[] shapeMin = GolfMidlet.popVector();
        int[] shapeMax = GolfMidlet.popVector();
        int[] shapeHitPoint = GolfMidlet.popVector();
        int[] shapeHitNormal = GolfMidlet.popVector();
        Vector groundVec = new Vector();
        int[] searchMin = this.expandBounds(tile, rangeMin, 0);
        int[] searchMax = this.expandBounds(tile, rangeMax, 1);
        this.collectAt(groundVec, searchMin);
        int gS = groundVec.size();

        // Objects near the tile may be hit earlier than the tile itself
        for(int j = 0; j < gS; ++j) {
            Animator nextGame = (Animator)groundVec.elementAt(j);
            int[] shapes = nextGame.history;
            // Shape records are 7 ints: type, min x/y/z, max x/y/z, relative to the object's
            // buffer1. Shapes shared with bounceSprite are skipped.
            if (shapes != null && shapes != this.bounceSprite.history) {
                for(int si = 0; si < shapes.length; si += 7) {
                    int shapeType = shapes[0 + si];
                    System.arraycopy(shapes, 1 + si, shapeMin, 0, 3);
                    System.arraycopy(shapes, 4 + si, shapeMax, 0, 3);
                    shapeMin = GolfMidlet.addVectors(shapeMin, nextGame.buffer1, shapeMin);
                    shapeMax = GolfMidlet.addVectors(shapeMax, nextGame.buffer1, shapeMax);
                    int costx = collisionCost(position, nextPosition, shapeType, shapeMin, shapeMax, stepTime, shapeHitPoint, shapeHitNormal);
                    if (hitTime <= 0 && costx > 0 || costx > 0 && costx < hitTime) {
                        hitTime = costx;
                        System.arraycopy(shapeHitPoint, 0, hitPoint, 0, 3);
                        System.arraycopy(shapeHitNormal, 0, hitNormal, 0, 3);
                        System.arraycopy(shapeMin, 0, boxMin, 0, 3);
                        System.arraycopy(shapeMax, 0, boxMax, 0, 3);
                        hitObject = nextGame;
                        tileType = shapeType;
                        restitution = hitObject.restitution;
                    }
                }
            }
        }

        GolfMidlet.pushVector(searchMin);
        GolfMidlet.pushVector(searchMax);
        GolfMidlet.pushVector(shapeMin);
        GolfMidlet.pushVector(shapeMax);
        GolfMidlet.pushVector(shapeHitPoint);
        GolfMidlet.pushVector(shapeHitNormal);
        // A hit counts only inside both the step and the limit. Anything else returns 0 and
        // nothing is advanced.
        if (hitTime > 0 && hitTime <= stepTime && hitTime <= limit) {
            advanceShotState(nextPosition, velocity, nextVelocity, surface, spin, contactMin, contactMax, state, hitTime, hitNormal, hitPoint, stepTime, restitution, boxMin, boxMax, tileType);
            if (hitObject != null) {
                // Without commit the ball state still advances, but no game events fire.
                if (commit) {
                    this.handleSprite(hitObject);
                }

                this.bestScore = hitObject.startOffset;
            } else {
                if (commit && slopeBlocked && tileType == 62) {
                    this.onSpecialTile();
                } else if (commit && slopeBlocked) {
                    this.updateAnimation(tile);
                }

                this.lastClub = tileType;
            }
        } else {
            hitTime = 0;
        }

        GolfMidlet.pushVector(hitPoint);
        GolfMidlet.pushVector(hitNormal);
        GolfMidlet.pushVector(boxMin);
        GolfMidlet.pushVector(boxMax);
        return hitTime;
    }

    private static int stepCostFor(
        int[] position,
        int[] velocity,
        int[] upper,
        int[] lower,
        int[] state,
        int[] hitPoint,
        int stepTime
    ) {
        int cost = 0;
        int topVal;
        // Only contact types in this list can be left by rolling off them. For any other type the
        // 0 cost keeps the ball in contact.
        if ((topVal = state[1]) == 15
            || topVal == 38
            || topVal == 39
            || topVal == 40
            || topVal == 37
            || topVal == 30
            || topVal == 31
            || topVal == 32
            || topVal == 33
            || topVal == 1
            || topVal == 16
            || topVal == 2
            || topVal == 88
            || topVal == 34
            || topVal == 87
            || topVal == 55) {
            cost = costAlongPath(position, velocity, upper, lower, stepTime, hitPoint);
        }

        return cost;
    }

    private static int collisionCost(
        int[] speed,
        int[] acceleration,
        int statusType,
        int[] pos,
        int[] velocity,
        int resetT,
        int[] upper,
        int[] lower
    ) {
        int cost = 0;
        if (statusType == 88 || statusType == 2 || statusType == 14 || statusType == 13 || statusType == 12 || statusType == 11) {
            // This overwrites the top of the box the caller passed in, so for these types the
            // caller's boxMax also ends 204 units above its floor.
            velocity[2] = pos[2] + 204;
        }

        // Only these types collide; any other type costs 0, which callers treat as no hit.
        if (statusType == 88
            || statusType == 2
            || statusType == 55
            || statusType == 34
            || statusType == 40
            || statusType == 39
            || statusType == 38
            || statusType == 15
            || statusType == 37
            || statusType == 87
            || statusType == 62
            || statusType == 16
            || statusType == -1
            || statusType == 1) {
            cost = estimateCost(speed, acceleration, resetT, upper, lower, pos, velocity);
        }

        return cost;
    }

    private static boolean isSpecialHit(
        int[] speed,
        int type,
        int[] pos,
        int[] prevPos,
        int[] prevVel
    ) {
        boolean res = false;

        // For 15 and 38-40 the hit point (prevPos) must fall inside a window on x and z measured
        // from pos. For example, type 15 needs x between pos[0]+1408 and pos[0]+2688. For 40, a bF
        // of -1 lets the window start at the floor height itself.
        switch(type) {
            case 15:
            case 38:
            case 39:
            case 40: {
                int tB = 0;
                int bF = 0;
                int rB = 0;
                int lF = 0;
                if (type == 15) {
                    tB = 1408;
                    bF = 1536;
                    rB = 2688;
                    lF = 3712;
                } else if (type == 38) {
                    tB = 1280;
                    bF = 512;
                    rB = 2688;
                    lF = 3200;
                } else if (type == 39) {
                    tB = 512;
                    bF = 1536;
                    rB = 3584;
                    lF = 3712;
                } else if (type == 40) {
                    tB = 1408;
                    bF = -1;
                    rB = 2688;
                    lF = 3840;
                }

                if (prevPos[0] > pos[0] + tB && prevPos[0] < pos[0] + rB && prevPos[2] > pos[2] + bF && prevPos[2] < pos[2] + lF) {
                    res = true;
                }
                return res;
            }
            case 16:
            case 62:
                res = true;
                break;
            case 37:
                // 1024 is a quarter of 1.0.
                if (GolfMidlet.vectorLength(speed) > 1024) {
                    res = true;
                }
                break;
            case 55:
                // prevVel holds the hit normal passed in by evaluateShot, so only faces with a
                // positive y normal count.
                if (prevVel[1] > 0) {
                    res = true;
                }
                break;
            default:
                break;
        }

        return res;
    }

    private static void advanceShotState(
        int[] position,
        int[] startVelocity,
        int[] velocity,
        int[] surface,
        int[] spin,
        int[] contactMin,
        int[] contactMax,
        int[] state,
        int hitTime,
        int[] normal,
        int[] hitPoint,
        int stepTime,
        int restitution,
        int[] boxMin,
        int[] boxMax,
        int tileType
    ) {
        // State 2 means a rolling ball has left its contact box. The next hit puts it back to
        // rolling on whatever it landed on, nudged one unit off that surface.
        if (state[0] == 2) {
            position[2] += normal[2] / Math.abs(normal[2]);
            state[0] = 1;
            state[1] = tileType;
            System.arraycopy(boxMin, 0, contactMin, 0, 3);
            System.arraycopy(boxMax, 0, contactMax, 0, 3);
            return;
        }
        int[] velocityDelta = GolfMidlet.popVector();
        int[] tangent = GolfMidlet.popVector();
        int[] normalPart = GolfMidlet.popVector();
        int[] slip = GolfMidlet.popVector();
        int[] gravity = GolfMidlet.newVector(0, 0, 4096);
        System.arraycopy(hitPoint, 0, position, 0, 3);
        // The step's velocity change is scaled by hitTime/stepTime to get the velocity at impact;
        // for example, 30 of 60 gives half the change. A stepTime of 0 skips this and avoids a
        // division by zero.
        if (stepTime != 0) {
            GolfMidlet.subtractVectors(velocity, startVelocity, velocityDelta);
            GolfMidlet.scaleVector(velocityDelta, GolfMidlet.fixedDiv(hitTime, stepTime), velocityDelta);
        }

        // Velocity at the moment of impact
        GolfMidlet.addVectors(startVelocity, velocityDelta, velocity);
        // A zero normal marks the exit from the rolling contact box reported through stepCostFor,
        // not a real face, so the ball switches to state 2.
        if (normal[0] == 0 && normal[1] == 0 && normal[2] == 0) {
            state[0] = 2;
        } else {
            // Moving one unit along the sign of each normal component leaves the ball just outside
            // the box, so the next sweep does not hit the same face at time zero.
            if (normal[0] != 0) {
                position[0] += normal[0] / Math.abs(normal[0]);
            }

            if (normal[1] != 0) {
                position[1] += normal[1] / Math.abs(normal[1]);
            }

            if (normal[2] != 0) {
                position[2] += normal[2] / Math.abs(normal[2]);
            }

            // Reflect the velocity on the normal and damp its normal part
            int[] reversed = GolfMidlet.scaleVector(velocity, -4096, tangent);
            int dot = GolfMidlet.dotProduct(reversed, normal);
            int[] normalVelocity = GolfMidlet.scaleVector(normal, dot, normalPart);
            // tangent ends as the velocity minus its normal part. normalVelocity points out of the
            // surface with the size of the incoming normal speed.
            tangent = GolfMidlet.subtractVectors(normalVelocity, reversed, reversed);
            GolfMidlet.addVectors(normalPart = GolfMidlet.scaleVector(normalVelocity, restitution, normalVelocity), tangent, velocity);
            // A nonzero surface[0] moves the sliding speed 1228/4096 (about 0.3) of the way
            // towards a speed set by surface[0].
            if (surface[0] != 0) {
                System.arraycopy(tangent, 0, slip, 0, 3);
                int slipSpeed = GolfMidlet.vectorLength(slip);
                int[] slipDirection = GolfMidlet.normalizeVector(slip, slip);
                slip = GolfMidlet.scaleVector(slipDirection, GolfMidlet.fixedMul(1228, GolfMidlet.fixedMul(GolfMidlet.fixedMul(900, 8192), surface[0]) - slipSpeed), slipDirection);
                GolfMidlet.addVectors(velocity, slip, velocity);
            }

            // Every bounce clears spin.
            spin[0] = 0;
            spin[1] = 0;
            spin[2] = 0;
            int bounceSpeed = GolfMidlet.fixedMul(dot, restitution);
            // rise is how far the bounce carries the ball along the normal in the rest of the
            // step; fall is how far gravity pulls it back along the same normal.
            int rise = GolfMidlet.fixedDiv(GolfMidlet.fixedMul(bounceSpeed, stepTime - hitTime), 4096000);
            int fall = GolfMidlet.dotProduct(gravity = GolfMidlet.scaleVector(gravity, GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedDiv(GolfMidlet.fixedMul(-26753, GolfMidlet.fixedMul(stepTime - hitTime, stepTime - hitTime)), 8192), 4096000), 4096000), gravity), normal);
            // Only faces pointing up can start a roll or a flight; other faces leave state as it
            // was.
            if (normal[2] > 0 && rise + fall <= 0) {
                // The bounce is too weak to leave the ground: start rolling
                state[0] = 1;
                state[1] = tileType;
                System.arraycopy(boxMin, 0, contactMin, 0, 3);
                System.arraycopy(boxMax, 0, contactMax, 0, 3);
                // Rolling drops the normal part so the ball stays on the surface.
                System.arraycopy(tangent, 0, velocity, 0, 3);
            } else if (normal[2] > 0 && rise + fall > 0) {
                state[0] = 0;
            }
        }

        GolfMidlet.pushVector(velocityDelta);
        GolfMidlet.pushVector(tangent);
        GolfMidlet.pushVector(normalPart);
        GolfMidlet.pushVector(slip);
        GolfMidlet.pushVector(gravity);
    }

    private static int estimateCost(
        int[] start,
        int[] end,
        int stepTime,
        int[] hitPoint,
        int[] hitNormal,
        int[] boxMin,
        int[] boxMax
    ) {
        int[] diff = GolfMidlet.popVector();
        int cost = 0;
        int[] direction = GolfMidlet.subtractVectors(end, start, diff);
        int fraction;
        // A -1 from equalVectors means no crossing and becomes cost 0. Otherwise the 4096-based
        // fraction scales stepTime; for example, 2048 with a stepTime of 60 gives 30.
        if ((fraction = GolfMidlet.equalVectors(start, direction, boxMin, boxMax, hitPoint, hitNormal)) == -1) {
            fraction = 0;
        }

        int scaled = GolfMidlet.fixedMul(stepTime, fraction);
        GolfMidlet.pushVector(direction);
        return scaled;
    }

    private static int costAlongPath(int[] position, int[] target, int[] boxMin, int[] boxMax, int stepTime, int[] hitPoint) {
        int cost = 0;
        // The box grows by one unit on each side so that a ball nudged one unit off its surface in
        // advanceShotState still counts as inside it.
        int[] expandedLower = GolfMidlet.cloneVector(boxMin);
        int[] expandedUpper = GolfMidlet.cloneVector(boxMax);
        expandedLower[0]--;
        expandedLower[1]--;
        expandedLower[2]--;
        expandedUpper[0]++;
        expandedUpper[1]++;
        expandedUpper[2]++;
        cost = costBetween(position, target, expandedLower, expandedUpper, stepTime, hitPoint);
        GolfMidlet.pushVector(expandedLower);
        GolfMidlet.pushVector(expandedUpper);
        return cost;
    }

    private static int costBetween(int[] position, int[] target, int[] boxMin, int[] boxMax, int stepTime, int[] hitPoint) {
        int cost = 0;
        int[] direction = GolfMidlet.subtractVectors(target, position, GolfMidlet.popVector());
        boolean isStill = direction[0] == 0 & direction[1] == 0 & direction[2] == 0;
        if (!isStill) {
            cost = GolfMidlet.fixedMul(stepTime, GolfMidlet.sweepSlide(position, direction, boxMin, boxMax, hitPoint));
        }
        GolfMidlet.pushVector(direction);
        return cost;
    }

    private int nextStepCost(
        int[] position,
        int[] target,
        int[] tile,
        int[] nextTile,
        int stepTime,
        int[] hitPoint
    ) {
        int cost = 0;
        int[] lowerBuffer = GolfMidlet.popVector();
        int[] upperBuffer = GolfMidlet.popVector();
        int[] diff = GolfMidlet.popVector();
        int[] bLower = this.expandBounds(tile, lowerBuffer, 0);
        int[] bUpper = this.expandBounds(tile, upperBuffer, 1);
        // Growing the tile by one unit puts the exit point just past the tile face, so
        // toTileCoords of it gives the neighbouring tile the path enters.
        bLower[0]--;
        bLower[1]--;
        bLower[2]--;
        bUpper[0]++;
        bUpper[1]++;
        bUpper[2]++;
        int[] direction = GolfMidlet.subtractVectors(target, position, diff);
        boolean isStill = direction[0] == 0 & direction[1] == 0 & direction[2] == 0;
        if (!isStill) {
            cost = GolfMidlet.fixedMul(stepTime, GolfMidlet.sweepSlide(position, direction, bLower, bUpper, hitPoint));
            this.toTileCoords(hitPoint, nextTile);
        } else {
            // Not moving: report a cost beyond the step
            cost = stepTime + 1;
        }

        GolfMidlet.pushVector(bLower);
        GolfMidlet.pushVector(bUpper);
        GolfMidlet.pushVector(direction);
        return cost;
    }

    private int scaledBallX() {
        // 98304 is 24×4096, so this divides by 24; for example, 48 maps to 2.0 (8192).
        return GolfMidlet.fixedDiv(this.ballXFixed << 12, 98304);
    }

    private int scaledBallY() {
        return GolfMidlet.fixedDiv(this.ballYFixed << 12, 98304);
    }

    private void initPhysics() {
        // This must run before initLevelData, which reads ballA's sprite.
        this.ballPos = new int[3];
        this.animCodes = new int[2];
        this.ballAcc = new int[3];
        this.ballTmp = new int[3];
        this.ballA = new Animator(null, 0, false, 24, true);
        this.ballA.width = 3;
        this.ballA.height = 3;
        this.addSprite(this.ballA);
        this.ballB = new Animator(null, 2, false, 21, true);
        this.ballB.width = 3;
        this.ballB.height = 3;
        // ballB starts at ballA's position.
        System.arraycopy(this.ballA.buffer1, 0, this.ballB.buffer1, 0, 3);
        this.addSprite(this.ballB);
    }

    /**
     * After this the physics fields stay null until initPhysics runs again.
     */
    private void releasePhysics() {
        this.ballPos = null;
        this.animCodes = null;
        this.ballAcc = null;
        this.ballTmp = null;
        this.ballA = null;
        this.ballB = null;
    }

    private int lookupColor(Animator stageColor) {
        int type = stageColor.frame;
        int step = stageColor.spareC;
        int[] colors = type == 0 ? this.floorColors : this.tmpB;
        int index;
        // While a reset is pending, or once step is reached, the colour cycles with effectTimer/2
        // − step wrapped into the array. For example, effectTimer 10 and step 2 give 3, which
        // wraps to 0 for 3 colours. Before that point the last colour is held.
        if (this.resetPending || step <= this.effectTimer / 2) {
            index = this.effectTimer / 2 - step;
            index = (index + colors.length) % colors.length;
        } else {
            index = colors.length - 1;
        }

        index = colors[index];
        return index;
    }

    private void initLevelData() {
        this.holeX = new int[3];
        this.holeY = new int[2];
        this.hazardX = new int[3];
        this.hazardY = new int[3];
        this.anchorPos = new int[3];
        this.arrowVec = new int[3];
        this.bunkerY = new int[3];
        this.bunkerZ = new int[3];
        this.floorColors = new int[3];
        this.tmpB = new int[3];
        this.ballList = new Animator[3];
        this.effectsB = new Animator[3];

        for(int index = 0; index < 3; ++index) {
            // blend is 0, 2048 and 4096 (0, 0.5 and 1.0) across the three entries. The divisor
            // needs at least two entries.
            int blend = GolfMidlet.fixedDiv(index << 12, (this.effectsB.length - 1) << 12);
            this.ballList[index] = new Animator(null, 0, false, 20, false);
            this.ballList[index].spareC = index;
            this.ballList[index].spareD = 0;
            this.ballList[index].width = 2;
            this.ballList[index].height = 2;
            // Red runs from 255 (1044480 is 255×4096) down to 128 (524288 is 128×4096), giving 191
            // at blend 2048. Green and blue run from 79 down to 0.
            int red = GolfMidlet.fixedMul(524288, blend) + GolfMidlet.fixedMul(1044480, 4096 - blend) >> 12;
            int green = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(323584, 4096 - blend) >> 12;
            int blue = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(323584, 4096 - blend) >> 12;
            this.floorColors[index] = red << 16 | green << 8 | blue;
            this.effectsB[index] = new Animator(null, 1, false, 20, false);
            // Both ends are 0, so every effectsB colour is black.
            red = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(0, 4096 - blend) >> 12;
            green = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(0, 4096 - blend) >> 12;
            blue = GolfMidlet.fixedMul(0, blend) + GolfMidlet.fixedMul(0, 4096 - blend) >> 12;
            this.tmpB[index] = red << 16 | green << 8 | blue;
            this.effectsB[index].spareC = index;
            this.effectsB[index].width = 2;
            this.effectsB[index].height = 2;
            // cameraY counts the used slots in objectsC, so objectsC needs six free slots from
            // cameraY here.
            this.objectsC[this.cameraY++] = this.ballList[index];
            this.objectsC[this.cameraY++] = this.effectsB[index];
        }

        int clubSlot = this.clubIndex2;
        this.rotateBallPose(clubSlot);
        // effectTarget and aimSprite reuse ballA's sprite; rotateBallPose runs before it is read.
        Sprite sharedSprite = this.ballA.sprite;
        this.effectTarget = new Animator(sharedSprite, 4, false, 22, true);
        this.effectTarget.width = 3;
        this.effectTarget.height = 3;
        this.addSprite(this.effectTarget);
        this.resetPlayer(clubSlot);
        this.aimSprite = new Animator(sharedSprite, 6, false, 23, true);
        this.aimSprite.width = 3;
        this.aimSprite.height = 3;
        this.addSprite(this.aimSprite);
    }
}
