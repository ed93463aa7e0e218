/*
 * Runs a computer-controlled entity that tracks world.player, using y as the horizontal and z as
 * the vertical position. It has two behaviour sets, chosen by mode and type. Mode 50 (or type 10)
 * is a simple walker: it closes in, strikes, and then either gives way to a spawned type-100
 * entity or drops an item. Mode 51 (or type 100) is a fighter with walking, random jump attacks,
 * knockback, lying down and recovery. tick runs updateState and then chooseAction, while update
 * moves the entity and calls the ground, wall and fall hooks; onCollide takes hits from type-0
 * entities. busy locks chooseAction while an action plays out, and health is static, so every
 * instance shares one pool.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player extends Mover {

    /**
     * Counts consecutive ticks in state 0; a mode-51 jump attack needs at least 10 of them, so the
     * fighter pauses before it attacks.
     */
    private int stillFrames;
    /**
     * update counts this back up to 10, and onCollide drops it to 0 on a hit; while it is below
     * 10, chooseAction keeps the entity idle instead of walking.
     */
    private int cooldown;
    /**
     * Static copy of the latest isAttackable result; every instance's update overwrites it, so it
     * holds the value from whichever instance updated last.
     */
    public static boolean attackable;
    /**
     * Selects the behaviour set; loadState sets it to 50, a finished state 3 sets it to 51, and a
     * defeat in state 28 sets it back to 50.
     */
    private int mode;
    private int flashTicks;
    /**
     * Counts ticks spent in state 28 (or with negative health); leaving state 28 needs at least
     * 10.
     */
    private int airTicks;
    /**
     * Static, so a hit on any instance lowers the same value; loadState refills it to 36, and
     * drawHud uses it directly as the bar width in pixels.
     */
    private static int health;
    /**
     * Attack state (19, 23 or 24) and its trigger distance in fixed point; pickJumpStyle re-rolls
     * them on every mode-51 tick.
     */
    private int jumpPower;
    private int jumpRange;
    /**
     * While set, chooseAction returns at once; updateState clears it when an idle or walk finishes
     * or when the 1000 ms wait runs out.
     */
    private boolean busy;
    /**
     * Set for 12 ticks after getting up from state 28; onCollide ignores all hits during that
     * time.
     */
    public boolean flashing;
    /**
     * Set together with busy when a vertical gap triggers startEvent or startFall; states 0 and 1
     * release both flags once 1000 ms have passed since stateStartTime.
     */
    private boolean waiting;
    private long stateStartTime;
    /**
     * Set by startFall's drop; for 6 ticks isSolidTile stops counting value 2 as solid.
     */
    private boolean recoil;
    private int recoilTicks;
    /**
     * Read from byte 7 of the save data for type 10 only; it picks the drop when state 4 ends.
     */
    private int itemType;

    /**
     * cooldown starts at 10, so the first walk is not held back.
     */
    public Player(int type, Game bank) {
        super(type, bank);
        speedLimit = 4;
        cooldown = 10;
    }

    /**
     * After the base Mover state is restored, health is refilled for every instance, because it is
     * static, and mode returns to the walker set.
     */
    public final boolean loadState(byte[] data) {
        super.loadState(data);
        if (type == 10) {
            itemType = GameUtil.readUnsigned(data, 7, 1);
        }
        speedLimit = 4;
        health = 36;
        cooldown = 10;
        mode = 50;
        return true;
    }

    /**
     * Velocity is clamped only on the side the acceleration pushes toward: with accelX positive, a
     * velX of -8000 is left to decay rather than clamped.
     */
    public final void update() {
        animate();
        // The step uses the velocity from before acceleration is added, so acceleration shows up
        // in position one tick later.
        stepX = velX;
        stepY = velY;
        velX += accelX;
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        if (landed()) {
            onLanding();
        }
        if (hitCeiling()) {
            onCeiling();
        }
        // Only one of recover, onHitWall or onFall runs per tick, tested in this order.
        if (isOnGround()) {
            recover();
        } else if (isGrounded()) {
            recover();
        } else if (isTouchingWall()) {
            onHitWall();
        } else {
            onFall();
        }
        if (recoil) {
            recoilTicks++;
            if (recoilTicks >= 6) {
                recoil = false;
            }
        } else {
            recoilTicks = 0;
        }
        // airTicks restarts from zero whenever the entity is out of state 28 and its health is not
        // negative.
        if (state != 28 && health >= 0) {
            airTicks = 0;
        } else {
            airTicks++;
        }
        attackable = isAttackable();
        if (cooldown < 10) {
            cooldown++;
        }
        if (flashing) {
            flashTicks++;
            if (flashTicks >= 12) {
                flashing = false;
            }
        } else {
            flashTicks = 0;
        }
        // Horizontal motion goes into y and vertical motion into z.
        y += stepX;
        z += stepY;
    }

    /**
     * Decisions come after the state advance, so chooseAction sees any state that updateState just
     * changed.
     */
    public final void tick() {
        if (!frozen) {
            updateState();
            chooseAction();
        }
    }

    /**
     * Decides movement from the gap to world.player. Turning goes through resetMove, where
     * Integer.MIN_VALUE selects facing left, as its use when the target is on the left shows.
     */
    private void chooseAction() {
        if (busy) {
            return;
        }
        // The first test wins, so an instance whose mode is 50 follows this branch even if its
        // type is 100.
        if (mode == 50 || type == 10) {
            if (world.player.y - y > 0) {
                if (state == 0 || state == 1) {
                    if (facingLeft) {
                        if (state != 4) {
                            resetMove(0);
                            return;
                        }
                    } else {
                        // 6144 is 6 whole units; when both gaps are within it, the walker stops
                        // and starts its strike (state 2), which updateState then drives.
                        if (Math.abs(world.player.y - y) <= 6144
                            && Math.abs(world.player.z - z) <= 6144) {
                            velX = 0;
                            setState(2 | facing);
                            return;
                        }
                        // A cooldown below 10 means a hit in the last few ticks, so the walker
                        // stays idle until update has counted it back up.
                        if (cooldown < 10) {
                            resetMove(facing);
                            return;
                        }
                        if (state != 4 && state != 3 && state != 2
                            && frameDone) {
                            velX = 4096;
                            cooldown = 10;
                            setState(1 | facing);
                            return;
                        }
                    }
                }
            } else if (y - world.player.y > 0) {
                if (state == 0 || state == 1) {
                    if (facingLeft) {
                        if (Math.abs(world.player.y - y) <= 6144
                            && Math.abs(world.player.z - z) <= 6144) {
                            velX = 0;
                            setState(2 | facing);
                            return;
                        }
                        if (cooldown < 10) {
                            resetMove(facing);
                            return;
                        }
                        if (state != 4 && state != 3 && state != 2
                            && frameDone) {
                            velX = -4096;
                            cooldown = 10;
                            setState(1 | facing);
                            return;
                        }
                    } else if (state != 4) {
                        resetMove(Integer.MIN_VALUE);
                    }
                }
            }
            return;
        }
        if (mode == 51 || type == 100) {
            // stillFrames resets as soon as the fighter leaves state 0, so the 10-tick pause
            // before a jump attack must be unbroken.
            if (state == 0) {
                stillFrames++;
            } else {
                stillFrames = 0;
            }
            // Re-rolled every tick, so the range in force at the moment of decision is random.
            pickJumpStyle();
            // z grows downward, since jumps start with a negative velY. If the fighter is more
            // than 16 units below an idle player, a random event starts and chooseAction stays
            // locked for at least 1000 ms.
            if (z - world.player.z > 16384) {
                if (world.player.state == 0) {
                    busy = true;
                    waiting = true;
                    stateStartTime = System.currentTimeMillis();
                    startEvent();
                }
                return;
            }
            // The player is more than 50 units below the fighter: a random startFall outcome, also
            // followed by the 1000 ms lock.
            if (world.player.z - z > 51200) {
                if (world.player.state == 0) {
                    busy = true;
                    waiting = true;
                    stateStartTime = System.currentTimeMillis();
                    startFall();
                }
                return;
            }
            // The player is more than 10 units to the right.
            if (world.player.y - y > 10240) {
                if (state == 0 || state == 1) {
                    if (facingLeft) {
                        if (state == 25 || state == 27 || state == 26) {
                            return;
                        }
                        stillFrames = 0;
                        resetMove(0);
                        return;
                    }
                    // Example: jumpRange 66560 (65 units) with a 40-unit gap takes the else
                    // branch, so the fighter stops and attacks after 10 idle ticks; at an 80-unit
                    // gap it walks at 10 units per tick instead.
                    if (Math.abs(world.player.y - y) > jumpRange
                        || Math.abs(world.player.y - y) <= 10240) {
                        velX = 10240;
                        if (cooldown < 10) {
                            resetMove(facing);
                            return;
                        }
                        if (frameDone) {
                            cooldown = 10;
                            setState(1 | facing);
                            return;
                        }
                    } else {
                        velX = 0;
                        if (state == 1) {
                            resetMove(facing);
                            return;
                        }
                        // canAct is false for any type but 100, so only a type-100 instance starts
                        // a jump attack here.
                        if (frameDone && canAct() && stillFrames >= 10) {
                            setState(jumpPower | facing);
                            return;
                        }
                    }
                }
            } else if (y - world.player.y > 10240) {
                if (state == 0 || state == 1) {
                    if (facingLeft) {
                        if (Math.abs(y - world.player.y) > jumpRange
                            || Math.abs(y - world.player.y) <= 10240) {
                            velX = -10240;
                            if (cooldown < 10) {
                                resetMove(facing);
                                return;
                            }
                            if (frameDone) {
                                cooldown = 10;
                                setState(1 | facing);
                                return;
                            }
                        } else {
                            velX = 0;
                            if (state == 1) {
                                resetMove(facing);
                                return;
                            }
                            if (frameDone && canAct() && stillFrames >= 10) {
                                setState(jumpPower | facing);
                                return;
                            }
                        }
                    } else {
                        if (state == 25 || state == 27 || state == 26) {
                            return;
                        }
                        stillFrames = 0;
                        resetMove(Integer.MIN_VALUE);
                        return;
                    }
                }
            } else if (frameDone && state != 0 && state != 28) {
                velX = 0;
                stillFrames = 0;
                resetMove(facing);
            }
        }
    }

    /**
     * Picks one of three outcomes at random. Case 0 idles, reversing its own facing when the
     * player faces left and keeping it otherwise.
     */
    private void startEvent() {
        switch (GameUtil.nextInt(3)) {
            case 0:
                if (world.player.facingLeft) {
                    if (facingLeft) {
                        resetMove(0);
                        return;
                    }
                    resetMove(Integer.MIN_VALUE);
                } else {
                    if (facingLeft) {
                        resetMove(Integer.MIN_VALUE);
                        return;
                    }
                    resetMove(0);
                }
                return;
            // Walks at 10 units per tick against the player's facing (positive velX when the
            // player faces left); its own facing is kept when the player faces left and reversed
            // otherwise.
            case 1:
                if (world.player.facingLeft) {
                    if (facingLeft) {
                        velX = 10240;
                        setState(-2147483647);
                    } else {
                        velX = 10240;
                        setState(1);
                    }
                } else if (facingLeft) {
                    velX = -10240;
                    setState(1);
                } else {
                    velX = -10240;
                    setState(-2147483647);
                }
                return;
            // Jumps diagonally up toward its facing side at 20 units per tick upward and 6
            // sideways, with caps of 6 horizontal and 15872 vertical.
            case 2:
                if (facingLeft) {
                    launch(-6144, -20480, -6144, 15872);
                    return;
                }
                launch(6144, -20480, 6144, 15872);
                return;
        }
    }

    /**
     * The first two outcomes match startEvent; the third drops the fighter through the tile under
     * it.
     */
    private void startFall() {
        switch (GameUtil.nextInt(3)) {
            case 0:
                if (world.player.facingLeft) {
                    if (facingLeft) {
                        resetMove(0);
                        return;
                    }
                    resetMove(Integer.MIN_VALUE);
                } else {
                    if (facingLeft) {
                        resetMove(Integer.MIN_VALUE);
                        return;
                    }
                    resetMove(0);
                }
                return;
            case 1:
                if (world.player.facingLeft) {
                    if (facingLeft) {
                        velX = 10240;
                        setState(-2147483647);
                    } else {
                        velX = 10240;
                        setState(1);
                    }
                } else if (facingLeft) {
                    velX = -10240;
                    setState(1);
                } else {
                    velX = -10240;
                    setState(-2147483647);
                }
                return;
            case 2:
                // Because + binds tighter than >>, this reads the tile at (z + 6) >> 10, just
                // under the feet, in whole units.
                if (level.getTile(y >> 10, z + 6 >> 10) == 2) {
                    recoil = true;
                    // Velocities are zero, but a maxVelY of 15872 and onGround false let the
                    // vertical acceleration pull it down from rest.
                    launch(0, 0, 0, 15872);
                    return;
                }
                return;
        }
    }

    /**
     * Starts an airborne move and locks chooseAction. The sign of vx sets the facing of jump state
     * 2: positive gives 2, negative gives Integer.MIN_VALUE | 2, and zero keeps the current
     * facing.
     */
    private void launch(int vx, int vy, int mx, int my) {
        busy = true;
        velX = vx;
        velY = vy;
        maxVelX = mx;
        maxVelY = my;
        onGround = false;
        if (velX > 0) {
            setState(2);
            return;
        }
        if (velX < 0) {
            setState(-2147483646);
            return;
        }
        setState(2 | facing);
    }

    /**
     * Larger jump states pair with longer reaches: 19 fires within 65 units, 23 within 75, and 24
     * within 96.
     */
    private void pickJumpStyle() {
        switch (GameUtil.nextInt(3)) {
            case 0:
                jumpPower = 19;
                jumpRange = 66560;
                return;
            case 1:
                jumpPower = 23;
                jumpRange = 76800;
                return;
            case 2:
                jumpPower = 24;
                jumpRange = 98304;
                return;
        }
    }

    /**
     * Stops horizontal motion; for modes 50 and 51 (or types 10 and 100) it also sets idle state 0
     * with the given facing flag, and for anything else only velX changes.
     */
    private void resetMove(int dir) {
        velX = 0;
        if (mode == 50 || type == 10) {
            setState(0 | dir);
            return;
        }
        if (mode != 51 && type != 100) {
            return;
        }
        setState(0 | dir);
    }

    /**
     * Advances the current state once its animation is done, calling strike on each tick an attack
     * animation is running.
     */
    public final void updateState() {
        if (mode == 50 || type == 10) {
            switch (state) {
                // Walker strike: it keeps hitting until the animation ends, then moves to state 3.
                case 2:
                    if (frameDone) {
                        setState(3 | facing);
                        return;
                    } else {
                        strike();
                        return;
                    }
                // The walker removes itself, switches to mode 51, and spawns a type-100 entity
                // whose facing flag depends on which way the player faces.
                case 3:
                    if (frameDone) {
                        remove();
                        mode = 51;
                        if (world.player.facingLeft) {
                            spawnEffect(100, 0, y, z);
                            return;
                        } else {
                            spawnEffect(100, Integer.MIN_VALUE, y, z);
                            return;
                        }
                    }
                    return;
                // Walker defeat: after removal, itemType 0 drops nothing, 1 drops effect 22 in
                // variant 0 or 1 at random, and 2 drops effect 19.
                case 4:
                    if (frameDone) {
                        remove();
                        if (itemType == 0) {
                            return;
                        } else if (itemType == 1) {
                            int i = GameUtil.nextInt(2);
                            if (i == 0) {
                                // The drop appears 10 units (10240) above the entity's position.
                                spawnEffect(22, 0, y, z - 10240);
                                return;
                            } else {
                                if (i == 1) {
                                    spawnEffect(22, 1, y, z - 10240);
                                    return;
                                }
                                return;
                            }
                        } else if (itemType == 2) {
                            spawnEffect(19, 0, y, z - 10240);
                            return;
                        }
                    }
                    return;
            }
            return;
        }
        // The fighter set starts here; instances matching neither set do nothing.
        if (mode != 51 && type != 100) {
            return;
        }
        switch (state) {
            // Idle normally frees chooseAction at once, but a pending wait holds it until 1000 ms
            // have passed.
            case 0:
                if (waiting) {
                    if (System.currentTimeMillis() - stateStartTime >= 1000L) {
                        waiting = false;
                        busy = false;
                        return;
                    }
                    return;
                }
                busy = false;
                return;
            // A walk started while busy returns to idle when its animation ends; the wait timeout
            // also applies here.
            case 1:
                if (busy && frameDone) {
                    busy = false;
                    resetMove(facing);
                }
                if (waiting && System.currentTimeMillis() - stateStartTime >= 1000L) {
                    waiting = false;
                    busy = false;
                    return;
                }
                return;
            // Combo chain 19 → 20 → 21, striking throughout and keeping busy set between steps.
            case 19:
                if (frameDone) {
                    busy = true;
                    setState(0x14 | facing);
                    return;
                } else {
                    strike();
                    return;
                }
            case 20:
                if (frameDone) {
                    busy = true;
                    setState(0x15 | facing);
                    return;
                } else {
                    strike();
                    return;
                }
            // After the chain the fighter slides back at 15 units per tick, away from its facing
            // side, in walk state.
            case 21:
                if (frameDone) {
                    if (facingLeft) {
                        velX = 15360;
                    } else {
                        velX = -15360;
                    }
                    setState(1 | facing);
                    return;
                } else {
                    strike();
                    return;
                }
            // State 23 strikes only from frame 6 onward, so its opening frames do no damage.
            case 23:
                if (frameDone) {
                    busy = true;
                    if (facingLeft) {
                        velX = 15360;
                    } else {
                        velX = -15360;
                    }
                    setState(1 | facing);
                    return;
                }
                if (animFrame > 5) {
                    strike();
                    return;
                }
                return;
            // State 24 strikes from frame 2 onward.
            case 24:
                if (frameDone) {
                    busy = true;
                    if (facingLeft) {
                        velX = 15360;
                    } else {
                        velX = -15360;
                    }
                    setState(1 | facing);
                    return;
                }
                if (animFrame > 1) {
                    strike();
                    return;
                }
                return;
            case 37:
                if (frameDone) {
                    setState(0 | facing);
                    return;
                }
                return;
            // Lying down: at zero health the fighter is removed, set back to mode 50 and replaced
            // by effect 10, variant 4; otherwise it gets up after the animation and 10 ticks, then
            // flashes for 12 ticks.
            case 28:
                if (health <= 0) {
                    remove();
                    mode = 50;
                    spawnEffect(10, 4, y, z);
                }
                if (frameDone && airTicks >= 10) {
                    flashing = true;
                    setState(0 | facing);
                    return;
                }
                return;
            // Hit on the ground: the cooldown restarts, and at the end the fighter shifts 9 units
            // along y, decreasing when facing left, then idles.
            case 25:
                if (cooldown >= 10) {
                    cooldown = 0;
                }
                if (frameDone) {
                    velX = 0;
                    if (facingLeft) {
                        y -= 9216;
                    } else {
                        y += 9216;
                    }
                    setState(0 | facing);
                    return;
                }
                return;
            // Jump phases: rising (2) becomes apex (3) once velY is at least -2048, apex becomes
            // falling (4) once velY is at least 0, and falling waits for recover on landing.
            case 2:
                busy = true;
                if (velY >= -2048) {
                    setState(3 | facing);
                    return;
                }
                return;
            case 3:
                busy = true;
                if (velY >= 0) {
                    setState(4 | facing);
                    return;
                }
                return;
            case 4:
                busy = true;
                return;
            default:
                return;
        }
    }

    /**
     * Runs only on the tick of landing, because wasOnGround is still false then, and only for the
     * fighter.
     */
    public final void recover() {
        if (mode == 50 || type == 10) {
            return;
        }
        if (wasOnGround) {
            return;
        }
        // States 30 and 31 land into brake state 30; states 11 and 12 are left untouched.
        if (state == 31 || state == 30) {
            startBrake(facing);
        } else if (state != 11) {
            if (state == 12) {
                return;
            }
            if (state == 6 || state == 9 || state == 7 || state == 8) {
                velX = 0;
                return;
            }
            // Landing from knockback (27) stops all motion, lays the fighter down in state 28 and
            // starts a vertical scroll unless one is already running.
            if (state == 27) {
                velX = 0;
                velY = 0;
                setState(0x1c | facing);
                if (!canvas.scrollVertical) {
                    canvas.startScroll(false, true);
                    return;
                }
                return;
            }
            resetMove(facing);
        }
    }

    /**
     * Airborne with no wall contact: ground and movement states switch to falling state 4 with
     * horizontal motion cancelled.
     */
    public final void onFall() {
        if (mode == 50 || type == 10) {
            return;
        }
        if (state == 1 || state == 0 || state == 30 || state == 38) {
            velX = 0;
            setState(4 | facing);
            return;
        }
        // State 31 is also moved 8 units down (8192) before falling.
        if (state == 31) {
            velX = 0;
            z += 8192;
            setState(4 | facing);
            return;
        }
        if (state == 17) {
            velX = 0;
            setState(4 | facing);
        }
    }

    /**
     * For the fighter, a wall contact in states 11 or 12 zeroes all motion; a rising jump moves to
     * apex once its frame is done, and an apex loses its vertical speed and falls.
     */
    public final void onHitWall() {
        if (mode == 50 || type == 10) {
            return;
        }
        if (state == 11 || state == 12) {
            resetPhysics();
            return;
        }
        if (state == 2 || state == 3) {
            if (state == 2) {
                if (frameDone) {
                    setState(3 | facing);
                    return;
                }
            } else {
                velY = 0;
                setState(4 | facing);
            }
        }
    }

    /**
     * 0x1e is state 30.
     */
    private void startBrake(int dir) {
        if (mode == 50 || type == 10) {
            return;
        }
        velX = 0;
        setState(0x1e | dir);
    }

    /**
     * Zeroes velocity, acceleration and the pending step, so the next update moves nothing, then
     * sets state 11.
     */
    private void resetPhysics() {
        if (mode == 50 || type == 10) {
            return;
        }
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        stepX = 0;
        stepY = 0;
        setState(11);
    }

    /**
     * Returns true when a hit from a type-0 entity was taken. While flashing, every hit is
     * ignored.
     */
    public final boolean onCollide(Entity e) {
        if (flashing) {
            return false;
        }
        if (!overlaps(e)) {
            return false;
        }
        if (e.type == 0) {
            if (mode == 50 || type == 10) {
                velX = 0;
                // The walker at zero health goes to state 4, whose end removes it and drops its
                // item; otherwise it takes damage and its cooldown restarts.
                if (health <= 0) {
                    setState(4 | facing);
                    spawnEffect(11, 1, y - 10240, z - 20480);
                } else {
                    if (cooldown >= 10) {
                        cooldown = 0;
                    }
                    spawnEffect(11, 0, y - 10240, z - 20480);
                    applyDamage();
                }
                world.notifyHit(this);
                return true;
            }
            if (mode != 51 && type != 100) {
                return true;
            }
            if (GameCanvas.soundEnabled) {
                GameUtil.playSound(1, 1);
            }
            // An attacking hitter knocks the fighter 12 units per tick against its facing, lifts
            // it 4 units and sets knockback state 27.
            if (e.isAttacking()) {
                if (facingLeft) {
                    velX += 12288;
                } else {
                    velX -= 12288;
                }
                z -= 4096;
                onGround = false;
                setState(0x1b | facing);
                spawnEffect(11, 1, y, z - 27648);
                applyDamage();
            } else if (onGround) {
                velX = 0;
                if (facingLeft) {
                    velX = 3072;
                } else {
                    velX = -3072;
                }
                setState(0x19 | facing);
                spawnEffect(11, 0, y, z - 43008);
                applyDamage();
            } else {
                if (facingLeft) {
                    velX += 12288;
                } else {
                    velX -= 12288;
                }
                onGround = false;
                setState(0x1b | facing);
                spawnEffect(11, 1, y, z - 27648);
                applyDamage();
            }
            world.notifyHit(this);
            // A defeat adds a second knockback. Example: facing right and hit by an attacker from
            // velX 0 gives -12288 and then -24576, with z raised 8192 in total.
            if (health <= 0) {
                if (facingLeft) {
                    velX += 12288;
                } else {
                    velX -= 12288;
                }
                z -= 4096;
                onGround = false;
                setState(0x1b | facing);
            }
            return true;
        }
        return false;
    }

    /**
     * Integer division: with attackDamage 12, type 10 loses 2 and type 100 loses 4, so 36 health
     * lasts 9 such hits for type 100; other types lose nothing.
     */
    private void applyDamage() {
        if (type == 10) {
            health -= Player2.attackDamage / 6;
            return;
        }
        if (type == 100) {
            health -= Player2.attackDamage / 3;
        }
    }

    private boolean isAttackable() {
        if (mode == 50 || type == 10) {
            return true;
        }
        // In mode 51, knockback (27) and lying down (28) cannot be struck.
        if ((mode != 51 && type != 100) || state == 27 || state == 28) {
            return false;
        }
        return true;
    }

    /**
     * A landing while in knockback starts a horizontal scroll unless one is already running.
     */
    public final void onLanding() {
        if (mode != 51 && type != 100) {
            return;
        }
        if (state != 27) {
            return;
        }
        if (!canvas.scrollHorizontal) {
            canvas.startScroll(true, false);
        }
    }

    /**
     * Ceiling contact during knockback triggers the same scroll as a landing.
     */
    public final void onCeiling() {
        if (mode != 51 && type != 100) {
            return;
        }
        if (state != 27) {
            return;
        }
        if (!canvas.scrollHorizontal) {
            canvas.startScroll(true, false);
        }
    }

    /**
     * Draws the health bar: a frame and a black 38×3 well near the bottom of the clip area.
     */
    public final void drawHud(Graphics g, Entity target) {
        g.setClip(0, 160, 120, 160);

        g.setColor(0x682490);
        g.fillRect(34, 311, 38, 1);
        g.fillRect(34, 315, 38, 1);
        g.fillRect(33, 312, 1, 5);
        g.fillRect(72, 312, 1, 3);

        g.setColor(0x000000);
        g.fillRect(34, 312, 38, 3);

        // A 1-pixel line as wide as health; at 36 it spans x 35 to 70, leaving a 1-pixel margin
        // inside the well.
        g.setColor(0xFFA300);
        g.fillRect(35, 313, health, 1);
    }

    public final boolean isOnGround() {
        return super.isOnGround();
    }

    /**
     * Only type 100 may act, and not while staggered, knocked back or lying down (25 to 28).
     */
    public final boolean canAct() {
        switch (type) {
            case 100:
                if (state == 28 || state == 27 || state == 25 || state == 26) {
                    return false;
                }
                return true;
        }
        return false;
    }

    /**
     * Values 1, 4, 6 and 10 always count as solid; 2 counts only while recoil is clear.
     */
    public final boolean isSolidTile(int pressedKeys) {
        if (recoil) {
            if (pressedKeys == 1 || pressedKeys == 6
                || pressedKeys == 4 || pressedKeys == 10) {
                return true;
            }
            return false;
        }
        if (pressedKeys == 1 || pressedKeys == 6 || pressedKeys == 2
            || pressedKeys == 4 || pressedKeys == 10) {
            return true;
        }
        return false;
    }

    /**
     * Unlike isSolidTile, value 2 never counts here.
     */
    public final boolean isWallTile(int pressedKeys) {
        if (pressedKeys == 1 || pressedKeys == 6
            || pressedKeys == 4 || pressedKeys == 10) {
            return true;
        }
        return false;
    }

    /**
     * These states make onCollide apply the heavy knockback to whatever this entity hits.
     */
    public final boolean isAttacking() {
        switch (state) {
            case 21:
            case 23:
            case 24:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Pushes this entity sideways out of other's box, given box offsets in whole units.
     */
    public final void alignWith(Entity other, int left, int top, int right,
                                int bottom) {
        // positions are fixed-point with 10 fractional bits
        int limit = top * 2 / 3;
        // limit is two thirds of |top| in whole units; for example, top -30 gives 20, and other
        // must be no more than 20 units below this entity for any push.
        if (limit < 0) {
            limit = -limit;
        }
        if (other.z - z >> 10 > limit) {
            return;
        }
        int ox1 = other.y + (left << 10);
        int ox2 = other.y + (right << 10);
        // Example: other.y = 100<<10, left -8, boxRight 7, and this entity on the left side give y
        // = (92 - 8)<<10 = 84<<10, so its right edge sits just outside other's left edge.
        if (y < other.y) {
            y = ox1 - (boxRight + 1 << 10);
        } else {
            y = ox2 - (boxLeft - 1 << 10);
        }
        stepX = 0;
        velX = 0;
    }
}
