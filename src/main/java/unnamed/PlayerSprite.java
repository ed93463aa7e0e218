/*
 * Drives enemy and hazard entities of many types: per-frame physics, tile and entity collision,
 * per-type AI, hit reactions, defeat with score and item drops, spawning and a health HUD. Each
 * frame update() turns velocity into a step, runs the type's floor, wall and fall responses, then
 * adds the step to y (horizontal) and z (vertical), all in 1/1024-pixel fixed point. tick() runs a
 * type-specific state handler and then a type-specific AI routine. The two share per-instance
 * timers and flags such as actionLocked, stunned, recoverTimer and idleCount, so a reaction set in
 * onCollide(Entity) blocks new moves until a handler clears it. spawnAt and activate raise
 * spawnCount and mark the entity spawned, and every defeat path except type 15's lowers spawnCount
 * and world.enemyCount together when spawned is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy entity. Its movement, attacks, reactions to hits and score value
 * all depend on its type.
 */
public final class PlayerSprite extends Mover implements Pushable {

    // --- static/class-level state ---

    /** Number of spawned entities of this class that have not been removed yet. */
    public static int spawnCount;

    /** Slot in EntityList of the type 4 entity that last grabbed the player. */
    public static int grabberId;

    /** Result of the last animation-state check made in {@link #update()}. */
    public static boolean attackable;

    /** Set to 4 on construction and on state restore. */
    public static int contactDamage;

    // --- instance state: timers and counters ---

    /** Frames spent in the hit-reaction state. */
    private int stateTimer;

    /** Counts up to 10 after a walk has been started. */
    private int recoverTimer;

    /** Consecutive frames spent in action 0. */
    private int idleCount;

    /** Frames since dropping through a platform tile started. */
    private int invulnerableTimer;

    /** Remaining hit points. */
    public int health;

    // --- instance state: status flags ---

    /** True once the defeat countdown has been started. */
    private boolean exitArmed;

    /** True while this entity is counted in spawnCount and in the world's enemy count. */
    private boolean spawned;

    /** True while waiting one second after a dodge move. */
    private boolean stunned;

    /** True while dropping through a platform; tile 2 is then not solid. */
    private boolean invulnerable;

    /** Item dropped on defeat: 0 none, 1 item 22, 2 item 19. */
    private int attackPattern;

    // --- instance state: timestamps for delayed/timed state changes ---

    /** Timestamp (ms) when the last dodge move started. */
    private long stateStartTime;

    /** Timestamp (ms) when the last knock-back started. */
    private long flashStartTime;

    /** True while a delayed attack waits to be released. */
    private boolean waitingRelease;

    /** True when a delayed attack is to be armed once the hit reaction ends. */
    private boolean releasePending;

    /** True when the next landing is to enter action 5. */
    private boolean chargeReady;

    /** When true, the AI does not choose a new move. */
    private boolean actionLocked;

    /**
     * recoverTimer starts at 10 so a new entity can walk at once. contactDamage is static, so every
     * construction resets it for all instances.
     */
    public PlayerSprite(int type, Game game) {
        super(type, game);
        // Only loadState moves types 15 and 30 to animation set 0; every other path keeps set 4.
        this.animSet = 4;
        this.recoverTimer = 10;
        // 18 hit points also fit the HUD: drawHud draws health * 2 pixels, so a full bar is 36
        // pixels inside its 38-pixel interior.
        this.health = 18;
        contactDamage = 4;
    }

    // ---------------------------------------------------------------------------
    // State restore
    // ---------------------------------------------------------------------------

    public final boolean loadState(byte[] save) {
        // The superclass restores the common fields first; the reads and resets below then
        // overwrite the parts this class owns.
        super.loadState(save);

        // Only these nine types read the item-drop selector, one unsigned byte at offset 7 of the
        // save; any other type keeps its current attackPattern.
        if (type == 15 || type == 1 || type == 2 || type == 3
        		|| type == 38 || type == 8 || type == 9 || type == 6 || type == 7) {
            this.attackPattern = GameUtil.readUnsigned(save, 7, 1);
        }
        // Types 15 and 30 use animation set 0; all others go back to set 4, the constructor's
        // default.
        if (type == 15 || type == 30) {
            this.animSet = 0;
        } else {
            this.animSet = 4;
        }
        // The rest matches the constructor, so a restored entity has full health, can start a walk
        // at once and has no defeat countdown armed; contactDamage, being static, is reset for
        // every instance.
        this.recoverTimer = 10;
        this.health = 18;
        contactDamage = 4;
        this.exitArmed = false;
        // The superclass result is ignored and true is returned in every case.
        return true;
    }
    
    /**
     * Runs once per frame: advances the animation, turns velocity into this frame's step, lets the
     * type's collision responses adjust state and step, then moves the entity by the step.
     */
    public final void update() {
        animate();
        // The step uses the velocity from before this frame's acceleration, so a change to accelX
        // or accelY shows up in movement one frame later; e.g. velY 0 with accelY 4096 gives stepY
        // 0 now and 4096 on the next frame.
        this.stepX = this.velX;
        this.stepY = this.velY;
        this.velX += this.accelX;
        // Each clamp applies only in the direction the acceleration pushes, so a speed beyond the
        // limit in the other direction is kept; e.g. a jump with velY -17408 and accelY 4096 is
        // not clamped while rising.
        if (this.accelX > 0 && this.velX > this.maxVelX) this.velX = this.maxVelX;
        if (this.accelX < 0 && this.velX < -this.maxVelX) this.velX = -this.maxVelX;
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) this.velY = this.maxVelY;
        if (this.accelY < 0 && this.velY < -this.maxVelY) this.velY = -this.maxVelY;
        // landed() and hitCeiling() run before the per-type checks below, so onLanding and
        // onCeiling see the action from before any change made in the switch.
        if (landed()) onLanding();
        if (hitCeiling()) onCeiling();
        
        // Each case picks one response per frame in a fixed priority: floor tiles, then standing
        // on another entity, then a wall, otherwise free fall. Types without a case get no
        // collision response here.
        switch (this.type) {
        case 1:
            // In action 6 (knock-back) a landing clears horizontal speed and switches to action 7
            // (down); only a landing on floor tiles also calls startScroll(false, true), and only
            // when scrollVertical is not already set.
            if (isOnGround()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                    if (!this.canvas.scrollVertical) this.canvas.startScroll(false, true);
                } else {
                    // Any other landing goes through recover(), which acts only on the first frame
                    // of contact.
                    recover();
                }
            } else if (isGrounded()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                } else {
                    recover();
                }
            } else if (isTouchingWall()) {
                // Wall contact stops vertical speed and usually switches to action 3; see
                // onHitWall.
                onHitWall();
            } else {
                // No floor, supporting entity or wall: onFall decides whether the entity starts
                // falling.
                onFall();
            }
            // stateTimer counts frames spent in action 7 and restarts at 0 in any other action;
            // the state handler returns a surviving entity to action 0 once it reaches 7.
            if (this.state != 7) {
                this.stateTimer = 0;
            } else {
                this.stateTimer++;
            }
            // idleCount measures how long the entity has stood in action 0; the AI waits for a
            // type-specific count (5 for type 1) before it attacks.
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            // invulnerable is set when attackFromBelow drops the entity through a tile-2 platform;
            // it ends on the sixth update after that, and from then on isSolidTile treats tile 2
            // as solid again.
            if (this.invulnerable) {
                this.invulnerableTimer++;
                if (this.invulnerableTimer >= 6) this.invulnerable = false;
            } else {
                this.invulnerableTimer = 0;
            }
            break;

        // Type 2 uses exactly the landing, timer and platform-drop rules of type 1.
        case 2:
            if (isOnGround()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                    if (!this.canvas.scrollVertical) this.canvas.startScroll(false, true);
                } else {
                    recover();
                }
            } else if (isGrounded()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                } else {
                    recover();
                }
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            if (this.state != 7) {
                this.stateTimer = 0;
            } else {
                this.stateTimer++;
            }
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            if (this.invulnerable) {
                this.invulnerableTimer++;
                if (this.invulnerableTimer >= 6) this.invulnerable = false;
            } else {
                this.invulnerableTimer = 0;
            }
            break;

        // Type 3 follows the same rules as type 1.
        case 3:
            if (isOnGround()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                    if (!this.canvas.scrollVertical) this.canvas.startScroll(false, true);
                } else {
                    recover();
                }
            } else if (isGrounded()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                } else {
                    recover();
                }
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            if (this.state != 7) {
                this.stateTimer = 0;
            } else {
                this.stateTimer++;
            }
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            if (this.invulnerable) {
                this.invulnerableTimer++;
                if (this.invulnerableTimer >= 6) this.invulnerable = false;
            } else {
                this.invulnerableTimer = 0;
            }
            break;

        // canPass enters action 2 on player contact with speed and gravity cleared; leaving it out
        // of landing handling keeps recover() from switching the entity back to standing while it
        // lasts.
        case 4:
            if (this.state == 2) {
                // no collision response in action 2
            } else if (isOnGround()) {
                recover();
            } else if (isGrounded()) {
                recover();
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            // Type 4 only tracks idleCount; it keeps no stateTimer and no platform-drop timer.
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            break;

        // Type 5 sweeps tiles itself with moveVertically and moveUp instead of the inherited
        // checks: reaching a floor runs recover(), meeting a ceiling runs onHitWall(), which for
        // type 5 only clears velY.
        case 5:
            if (moveVertically()) {
                recover();
            } else if (moveUp()) {
                onHitWall();
            }
            // Type 5 also uses action 0 while moving, so its idleCount counts frames without
            // horizontal speed rather than frames in action 0.
            if (this.velX == 0) this.idleCount++;
            else this.idleCount = 0;
            break;

        // Types 6 and 7 have no knock-back landing: every landing goes through recover(), and they
        // keep no stateTimer.
        case 6:
        case 7:
            if (isOnGround()) {
                recover();
            } else if (isGrounded()) {
                recover();
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            break;

        // Type 8 shifts the hit actions up by one: action 7 is the knock-back and action 8 the
        // down action, so a landing in 7 leads to 8 and stateTimer counts frames in 8.
        case 8:
            if (isOnGround()) {
                if (this.state == 7) {
                    this.velX = 0;
                    setState(8 | this.facing);
                    if (!this.canvas.scrollVertical) this.canvas.startScroll(false, true);
                } else {
                    recover();
                }
            } else if (isGrounded()) {
                if (this.state == 7) {
                    this.velX = 0;
                    setState(8 | this.facing);
                } else {
                    recover();
                }
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            if (this.state != 8) {
                this.stateTimer = 0;
            } else {
                this.stateTimer++;
            }
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            break;

        // Type 9 uses the same rules as type 8.
        case 9:
            if (isOnGround()) {
                if (this.state == 7) {
                    this.velX = 0;
                    setState(8 | this.facing);
                    if (!this.canvas.scrollVertical) this.canvas.startScroll(false, true);
                } else {
                    recover();
                }
            } else if (isGrounded()) {
                if (this.state == 7) {
                    this.velX = 0;
                    setState(8 | this.facing);
                } else {
                    recover();
                }
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            if (this.state != 8) {
                this.stateTimer = 0;
            } else {
                this.stateTimer++;
            }
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            break;

        // Type 14 keeps no timers; for it a landing (through recover) or a wall contact sets
        // action 8, and a fall does nothing.
        case 14:
            if (isOnGround()) {
                recover();
            } else if (isGrounded()) {
                recover();
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            break;

        // Type 15 keeps no timers, and recover, onHitWall and onFall have no case for it, so these
        // calls change nothing for it.
        case 15:
            if (isOnGround()) {
                recover();
            } else if (isGrounded()) {
                recover();
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            break;

        // Type 38 follows the same rules as type 1.
        case 38:
            if (isOnGround()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                    if (!this.canvas.scrollVertical) this.canvas.startScroll(false, true);
                } else {
                    recover();
                }
            } else if (isGrounded()) {
                if (this.state == 6) {
                    this.velX = 0;
                    setState(7 | this.facing);
                } else {
                    recover();
                }
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
            if (this.state != 7) {
                this.stateTimer = 0;
            } else {
                this.stateTimer++;
            }
            if (this.state == 0) this.idleCount++;
            else this.idleCount = 0;
            if (this.invulnerable) {
                this.invulnerableTimer++;
                if (this.invulnerableTimer >= 6) this.invulnerable = false;
            } else {
                this.invulnerableTimer = 0;
            }
            break;
        }

        // recoverTimer climbs to 10 and stays there; hit-reaction handlers set it to 0, and the AI
        // refuses to start a walk while it is below 10, so a hit keeps the entity from walking for
        // 10 frames.
        if (this.recoverTimer < 10) this.recoverTimer++;

        // attackable is static, so it ends up holding the result for whichever entity ran update()
        // last.
        attackable = isAttackable();

        // Apply this frame's movement
        this.y += this.stepX;
        // y is the horizontal and z the vertical coordinate, both in 1/1024 pixels (10240 is 10
        // pixels). The collision code above may have rewritten stepY so that the move ends exactly
        // on a floor or under a ceiling.
        this.z += this.stepY;
        // While the player is in state 28, a type 4 entity in action 2 moves on to action 3; the
        // type 0 case only returns early.
        if (this.world.player.getState() == 28) {
            switch (this.type) {
            case 0:
                return;

            case 4:
                if (this.state == 2) {
                    setState(3 | this.facing);
                }
                break;
            }
        }
    }
    

    // ---------------------------------------------------------------------------
    // Behavior dispatch — called once per game frame
    // ---------------------------------------------------------------------------

    public final void tick() {
        // Each type runs a pair: the first call advances or ends the current action (timeouts,
        // defeats, delayed attacks), the second is the AI that picks the next move. Running the
        // handler first means a lock it clears in action 0 is already clear when the AI checks it
        // in the same tick.
        if (!this.frozen) {
            switch (this.type) {
            case 1:
                updateWander();
                chaseNear();
                break;
            case 2:
                handlePursuit();
                chaseAndStrike();
                break;
            case 3:
                handleBeam();
                chaseAndAttack();
                break;
            case 4:
                chaseRight();
                handleBrawlerState();
                break;
            case 5:
                handleJumpAttack();
                chaseVertically();
                break;
            case 6:
                handleDelayedRelease();
                chaseWithDelay();
                break;
            case 7:
                handleTimedRelease();
                handleLaunch();
                break;
            case 8:
                handleDrop();
                chaseFar();
                break;
            case 9:
                handleVolley();
                chaseMidRange();
                break;
            case 14:
                handleDetonation();
                chaseTarget();
                break;
            case 15:
                handleShot();
                updateCollisions();
                break;
            case 38:
                handleTrackerState();
                handleRecovery();
                break;
            }
        } else {
            // Entity is frozen: zero horizontal velocity and enforce idle state
            this.velX = 0;
            // stopAction only changes the state of the types it lists, so a frozen type 4, 14 or
            // 15 just loses horizontal speed.
            stopAction(this.facing);
        }
    }

    /**
     * Type 15 has no AI of its own; each tick only runs the contact pass below.
     */
    private void updateCollisions() {
        checkCollisions();
    }

    // Pushes the player and other entities that touch this entity's hitbox
    public final void checkCollisions() {
        // The player is pushed only when it is type 0 and meets the hitbox picked by the low 16
        // bits of flipFlags; the cast below requires that player object to be a Player2.
        Entity player = world.player;
        if (player.type == 0 &&
            collidesWith(player, this.flipFlags)) {
            // The box handed on is always hitbox 0, mirrored like the sprite: bit 31 of flipFlags
            // flips x, bit 30 flips y, and negating plus swapping keeps the low edge first; e.g.
            // x1 = -4, x2 = 10 becomes -10, 4.
            int hb1X1 = this.hitbox.x1[0];
            int hb1X2 = this.hitbox.x2[0];
            int hb1Y1 = this.hitbox.y1[0];
            int hb1Y2 = this.hitbox.y2[0];
            if ((this.flipFlags & 0x80000000) != 0) {
                hb1X1 = -this.hitbox.x2[0];
                hb1X2 = -this.hitbox.x1[0];
            }
            if ((this.flipFlags & 0x40000000) != 0) {
                hb1Y1 = -this.hitbox.y2[0];
                hb1Y2 = -this.hitbox.y1[0];
            }
            Player2 player2 = (Player2) player;
            player2.snapToPlatform(this, hb1X1, hb1Y1, hb1X2, hb1Y2);
        }
        // Every other active entity is tested against the same box: enemy types are pushed out
        // through onCollide, types 10 and 100 are aligned through Player.alignWith, and type 14 is
        // set to action 8. The casts require types 1 to 9 and 38 to be PlayerSprite, and 10 and
        // 100 to be Player.
        for (int i = 0; i < EntityList.count; i++) {
            if (EntityList.entities[i].active) {
                switch (EntityList.entities[i].type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 38:
                    if (collidesWith(EntityList.entities[i], this.flipFlags)) {
                        int hb1X1 = this.hitbox.x1[0];
                        int hb1X2 = this.hitbox.x2[0];
                        int hb1Y1 = this.hitbox.y1[0];
                        int hb1Y2 = this.hitbox.y2[0];
                        if ((this.flipFlags & 0x80000000) != 0) {
                            hb1X1 = -this.hitbox.x2[0];
                            hb1X2 = -this.hitbox.x1[0];
                        }
                        if ((this.flipFlags & 0x40000000) != 0) {
                            hb1Y1 = -this.hitbox.y2[0];
                            hb1Y2 = -this.hitbox.y1[0];
                        }
                        PlayerSprite enemy = (PlayerSprite) EntityList.entities[i];
                        enemy.onCollide(this, hb1X1, hb1Y1, hb1X2, hb1Y2);
                    }
                    break;
                case 10:
                case 100:
                    if (collidesWith(EntityList.entities[i], this.flipFlags)) {
                        int hb2X1 = this.hitbox.x1[0];
                        int hb2X2 = this.hitbox.x2[0];
                        int hb2Y1 = this.hitbox.y1[0];
                        int hb2Y2 = this.hitbox.y2[0];
                        if ((this.flipFlags & 0x80000000) != 0) {
                            hb2X1 = -this.hitbox.x2[0];
                            hb2X2 = -this.hitbox.x1[0];
                        }
                        if ((this.flipFlags & 0x40000000) != 0) {
                            hb2Y1 = -this.hitbox.y2[0];
                            hb2Y2 = -this.hitbox.y1[0];
                        }
                        Player player3 = (Player) EntityList.entities[i];
                        player3.alignWith(this, hb2X1, hb2Y1, hb2X2, hb2Y2);
                    }
                    break;
                case 14:
                    if (collidesWith(EntityList.entities[i], this.flipFlags)) {
                        EntityList.entities[i].setState(8);
                    }
                    break;
                }
            }
        }
    }

    // Pushes this entity out of another entity's box
    public final void onCollide(Entity other, int p1x1, int p1y1, int p1x2, int p1y2) {
        // Runs on the entity being pushed; the four edges are the pusher's hitbox in pixels
        // relative to its position.
        switch (other.type) {
        // A type 14 pusher stops this entity completely, gravity included, and sends it to action
        // 8.
        case 14:
            this.velX = 0;
            this.velY = 0;
            this.accelY = 0;
            setState(8);
            break;
        default:
            // No push happens when the pusher's z exceeds this entity's by more than two thirds of
            // the box's top offset. Example: p1y1 = -30 gives limits 20, so a pusher 25 pixels
            // further down (z difference 25600) is ignored.
            int limits = (p1y1 * 2) / 3;
            if (limits < 0) limits = -limits;
            if (((other.z - this.z) >> 10) > limits) {
                break;
            }
            // enemyX1 and enemyX2 are the pusher's left and right edges in fixed point. An entity
            // with the smaller y is put left of the pusher, its right box edge one pixel short of
            // enemyX1. Example: pusher edges at 92 and 108 pixels, boxRight 6: y becomes 92 - 7 =
            // 85 pixels.
            int enemyX1 = other.y + (p1x1 << 10);
            int enemyX2 = other.y + (p1x2 << 10);
            if (this.y < other.y) {
                this.y = enemyX1 - ((this.boxRight + 1) << 10);
            } else {
                // On the right side the left box edge ends one pixel past enemyX2.
                this.y = enemyX2 - ((this.boxLeft - 1) << 10);
            }
            // Clearing stepX as well as velX stops any step not yet applied this frame from
            // carrying the entity back into the pusher.
            this.stepX = 0;
            this.velX = 0;
        }
    }

    /**
     * Builds this entity's hitbox in world pixels and asks the other entity whether it overlaps.
     * The low 16 bits of flags pick the hitbox index, bit 31 mirrors x and bit 30 mirrors y.
     */
    public final boolean collidesWith(Entity other, int flags) {
        boolean result = false;
        int index = flags & 0x0000FFFF;
        int p1x1, p1x2;
        if ( (flags & 0x80000000) == 0) {
            p1x1 = this.hitbox.x1[index];
            p1x2 = this.hitbox.x2[index];
        } else {
            p1x1 = -this.hitbox.x2[index];
            p1x2 = -this.hitbox.x1[index];
        }
        int p1y1, p1y2;
        if ( (flags & 0x40000000) == 0) {
            p1y1 = this.hitbox.y1[index];
            p1y2 = this.hitbox.y2[index];
        } else {
            p1y1 = -this.hitbox.y2[index];
            p1y2 = -this.hitbox.y1[index];
        }
        // A box with zero width or zero height never collides.
        if (p1x1 != p1x2 && p1y1 != p1y2) {
            // Box offsets are in pixels, so positions are shifted down by 10 bits before adding;
            // e.g. p1x1 = -8 at y = 51200 (50 pixels) gives sx1 = 42.
            int sx1 = p1x1 + (this.y >> 10);
            int sx2 = p1x2 + (this.y >> 10);
            int sy1 = p1y1 + (this.z >> 10);
            int sy2 = p1y2 + (this.z >> 10);
            result = other.overlapsRect(sx1, sy1, sx2, sy2);
        }
        return result;
    }

    /**
     * State handling for type 15. When action 2 ends, the entity is removed and
     * drops the item selected by {@code attackPattern}.
     */
    private void handleShot() {
        // strike() runs on every tick, whatever the action.
        strike();

        switch (this.state) {

        case 2:
            // Once the action-2 animation finishes, the entity is removed and may drop an item 10
            // pixels (10240) above its position; this path awards no score and leaves spawnCount
            // and enemyCount unchanged.
            if (this.frameDone) {
                remove();

                if (this.attackPattern == 0) {
                    // nothing to drop
                } else if (this.attackPattern == 1) {
                    // GameUtil.nextInt(2) yields 0 or 1; here either roll spawns effect 22 with
                    // variant 0.
                    int roll = GameUtil.nextInt(2);
                    if (roll == 0) {
                        spawnEffect(22, 0, this.y, this.z - 10240);
                    } else if (roll == 1) {
                        spawnEffect(22, 0, this.y, this.z - 10240);
                    }
                } else if (this.attackPattern == 2) {
                    spawnEffect(19, 0, this.y, this.z - 10240);
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Flies toward a point 20480 units above the player, choosing a direction
     * state from the horizontal and vertical distances.
     */
    private void chaseTarget() {
        // The target is 20 px above the player. The horizontal distance (dx) and the vertical
        // distance (dy) to that point pick the state. dx > 2·dy gives the pure horizontal state,
        // dy > 2·dx the pure vertical one, and the rest the diagonal one. Exactly equal distances,
        // or standing exactly level with the player, leave the state unchanged.
        if (((Entity) this.world.player).y - this.y > 0) {
            // Player to the right: dx above twice dy selects state 2. Example: dx 40960 and dy
            // 10240 give 40960 > 20480, so state 2.
            if (Math.abs(((Entity) this.world.player).y - this.y) > Math.abs(((Entity) this.world.player).z - 20480 - this.z) * 2) {
                // State 8 is the detonation action and is never replaced here, and a state already
                // equal to the chosen one is not set again.
                if (this.state == 2 || this.state == 8) {
                    // already in this state
                } else {
                    setState(2);
                }
            } else if (Math.abs(((Entity) this.world.player).y - this.y) > Math.abs(((Entity) this.world.player).z - 20480 - this.z)) {
                // The diagonal branch picks 3 when the player's own z is greater than this
                // entity's, otherwise 1; it compares against the player, not the raised target
                // point.
                if (((Entity) this.world.player).z > this.z) {
                    if (this.state == 3 || this.state == 8) {
                    } else {
                        setState(3);
                    }
                } else if (this.state == 1 || this.state == 8) {
                } else {
                    setState(1);
                }
            } else if (Math.abs(((Entity) this.world.player).y - this.y) < Math.abs(((Entity) this.world.player).z - 20480 - this.z)
                    && Math.abs(((Entity) this.world.player).y - this.y) * 2 >= Math.abs(((Entity) this.world.player).z - 20480 - this.z)) {
                if (((Entity) this.world.player).z > this.z) {
                    if (this.state == 3 || this.state == 8) {
                    } else {
                        setState(3);
                    }
                } else if (this.state == 1 || this.state == 8) {
                } else {
                    setState(1);
                }
            } else if (Math.abs(((Entity) this.world.player).y - this.y) * 2 < Math.abs(((Entity) this.world.player).z - 20480 - this.z)) {
                if (((Entity) this.world.player).z > this.z) {
                    if (this.state == 4 || this.state == 8) {
                    } else {
                        setState(4);
                    }
                } else if (this.state == 0 || this.state == 8) {
                } else {
                    setState(0);
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 0) {
            // Player to the left: the same tests pick 6 for horizontal and 5 or 7 for diagonal.
            if (Math.abs(((Entity) this.world.player).y - this.y) > Math.abs(((Entity) this.world.player).z - 20480 - this.z) * 2) {
                if (this.state == 6 || this.state == 8) {
                } else {
                    setState(6);
                }
            } else if (Math.abs(((Entity) this.world.player).y - this.y) > Math.abs(((Entity) this.world.player).z - 20480 - this.z)) {
                if (((Entity) this.world.player).z > this.z) {
                    if (this.state == 5 || this.state == 8) {
                    } else {
                        setState(5);
                    }
                } else if (this.state == 7 || this.state == 8) {
                } else {
                    setState(7);
                }
            } else if (Math.abs(((Entity) this.world.player).y - this.y) < Math.abs(((Entity) this.world.player).z - 20480 - this.z)
                    && Math.abs(((Entity) this.world.player).y - this.y) * 2 >= Math.abs(((Entity) this.world.player).z - 20480 - this.z)) {
                if (((Entity) this.world.player).z > this.z) {
                    if (this.state == 5 || this.state == 8) {
                    } else {
                        setState(5);
                    }
                } else if (this.state == 7 || this.state == 8) {
                } else {
                    setState(7);
                }
            } else if (Math.abs(((Entity) this.world.player).y - this.y) * 2 < Math.abs(((Entity) this.world.player).z - 20480 - this.z)) {
                if (((Entity) this.world.player).z > this.z) {
                    if (this.state == 4 || this.state == 8) {
                    } else {
                        setState(4);
                    }
                } else if (this.state == 0 || this.state == 8) {
                } else {
                    setState(0);
                }
            }
        }

        // Horizontal velocity toward the player
        if (Math.abs(((Entity) this.world.player).y - this.y) > 4096) {
            if (((Entity) this.world.player).y - this.y > 0) {
                this.velX = 4096;
                if (((Entity) this.world.player).y - this.y < 49152) {
                    this.velX = 8192;
                }
            } else {
                this.velX = -4096;
                if (this.y - ((Entity) this.world.player).y < 49152) {
                    this.velX = -8192;
                }
            }
        } else {
            this.velX = 0;
        }

        // Vertical velocity toward the point above the player
        if (Math.abs(((Entity) this.world.player).z - 20480 - this.z) > 4096) {
            if (((Entity) this.world.player).z - 20480 - this.z > 0) {
                this.velY = 4096;
                if (((Entity) this.world.player).z - 20480 - this.z < 49152) {
                    this.velY = 8192;
                }
            } else {
                this.velY = -4096;
                if (this.z - (((Entity) this.world.player).z - 20480) < 49152) {
                    this.velY = -8192;
                }
            }
        } else {
            this.velY = 0;
        }
    }

    /**
     * State handling for type 14. Action 8 removes the entity when its
     * animation ends or after more than 6 animation frames.
     */
    private void handleDetonation() {
        // Gravity is cleared on every tick, so type 14 moves only with the velocities chaseTarget
        // sets or with the stops that clear them.
        this.accelY = 0;

        // strike() runs in every action except the detonation.
        if (this.state != 8) {
            strike();
        }

        switch (this.state) {

        case 8:
            // The detonation ends when its animation finishes or, sooner, once the animation
            // passes frame 6; only an entity marked spawned by activate takes itself off
            // spawnCount and world.enemyCount.
            if (this.frameDone) {
                remove();
                if (this.spawned) {
                    this.world.enemyCount--;
                    spawnCount--;
                    return;
                }
                break;
            }
            if (this.animFrame > 6) {
                remove();
                if (this.spawned) {
                    this.world.enemyCount--;
                    spawnCount--;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * AI for type 38: dodges when the player is far above or below, otherwise
     * approaches and throws a charge (entity 21) from range.
     */
    private void handleRecovery() {
        // actionLocked is set by a dodge, a jump, a hit or the down action; while it is set, no
        // new move is chosen.
        if (this.actionLocked) return;
        // Player more than 16 pixels higher (smaller z) and in state 0: lock the AI, mark stunned
        // and stamp the time, so handleTrackerState unlocks it no sooner than 1000 ms later, then
        // pick one of attackFromAbove's random reactions.
        if (this.z - ((Entity) this.world.player).z > 16384) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromAbove();
                return;
            }
        } else if (((Entity) this.world.player).z - this.z > 51200) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromBelow();
                return;
            }
        } else if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0 || this.state == 1) {
                // Facing left while the player is to the right: stopAction(0) turns it to face
                // right in action 0, and the idle count restarts.
                if (this.facingLeft) {
                    if (this.state != 5 && this.state != 6) {
                        this.idleCount = 0;
                        stopAction(0);
                        return;
                    }
                } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 81920
                        && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone && canAct() && this.idleCount >= 40) {
                        setState(2 | this.facing);
                        spawnMoving(21, 0, this.y + 14336, this.z - 38912, 8192, 0, 8192, 0);
                        return;
                    }
                } else {
                    // Farther away it walks right at 3 pixels per frame. While recoverTimer is
                    // below 10, stopAction clears that speed again; otherwise action 1 starts when
                    // the current animation finishes.
                    this.velX = 3072;
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.recoverTimer = 10;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (Math.abs(this.y - ((Entity) this.world.player).y) <= 81920
                            && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone && canAct() && this.idleCount >= 40) {
                            setState(2 | this.facing);
                            spawnMoving(21, 0 | this.facing, this.y - 14336, this.z - 38912, -8192, 0, -8192, 0);
                            return;
                        }
                    } else {
                        this.velX = -3072;
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone) {
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                } else if (this.state != 5 && this.state != 6) {
                    this.idleCount = 0;
                    // Integer.MIN_VALUE is the left-facing bit, so this turns the entity toward
                    // the player.
                    stopAction(Integer.MIN_VALUE);
                    return;
                }
            }
        } else if (this.frameDone && this.state != 0 && this.state != 7) {
            this.velX = 0;
            this.idleCount = 0;
            stopAction(this.facing);
        }
    }

    /** State handling for type 38. */
    private void handleTrackerState() {
        // Action 0 is the stand. After a dodge (stunned) the lock holds until 1000 ms have passed
        // since stateStartTime; without a dodge, reaching action 0 unlocks the AI at once.
        switch (this.state) {
        case 0:
            if (this.stunned) {
                if (System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                    this.stunned = false;
                    this.actionLocked = false;
                    return;
                }
                break;
            }
            this.actionLocked = false;
            return;
        // Action 1 (walk) also ends a dodge lock after 1000 ms but does not unlock otherwise.
        case 1:
            if (this.stunned && System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                this.stunned = false;
                this.actionLocked = false;
                return;
            }
            break;
        // The throw in action 2 ends with a return to standing when its animation finishes.
        case 2:
            if (this.frameDone) {
                this.velX = 0;
                this.idleCount = 0;
                stopAction(this.facing);
                return;
            }
            break;
        // Action 3 is the jump or fall started by launch or onFall; the lock stays until a landing
        // brings the entity back to action 0.
        case 3:
            this.actionLocked = true;
            return;
        // Action 5 is the short slide after a non-attacking player touch. On its first tick
        // recoverTimer drops to 0 (it rests at 10), which keeps the AI from walking for 10 frames.
        // When the animation ends the entity is shifted 9 pixels (9216) toward its facing and
        // stands again.
        case 5:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.facingLeft) {
                    this.y -= 9216;
                } else {
                    this.y += 9216;
                }
                setState(0 | this.facing);
                return;
            }
            break;
        // Action 6 is the knock-back from an attacking hit; update() turns it into action 7 on
        // landing.
        case 6:
            this.actionLocked = true;
            break;
        // Action 7 is the down action. With health left the entity stands up after 7 frames
        // counted by update(); with none left, the first tick arms the defeat countdown by setting
        // phaseCounter to 8.
        case 7:
            this.actionLocked = true;
            if (this.health <= 0) {
                this.stateTimer = 0;
                if (!this.exitArmed) {
                    this.phaseCounter = 8;
                    this.exitArmed = true;
                    return;
                }
                // Removal waits until phaseCounter is below 2; then the entity scores 200, is
                // removed and drops its item.
                if (this.phaseCounter < 2) {
                    addScore();
                    remove();
                    // attackPattern 1 drops effect 22 with variant 0 or 1 at random, 2 drops
                    // effect 19, and 0 drops nothing; the drop appears 10 pixels above the entity.
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 1, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    if (this.spawned) {
                        this.world.enemyCount--;
                        spawnCount--;
                        return;
                    }
                }
                break;
            }
            if (this.stateTimer >= 7) {
                setState(0 | this.facing);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * AI for type 5: keeps a set height relative to the player when the player
     * is on the ground, and drops a ring (entity 39) when in range.
     */
    private void chaseVertically() {
        // Height is adjusted only while the player is on the ground: the entity keeps between 97
        // (99328) and 105 (107520) pixels above the player, rising at 3 pixels per frame when
        // closer and sinking when farther. While the player is airborne velY keeps its last value.
        if (this.world.player.onGround) {
            if (((Entity) this.world.player).z - this.z < 99328) {
                this.velY = -3072;
            } else if (((Entity) this.world.player).z - this.z > 107520) {
                this.velY = 3072;
            } else {
                this.velY = 0;
            }
        }

        // Player more than 10 pixels to the right and the entity in action 0, which type 5 also
        // uses while moving.
        if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0) {
                if (this.facingLeft) {
                    this.idleCount = 0;
                    stopAction(0);
                    return;
                }
                // Within 70 pixels (71680) it hovers in place and, after 30 frames without
                // horizontal speed and with canAct() true, enters action 1 and drops entity 39 4
                // pixels below, with 8192 in all four motion slots.
                if (Math.abs(((Entity) this.world.player).y - this.y) <= 71680
                    && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                    this.velX = 0;
                    if (this.state == 0 && this.frameDone && canAct() && this.idleCount >= 30) {
                        setState(1 | this.facing);
                        spawnMoving(39, 0, this.y, this.z + 4096, 8192, 8192, 8192, 8192);
                        return;
                    }
                } else {
                    // Out of range it waits for recoverTimer, then on the next finished animation
                    // moves right at 3 pixels per frame.
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.velX = 3072;
                        this.recoverTimer = 10;
                        setState(0 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            // Mirror case for the left; here the speed -3072 is set before the recoverTimer check,
            // and stopAction clears it again while the timer runs.
            if (this.state == 0) {
                if (!this.facingLeft) {
                    this.idleCount = 0;
                    stopAction(Integer.MIN_VALUE);
                    return;
                }
                if (Math.abs(this.y - ((Entity) this.world.player).y) <= 71680
                    && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                    this.velX = 0;
                    if (this.state == 0 && this.frameDone && canAct() && this.idleCount >= 30) {
                        setState(1 | this.facing);
                        spawnMoving(39, 0 | this.facing, this.y, this.z + 4096, -8192, 8192, -8192, 8192);
                        return;
                    }
                } else {
                    this.velX = -3072;
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.recoverTimer = 10;
                        setState(0 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.frameDone && this.state != 0 && this.state != 2) {
            this.velX = 0;
            this.idleCount = 0;
            stopAction(this.facing);
        }
    }

    /** State handling for type 5. */
	private void handleJumpAttack() {
        // Type 5 has no health and no hit reaction: any player contact sets action 2 in onCollide,
        // so one touch defeats it.
        switch (this.state) {

        default:
        	break;

        // Action 1 (the drop) ends with a full stop and a fresh idle count, so the next drop needs
        // another 30 frames without horizontal speed.
        case 1:
            if (this.frameDone) {
                this.velX = 0;
                this.velY = 0;
                this.idleCount = 0;
                setState(0 | this.facing);
                return;
            }
            break;

        case 2: // defeated: award score and remove when the animation ends
            if (this.frameDone) {
                addScore();
                remove();
                if (this.spawned) {
                    this.world.enemyCount--;
                    spawnCount--;
                }
            }
            break;
        }
    }

    /**
     * AI for type 7: approaches the player and fires a homing bomb (entity 14) when in
     * range.
     */
    private void handleLaunch() {
        // Type 7 steering follows type 38's, but with a 90-pixel range (92160) and no dodge.
        if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    // Facing the wrong way in action 0 or 1: turn to face right.
                    if (this.state != 3 && this.state != 4) {
                        this.idleCount = 0;
                        stopAction(0);
                        return;
                    }
                } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 92160
                        && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopAction(this.facing);
                        return;
                    }
                    // After 40 idle frames it fires entity 14 33 pixels ahead and 33 pixels up;
                    // the flag values 2 and 6 are the numbers chaseTarget uses for its rightward
                    // and leftward horizontal states.
                    if (this.frameDone && canAct() && this.idleCount >= 40) {
                        setState(2 | this.facing);
                        spawnMoving(14, 2, this.y + 33792, this.z - 33792, 4096, 0, 8192, 0);
                        return;
                    }
                } else {
                    this.velX = 3072;
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.recoverTimer = 10;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (Math.abs(this.y - ((Entity) this.world.player).y) <= 92160
                        && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone && canAct() && this.idleCount >= 40) {
                            setState(2 | this.facing);
                            spawnMoving(14, 6, this.y - 33792, this.z - 33792, 4096, 0, 8192, 0);
                            return;
                        }
                    } else {
                        this.velX = -3072;
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone) {
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                } else if (this.state != 3 && this.state != 4) {
                    this.idleCount = 0;
                    stopAction(Integer.MIN_VALUE);
                    return;
                }
            }
        } else if (this.frameDone && this.state != 0 && this.state != 4) {
            this.velX = 0;
            this.idleCount = 0;
            stopAction(this.facing);
        }
    }

    /**
     * State handling for type 7. A delayed wave is fired 300 ms after a
     * knock-back; action 4 handles defeat.
     */
    private void handleTimedRelease() {
        // An attacking hit sets releasePending; when the reaction (action 3) ends it becomes
        // waitingRelease, and the bomb is fired from action 0 once 300 ms have passed since the
        // hit. Example: a reaction lasting 500 ms fires on the first tick back in action 0; one
        // lasting 100 ms waits about 200 ms more.
        switch (this.state) {
        case 0:
            if (this.waitingRelease && System.currentTimeMillis() - this.flashStartTime >= 300L) {
                this.waitingRelease = false;
                if (this.facingLeft) {
                    setState(2 | this.facing);
                    spawnMoving(14, 6, this.y - 33792, this.z - 33792, 4096, 0, 8192, 0);
                    return;
                }
                setState(2 | this.facing);
                spawnMoving(14, 2, this.y + 33792, this.z - 33792, 4096, 0, 8192, 0);
            }
            break;
        // The firing animation ends with a return to standing and a fresh idle count.
        case 2:
            if (this.frameDone) {
                this.idleCount = 0;
                stopAction(this.facing);
                return;
            }
            break;
        // Action 3 is the hit reaction: recoverTimer drops to 0 on its first tick to hold off
        // walking for 10 frames, and speed is cleared when it ends.
        case 3:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.releasePending) {
                    this.releasePending = false;
                    this.waitingRelease = true;
                }
                setState(0 | this.facing);
                return;
            }
            break;
        // Action 4 is the defeat. Until its animation finishes the entity hangs in place with
        // vertical speed and gravity cleared; at the end, with health gone, it is removed, drops
        // its item, scores 100 and leaves the spawn counts.
        case 4:
            if (this.frameDone) {
                if (this.health <= 0) {
                    remove();
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 1, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    addScore();
                    if (this.spawned) {
                        this.world.enemyCount--;
                        spawnCount--;
                        return;
                    }
                }
                break;
            }
            this.velY = 0;
            this.accelY = 0;
            return;
        default:
            break;
        }
    }

    /**
     * AI for type 6: approaches the player and lays a row of hazards when in
     * range.
     */
    private void chaseWithDelay() {
        // Type 6 ignores a player more than 48 pixels (49152) away vertically, and its AI does
        // nothing while a delayed hazard row is pending.
        if (Math.abs(((Entity) this.world.player).z - this.z) > 49152) {
            return;
        }
        if (this.waitingRelease) {
            return;
        }
        // Range is 75 pixels (76800) and the attack needs 45 idle frames; the attack lays a hazard
        // row toward the player.
        if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (this.state != 3 && this.state != 4) {
                        this.idleCount = 0;
                        stopAction(0);
                        return;
                    }
                } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 76800
                        && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone && canAct() && this.idleCount >= 45) {
                        setState(2 | this.facing);
                        fillHazardsRight();
                        return;
                    }
                } else {
                    this.velX = 3072;
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.recoverTimer = 10;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (Math.abs(this.y - ((Entity) this.world.player).y) <= 76800
                            && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone && canAct() && this.idleCount >= 45) {
                            setState(2 | this.facing);
                            fillHazardsLeft();
                            return;
                        }
                    } else {
                        this.velX = -3072;
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone) {
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                } else if (this.state != 3 && this.state != 4) {
                    this.idleCount = 0;
                    stopAction(Integer.MIN_VALUE);
                    return;
                }
            }
        } else if (this.frameDone && this.state != 0 && this.state != 4) {
            this.velX = 0;
            this.idleCount = 0;
            stopAction(this.facing);
        }
    }

    /**
     * State handling for type 6. A delayed hazard row is laid 1000 ms after a
     * knock-back; action 4 handles defeat.
     */
    private void handleDelayedRelease() {
        // Same flow as handleTimedRelease, but the delayed attack is a hazard row and it waits
        // 1000 ms after the hit.
        switch (this.state) {
        case 0:
            if (this.waitingRelease && System.currentTimeMillis() - this.flashStartTime >= 1000L) {
                this.waitingRelease = false;
                if (this.facingLeft) {
                    setState(2 | this.facing);
                    fillHazardsLeft();
                    return;
                }
                setState(2 | this.facing);
                fillHazardsRight();
            }
            break;
        case 2:
            if (this.frameDone) {
                this.idleCount = 0;
                stopAction(this.facing);
                return;
            }
            break;
        case 3:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.releasePending) {
                    this.releasePending = false;
                    this.waitingRelease = true;
                }
                setState(0 | this.facing);
                return;
            }
            break;
        // Defeat as for type 7, with the score awarded before removal.
        case 4:
            if (this.frameDone) {
                if (this.health <= 0) {
                    addScore();
                    remove();
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 1, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    if (this.spawned) {
                        this.world.enemyCount--;
                        spawnCount--;
                        return;
                    }
                }
                break;
            }
            this.velY = 0;
            this.accelY = 0;
            return;
        default:
            break;
        }
    }

    // Lays hazards (entity 37) to the left, up to the first solid tile or the scroll edge
    private void fillHazardsLeft() {
        // Hazards start 16 pixels left of the entity and are laid every 12 pixels up to the first
        // solid spot or the left scroll edge, all 14 pixels above the entity's position.
        int startX = this.y - 16384;
        int minX = this.canvas.scrollX;
        int column;
        // column is a position in whole pixels (y >> 10); the scan walks left one pixel per step,
        // testing the level at height z - 14336.
        for (column = startX >> 10; column >= minX >> 10; column--) {
            if (isSolidTile(this.level.getTile(column, this.z - 14336 >> 10))) {
                // On a solid spot the limit becomes 16 pixels right of it; column * 16 / 16 leaves
                // the value as it is.
                column = column * 16 / 16 + 16;
                break;
            }
        }
        // If the scan ran past the scroll edge without a hit, column ends below the edge and the
        // edge is the limit instead. Example: entity at 100 pixels, solid at 60: the limit is 76,
        // so one hazard is laid at 84, and the next, 72, is not right of 76.
        if (column << 10 >= minX) {
            for (int i = 0; this.y - 16384 - (i * 12 << 10) > column << 10; i++) {
                spawnEffect(37, 1, this.y - 16384 - (i * 12 << 10), this.z - 14336);
            }
            return;
        }
        for (int i = 0; this.y - 16384 - (i * 12 << 10) > minX; i++) {
            spawnEffect(37, 1, this.y - 16384 - (i * 12 << 10), this.z - 14336);
        }
    }

    // Lays hazards (entity 37) to the right, up to the first solid tile or the scroll edge
    private void fillHazardsRight() {
        // Mirror of fillHazardsLeft: hazards start 16 pixels right and stop at the first solid
        // spot or at scrollX + worldStartX.
        int startX = this.y + 16384;
        int maxX = this.canvas.scrollX + this.canvas.worldStartX;
        int column;
        for (column = startX >> 10; column <= maxX >> 10; column++) {
            if (isSolidTile(this.level.getTile(column, this.z - 14336 >> 10))) {
                // Here the limit is the solid pixel itself. Example: entity at 100 pixels, solid
                // at 140: hazards at 116 and 128, and 140 is not below the limit.
                column = column * 16 / 16;
                break;
            }
        }
        // With no solid spot found, column ends just past the edge and the edge limit is used.
        if (column << 10 >= maxX) {
            for (int i = 0; this.y + 16384 + (i * 12 << 10) < maxX; i++) {
                spawnEffect(37, 1, this.y + 16384 + (i * 12 << 10), this.z - 14336);
            }
            return;
        }
        for (int i = 0; this.y + 16384 + (i * 12 << 10) < column << 10; i++) {
            spawnEffect(37, 1, this.y + 16384 + (i * 12 << 10), this.z - 14336);
        }
    }

    /**
     * State handling for type 8. Action 2 dashes toward the facing side,
     * action 8 handles defeat.
     */
    private void handleDrop() {

        // Type 8: action 2 is the wind-up before a dash, 3 the dash, 6 the hit slide, 7 the
        // knock-back and 8 the down action.
        switch (this.state) {

        // When the wind-up ends it dashes at 15.5 pixels per frame (15872) toward its facing.
        case 2:
            if (this.frameDone) {
                if (this.facingLeft) {
                    this.velX = -15872;
                } else {
                    this.velX = 15872;
                }
                setState(3 | this.facing);
                return;
            }
            break;

        // strike() runs on every dash tick until the animation ends; then the entity stops and
        // stands.
        case 3:
            if (this.frameDone) {
                this.velX = 0;
                this.idleCount = 0;
                stopAction(this.facing);
                return;
            }
            strike();
            return;

        case 6:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.facingLeft) {
                    this.y -= 9216;
                } else {
                    this.y += 9216;
                }
                setState(0 | this.facing);
                return;
            }
            break;

        case 7:
            this.actionLocked = true;
            break;

        // With health left it stands up after 7 frames down; otherwise a phaseCounter countdown
        // runs before removal, a score of 300 and an item drop.
        case 8:
            this.actionLocked = true;
            if (this.health <= 0) {
                this.stateTimer = 0;
                if (!this.exitArmed) {
                    this.phaseCounter = 8;
                    this.exitArmed = true;
                    return;
                }
                if (this.phaseCounter < 2) {
                    addScore();
                    remove();
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 1, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    if (this.spawned) {
                        this.world.enemyCount--;
                        spawnCount--;
                        return;
                    }
                }
                break;
            }
            if (this.stateTimer >= 7) {
                setState(0 | this.facing);
                return;
            }
            break;

        default:
            break;
        }
    }

    /** AI for type 8: approaches the player and starts a dash when in range. */
    private void chaseFar() {
        // Type 8 ignores a player more than 48 pixels away vertically and steers nothing while
        // dashing (action 3).
        if (Math.abs(((Entity) this.world.player).z - this.z) > 49152) {
            return;
        }
        if (this.state != 3) {
            if (((Entity) this.world.player).y - this.y > 10240) {
                if (this.state == 0 || this.state == 1) {
                    if (this.facingLeft) {
                        if (this.state != 6 && this.state != 7) {
                            this.idleCount = 0;
                            stopAction(0);
                            return;
                        }
                    } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 102400
                            && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        // Within 100 pixels (102400) and after 15 idle frames it enters the
                        // wind-up, which handleDrop turns into the dash.
                        if (this.frameDone && canAct() && this.idleCount >= 15) {
                            setState(2 | this.facing);
                            return;
                        }
                    } else {
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        // Out of range to the right, the walking speed is only set when the walk
                        // starts on a finished animation.
                        if (this.frameDone) {
                            this.velX = 3072;
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                }
            } else if (this.y - ((Entity) this.world.player).y > 10240) {
                if (this.state == 0 || this.state == 1) {
                    if (this.facingLeft) {
                        if (Math.abs(this.y - ((Entity) this.world.player).y) <= 102400
                                && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                            this.velX = 0;
                            if (this.state == 1) {
                                stopAction(this.facing);
                                return;
                            }
                            if (this.frameDone && canAct() && this.idleCount >= 15) {
                                setState(2 | this.facing);
                                return;
                            }
                        } else {
                            this.velX = -3072;
                            if (this.recoverTimer < 10) {
                                stopAction(this.facing);
                                return;
                            }
                            if (this.frameDone) {
                                this.recoverTimer = 10;
                                setState(1 | this.facing);
                                return;
                            }
                        }
                    } else if (this.state != 6 && this.state != 7) {
                        this.idleCount = 0;
                        stopAction(Integer.MIN_VALUE);
                        return;
                    }
                }
            } else if (this.frameDone && this.state != 0 && this.state != 8) {
                this.velX = 0;
                this.idleCount = 0;
                stopAction(this.facing);
            }
        }
    }

    /**
     * State handling for type 9. Action 2 fires a shot (entity 13) toward the
     * facing side, action 8 handles defeat.
     */
    private void handleVolley() {
        // Type 9: action 2 aims, action 3 recovers after firing; the hit and defeat actions match
        // type 8.
        switch (this.state) {
        case 2:
            if (this.frameDone) {
                // The shot (entity 13) leaves 14 pixels ahead and 18 pixels up at 14 pixels per
                // frame (14336); onCollide reacts to type 13 only on type 15 entities.
                setState(3 | this.facing);
                if (this.facingLeft) {
                    spawnMoving(13, 0 | this.facing, this.y - 14336, this.z - 18432, -14336, 0, -14336, 0);
                    return;
                }
                spawnMoving(13, 0, this.y + 14336, this.z - 18432, 14336, 0, 14336, 0);
                return;
            }
            break;
        case 3:
            if (this.frameDone) {
                this.velX = 0;
                this.idleCount = 0;
                stopAction(this.facing);
                return;
            }
            break;
        case 6:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.facingLeft) {
                    this.y -= 9216;
                } else {
                    this.y += 9216;
                }
                setState(0 | this.facing);
                return;
            }
            break;
        case 7:
            this.actionLocked = true;
            break;
        case 8:
            this.actionLocked = true;
            if (this.health <= 0) {
                this.stateTimer = 0;
                if (!this.exitArmed) {
                    this.phaseCounter = 8;
                    this.exitArmed = true;
                    return;
                }
                if (this.phaseCounter < 2) {
                    addScore();
                    remove();
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 1, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    if (this.spawned) {
                        this.world.enemyCount--;
                        spawnCount--;
                        return;
                    }
                }
                break;
            }
            if (this.stateTimer >= 7) {
                setState(0 | this.facing);
                return;
            }
            break;
        default:
            break;
        }
    }

    /** AI for type 9: approaches the player and starts an attack when in range. */
    private void chaseMidRange() {
        // Type 9 uses the same 48-pixel vertical limit and 100-pixel range as type 8 but waits 25
        // idle frames before aiming.
        if (Math.abs(((Entity) this.world.player).z - this.z) > 49152) {
            return;
        }
        if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (this.state != 6 && this.state != 7) {
                        this.idleCount = 0;
                        stopAction(0);
                        return;
                    }
                } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 102400
                        && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone && canAct() && this.idleCount >= 25) {
                        setState(2 | this.facing);
                        return;
                    }
                } else {
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.velX = 3072;
                        this.recoverTimer = 10;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (Math.abs(this.y - ((Entity) this.world.player).y) <= 102400
                            && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone && canAct() && this.idleCount >= 25) {
                            setState(2 | this.facing);
                            return;
                        }
                    } else {
                        this.velX = -3072;
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone) {
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                } else if (this.state != 6 && this.state != 7) {
                    this.idleCount = 0;
                    stopAction(Integer.MIN_VALUE);
                    return;
                }
            }
        } else if (this.frameDone && this.state != 0 && this.state != 8) {
            this.velX = 0;
            this.idleCount = 0;
            stopAction(this.facing);
        }
    }

    /**
     * AI for type 3: dodges when the player is far above or below; while on the
     * ground, approaches and jumps at the player when in range.
     */
    private void chaseAndAttack() {
        // Type 3 dodges like types 1, 2 and 38, but otherwise steers only while on the ground.
        if (this.actionLocked) {
            return;
        }
        if (this.z - ((Entity) this.world.player).z > 16384) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromAbove();
                return;
            }
        } else if (((Entity) this.world.player).z - this.z > 51200) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromBelow();
                return;
            }
        } else if (this.onGround) {
            if (((Entity) this.world.player).y - this.y > 10240) {
                if (this.state == 0 || this.state == 1) {
                    if (this.facingLeft) {
                        if (this.state != 5 && this.state != 6) {
                            this.idleCount = 0;
                            stopAction(0);
                            return;
                        }
                    } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 61440
                            && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        // Within 60 pixels (61440) and after 10 idle frames it jumps at the
                        // player: 8 pixels per frame sideways with the horizontal limit set to the
                        // same value, 17 pixels per frame upward (-17408) and a fall-speed limit
                        // of 15872, in action 3.
                        if (this.frameDone && canAct() && this.idleCount >= 10) {
                            if (this.facingLeft) {
                                this.velX = -8192;
                                this.maxVelX = -8192;
                            } else {
                                this.velX = 8192;
                                this.maxVelX = 8192;
                            }
                            this.velY = -17408;
                            this.maxVelY = 15872;
                            setState(3 | this.facing);
                            return;
                        }
                    } else {
                        this.velX = 3072;
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone) {
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                }
            } else if (this.y - ((Entity) this.world.player).y > 10240) {
                if (this.state == 0 || this.state == 1) {
                    if (this.facingLeft) {
                        if (Math.abs(this.y - ((Entity) this.world.player).y) <= 61440
                                && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                            this.velX = 0;
                            if (this.state == 1) {
                                stopAction(this.facing);
                                return;
                            }
                            if (this.frameDone && canAct() && this.idleCount >= 10) {
                                if (this.facingLeft) {
                                    this.velX = -8192;
                                    this.maxVelX = -8192;
                                } else {
                                    this.velX = 8192;
                                    this.maxVelX = 8192;
                                }
                                this.velY = -17408;
                                this.maxVelY = 15872;
                                setState(3 | this.facing);
                                return;
                            }
                        } else {
                            this.velX = -3072;
                            if (this.recoverTimer < 10) {
                                stopAction(this.facing);
                                return;
                            }
                            if (this.frameDone) {
                                this.recoverTimer = 10;
                                setState(1 | this.facing);
                                return;
                            }
                        }
                    } else if (this.state != 5 && this.state != 6) {
                        this.idleCount = 0;
                        stopAction(Integer.MIN_VALUE);
                        return;
                    }
                }
            } else if (this.frameDone && this.state != 0 && this.state != 7) {
                this.velX = 0;
                this.idleCount = 0;
                stopAction(this.facing);
            }
        }
    }

    /** State handling for type 3. */
    private void handleBeam() {
        switch (this.state) {
        case 0:
            if (this.stunned) {
                if (System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                    this.stunned = false;
                    this.actionLocked = false;
                    return;
                }
                break;
            }
            this.actionLocked = false;
            return;
        case 1:
            if (this.stunned && System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                this.stunned = false;
                this.actionLocked = false;
                return;
            }
            break;
        // Action 2 only strikes; it has no exit here, and landing from the air runs recover(),
        // which returns the entity to action 0 from any action but 6.
        case 2:
            strike();
            return;
        // During the jump, once within 10 pixels horizontally and with player.z + 450 pixels
        // (460800) more than 16 pixels past this entity's z, it stops sideways and attacks.
        // Example: player z 100 pixels, entity z 120 pixels: 100 + 450 - 120 = 430 pixels, so the
        // test passes.
        case 3:
            if (Math.abs(((Entity) this.world.player).y - this.y) < 10240
                    && ((Entity) this.world.player).z + 460800 - this.z > 16384) {
                this.velX = 0;
                setState(2 | this.facing);
                return;
            }
            break;
        case 5:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.facingLeft) {
                    this.y -= 9216;
                } else {
                    this.y += 9216;
                }
                setState(0 | this.facing);
                return;
            }
            break;
        case 6:
            this.actionLocked = true;
            break;
        case 7:
            this.actionLocked = true;
            if (this.health <= 0) {
                this.stateTimer = 0;
                if (!this.exitArmed) {
                    this.phaseCounter = 8;
                    this.exitArmed = true;
                    return;
                }
                if (this.phaseCounter < 2) {
                    addScore();
                    remove();
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    if (this.spawned) {
                        this.world.enemyCount--;
                        spawnCount--;
                        return;
                    }
                }
                break;
            }
            if (this.stateTimer >= 7) {
                setState(0 | this.facing);
                return;
            }
            break;
        default:
            break;
        }
    }

    /** State handling for type 2. */
    private void handlePursuit() {
        // Type 2 uses the same actions and timing as handleTrackerState does for type 38.
        switch (this.state) {
        case 0:
            if (this.stunned) {
                if (System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                    this.stunned = false;
                    this.actionLocked = false;
                    return;
                }
                break;
            }
            this.actionLocked = false;
            return;
        case 1:
            if (this.stunned && System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                this.stunned = false;
                this.actionLocked = false;
                return;
            }
            break;
        case 2:
            if (this.frameDone) {
                this.velX = 0;
                this.idleCount = 0;
                stopAction(this.facing);
                return;
            }
            break;
        case 3:
            this.actionLocked = true;
            return;
        case 5:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.facingLeft) {
                    this.y -= 9216;
                } else {
                    this.y += 9216;
                }
                setState(0 | this.facing);
                return;
            }
            break;
        case 6:
            this.actionLocked = true;
            break;
        case 7:
            this.actionLocked = true;
            if (this.health <= 0) {
                this.stateTimer = 0;
                if (!this.exitArmed) {
                    this.phaseCounter = 8;
                    this.exitArmed = true;
                    return;
                }
                if (this.phaseCounter < 2) {
                    addScore();
                    remove();
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    if (this.spawned) {
                        this.world.enemyCount--;
                        spawnCount--;
                        return;
                    }
                }
                break;
            }
            if (this.stateTimer >= 7) {
                setState(0 | this.facing);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * AI for type 2: dodges when the player is far above or below, otherwise
     * approaches and throws an arcing shot (entity 12) from range.
     */
    private void chaseAndStrike() {
        // Type 2 uses the dodge and steering of type 38, throwing entity 12 within 80 pixels
        // (81920) after 40 idle frames.
        if (this.actionLocked) {
            return;
        }
        if (this.z - ((Entity) this.world.player).z > 16384) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromAbove();
                return;
            }
        } else if (((Entity) this.world.player).z - this.z > 51200) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromBelow();
                return;
            }
        } else if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (this.state != 5 && this.state != 6) {
                        this.idleCount = 0;
                        stopAction(0);
                        return;
                    }
                } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 81920
                        && Math.abs(((Entity) this.world.player).y - this.y) > 10240) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone && canAct() && this.idleCount >= 40) {
                        setState(2 | this.facing);
                        // Entity 12 starts 12 pixels ahead and 40 pixels up with motion values
                        // 8192, -8192, 6144, 15872; the throw to the left negates the first and
                        // third.
                        spawnMoving(12, 0, this.y + 12288, this.z - 40960, 8192, -8192, 6144, 15872);
                        return;
                    }
                } else {
                    this.velX = 3072;
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.recoverTimer = 10;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (Math.abs(this.y - ((Entity) this.world.player).y) <= 81920
                            && Math.abs(this.y - ((Entity) this.world.player).y) > 10240) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone && canAct() && this.idleCount >= 40) {
                            setState(2 | this.facing);
                            spawnMoving(12, 0, this.y - 12288, this.z - 40960, -8192, -8192, -6144, 15872);
                            return;
                        }
                    } else {
                        this.velX = -3072;
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone) {
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                } else if (this.state != 5 && this.state != 6) {
                    this.idleCount = 0;
                    stopAction(Integer.MIN_VALUE);
                    return;
                }
            }
        } else if (this.frameDone && this.state != 0 && this.state != 7) {
            this.velX = 0;
            this.idleCount = 0;
            stopAction(this.facing);
        }
    }

    /** State handling for type 4. */
    public final void handleBrawlerState() {
        // Type 4 flow: a hit in onCollide sets chargeReady and the knock-back action 4; the next
        // landing runs recover(), which turns chargeReady into action 5; action 5 then scores 20
        // and removes the entity, so one hit defeats it.
        switch (this.state) {
        // Standing clears the lock; speed is held at 0 until the stand animation finishes.
        case 0:
            this.actionLocked = false;
            if (!this.frameDone) {
                this.velX = 0;
            }
            break;
        // Action 2, set by canPass, runs nothing here; update() moves it on to action 3 while the
        // player is in state 28.
        case 2:
            return;
        // Action 3 is the jump from launchCharge. Once its animation has finished and the entity
        // is still airborne, speed is set each tick to 8 pixels per frame toward its facing.
        case 3:
            this.actionLocked = true;
            strike();
            if (this.frameDone && !this.onGround) {
                if (this.facingLeft) {
                    this.velX = -8192;
                    return;
                }
                this.velX = 8192;
                return;
            }
            break;
        case 5:
            if (this.frameDone) {
                addScore();
                remove();
                if (this.spawned) {
                    this.world.enemyCount--;
                    spawnCount--;
                    return;
                }
            }
            break;
        default:
            break;
        }
    }

    /** State handling for type 1. */
    public final void updateWander() {
        // Type 1 follows handleTrackerState's flow; its attack in action 2 is a melee strike()
        // that runs until the animation ends.
        switch (this.state) {
        case 0:
            if (this.stunned) {
                if (System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                    this.stunned = false;
                    this.actionLocked = false;
                    return;
                }
                break;
            }
            this.actionLocked = false;
            return;
        case 1:
            if (this.stunned && System.currentTimeMillis() - this.stateStartTime >= 1000L) {
                this.stunned = false;
                this.actionLocked = false;
            }
            break;
        case 2:
            if (this.frameDone) {
                this.velX = 0;
                this.idleCount = 0;
                stopAction(this.facing);
                return;
            }
            strike();
            return;
        case 3:
            this.actionLocked = true;
            return;
        case 5:
            if (this.recoverTimer >= 10) {
                this.recoverTimer = 0;
            }
            if (this.frameDone) {
                this.velX = 0;
                if (this.facingLeft) {
                    this.y -= 9216;
                } else {
                    this.y += 9216;
                }
                setState(0 | this.facing);
                return;
            }
            break;
        case 6:
            this.actionLocked = true;
            return;
        case 7:
            this.actionLocked = true;
            if (this.health <= 0) {
                this.stateTimer = 0;
                if (!this.exitArmed) {
                    this.phaseCounter = 8;
                    this.exitArmed = true;
                    return;
                }
                if (this.phaseCounter < 2) {
                    addScore();
                    remove();
                    if (this.attackPattern != 0) {
                        if (this.attackPattern == 1) {
                            int roll = GameUtil.nextInt(2);
                            if (roll == 0) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            } else if (roll == 1) {
                                spawnEffect(22, 0, this.y, this.z - 10240);
                            }
                        } else if (this.attackPattern == 2) {
                            spawnEffect(19, 0, this.y, this.z - 10240);
                        }
                    }
                    if (this.spawned) {
                        spawnCount--;
                        this.world.enemyCount--;
                        return;
                    }
                }
                break;
            }
            if (this.stateTimer >= 7) {
                setState(0 | this.facing);
                return;
            }
            break;
        default:
            break;
        }
    }

    // Called when there is no ground below
    public final void onFall() {
        // Standing or walking types 1, 2, 3 and 38 start falling in action 3 with no sideways
        // speed; in other actions nothing changes.
        switch (this.type) {
        case 1:
        case 2:
        case 3:
        case 38:
            if (this.state != 1 && this.state != 0) {
                break;
            }
            this.velX = 0;
            if (this.state != 6 && this.state != 7) {
                setState(3 | this.facing);
                return;
            }
            break;
        // Type 4 always loses sideways speed, but only switches to action 3 from actions 0 and 1.
        case 4:
            this.velX = 0;
            if (this.state != 1 && this.state != 0) {
                break;
            }
            setState(3 | this.facing);
            return;
        // Types 6 and 7 fall in action 1.
        case 6:
        case 7:
            if (this.state != 1 && this.state != 0) {
                break;
            }
            this.velX = 0;
            setState(1 | this.facing);
            return;
        // Types 8 and 9 fall in action 4.
        case 8:
        case 9:
            if (this.state != 1 && this.state != 0) {
                break;
            }
            this.velX = 0;
            if (this.state != 7 && this.state != 8) {
                setState(4 | this.facing);
                return;
            }
            break;
        default:
            break;
        }
    }

    // Called when the entity runs into a wall
    public final void onHitWall() {
        // Types 1, 2, 3 and 38 lose vertical speed at a wall and go to action 3 unless in
        // knock-back or down.
        switch (this.type) {
        case 1:
        case 2:
        case 3:
        case 38:
            this.velY = 0;
            if (this.state != 6 && this.state != 7) {
                setState(3 | this.facing);
                return;
            }
            break;
        case 4:
            this.velY = 0;
            setState(3 | this.facing);
            return;
        // Type 5 only stops vertically; update() also calls this when type 5 meets a ceiling.
        case 5:
            if (this.velY != 0) {
                this.velY = 0;
                return;
            }
            break;
        case 6:
        case 7:
            this.velY = 0;
            setState(1 | this.facing);
            return;
        case 8:
        case 9:
            this.velY = 0;
            if (this.state != 7 && this.state != 8) {
                setState(4 | this.facing);
                return;
            }
            break;
        // Type 14 stops and detonates on any wall.
        case 14:
            this.velX = 0;
            this.velY = 0;
            this.accelY = 0;
            setState(8);
            return;
        default:
            break;
        }
    }

    // Called on landing; only acts when the entity was in the air before
    public final void recover() {
        // wasOnGround holds the ground flag from before the latest check, so these responses run
        // once per landing rather than on every frame spent standing.
        if (!this.wasOnGround) {
            switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 38:
                if (this.state != 6) {
                    stopAction(this.facing);
                    return;
                }
                break;
            // Type 4 lands into action 5 when a hit has set chargeReady, which handleBrawlerState
            // treats as defeat; otherwise it stands. Landing while in action 5 changes nothing.
            case 4:
                if (this.state != 5) {
                    if (this.chargeReady) {
                        this.velX = 0;
                        setState(5 | this.facing);
                        this.chargeReady = false;
                        return;
                    }
                    stopMoving(this.facing);
                    return;
                }
                break;
            // Types 6 and 7 keep action 4 through a landing, and types 8 and 9 keep action 7.
            case 6:
            case 7:
                if (this.state != 4) {
                    stopAction(this.facing);
                    return;
                }
                break;
            case 8:
            case 9:
                if (this.state != 7) {
                    stopAction(this.facing);
                    return;
                }
                break;
            case 14:
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                setState(8);
                return;
            default:
                break;
            }
        }
    }

    /**
     * dir is a facing bit (0 or Integer.MIN_VALUE) ORed into action 0. Speed is cleared for every
     * type, but only the listed types change state; type 4 uses stopMoving instead.
     */
    private void stopAction(int dir) {
        this.velX = 0;
        switch (this.type) {
        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 38:
            setState(0 | dir);
            break;
        default:
            break;
        }
    }

    /**
     * Same as stopAction but with no type filter.
     */
    private void stopMoving(int dir) {
        this.velX = 0;
        setState(0 | dir);
    }

    // Jumps toward the facing side
    private void launchCharge() {
        // Type 4's attack jump: locks the AI, 8 pixels per frame toward its facing and 8 upward,
        // with the fall speed limited to 15872. onGround is cleared at once, so handleBrawlerState
        // sees the entity as airborne from the next tick.
        this.actionLocked = true;
        if (this.facingLeft) {
            this.velX = -8192;
        } else {
            this.velX = 8192;
        }
        this.velY = -8192;
        this.maxVelY = 15872;
        this.onGround = false;
        setState(3 | this.facing);
    }

    /**
     * Tiles 1, 2, 4, 6 and 10 are solid; tile 2 stops counting while invulnerable is set, which
     * lets a dropping entity pass through it.
     */
    public final boolean isSolidTile(int tile) {
        if (!this.invulnerable) {
            return tile == 1 || tile == 6 || tile == 2 || tile == 4 || tile == 10;
        }
        return tile == 1 || tile == 6 || tile == 4 || tile == 10;
    }

    /**
     * Tile 2 is left out here in every case, unlike in isSolidTile.
     */
    public final boolean isWallTile(int tile) {
        return tile == 1 || tile == 6 || tile == 4 || tile == 10;
    }

    // Random reaction while the player is far above
    private void attackFromAbove() {
        // One of three reactions at random: turn, walk or jump.
        switch (GameUtil.nextInt(3)) {
        // Turn: when the player faces left the entity reverses its facing; when the player faces
        // right it keeps its current facing. Both end in action 0.
        case 0:
            if (this.world.player.facingLeft) {
                if (this.facingLeft) {
                    stopAction(0);
                    return;
                }
                stopAction(Integer.MIN_VALUE);
                return;
            }
            if (this.facingLeft) {
                stopAction(Integer.MIN_VALUE);
                return;
            }
            stopAction(0);
            return;
        // Walk at 3 pixels per frame: rightward (3072) when the player faces left, leftward
        // otherwise; the facing bit given to action 1 depends on both facings as the branches
        // show.
        case 1:
            if (this.world.player.facingLeft) {
                if (this.facingLeft) {
                    this.velX = 3072;
                    setState(1);
                    return;
                }
                this.velX = 3072;
                setState(1 | Integer.MIN_VALUE);
                return;
            }
            if (this.facingLeft) {
                this.velX = -3072;
                setState(1 | Integer.MIN_VALUE);
                return;
            }
            this.velX = -3072;
            setState(1);
            return;
        // Jump: 20 pixels per frame up (-20480) and 6 pixels per frame sideways, rightward when
        // the player faces left, with the side limit equal to the side speed.
        case 2:
            if (this.world.player.facingLeft) {
                launch(6144, -20480, 6144, 15872);
                return;
            }
            launch(-6144, -20480, -6144, 15872);
            break;
        default:
            break;
        }
    }

    // Random reaction while the player is far below
    private void attackFromBelow() {
        // Cases 0 and 1 are the same turn and walk as in attackFromAbove.
        switch (GameUtil.nextInt(3)) {
        case 0:
            if (this.world.player.facingLeft) {
                if (this.facingLeft) {
                    stopAction(0);
                    return;
                }
                stopAction(Integer.MIN_VALUE);
                return;
            }
            if (this.facingLeft) {
                stopAction(Integer.MIN_VALUE);
                return;
            }
            stopAction(0);
            return;
        case 1:
            if (this.world.player.facingLeft) {
                if (this.facingLeft) {
                    this.velX = 3072;
                    setState(1);
                    return;
                }
                this.velX = 3072;
                setState(1 | Integer.MIN_VALUE);
                return;
            }
            if (this.facingLeft) {
                this.velX = -3072;
                setState(1 | Integer.MIN_VALUE);
                return;
            }
            this.velX = -3072;
            setState(1);
            return;
        // Drop only when the tile at the entity's own position is 2: invulnerable makes that tile
        // non-solid for 6 updates, and launch with zero speed leaves gravity to pull it through.
        // Elsewhere nothing moves, but the caller's lock still holds until the 1000 ms wait in
        // action 0 ends.
        case 2:
            // drop through a platform tile below
            if (this.level.getTile(this.y >> 10, this.z + 6 >> 10) == 2) {
                this.invulnerable = true;
                launch(0, 0, 0, 15872);
            }
            break;
        default:
            break;
        }
    }

    /** AI for type 1: dodges when the player is far above or below, otherwise approaches and attacks. */
    private void chaseNear() {
        // Type 1 uses the dodge and steering of type 38, a 40-pixel range (40960) and a melee
        // attack after 5 idle frames.
        if (this.actionLocked) {
            return;
        }
        if (this.z - ((Entity) this.world.player).z > 16384) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromAbove();
                return;
            }
        } else if (((Entity) this.world.player).z - this.z > 51200) {
            if (this.world.player.state == 0) {
                this.actionLocked = true;
                this.stunned = true;
                this.stateStartTime = System.currentTimeMillis();
                attackFromBelow();
                return;
            }
        } else if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (this.state != 5 && this.state != 6) {
                        this.idleCount = 0;
                        stopAction(0);
                        return;
                    }
                } else if (Math.abs(((Entity) this.world.player).y - this.y) <= 40960
                        && Math.abs(((Entity) this.world.player).y - this.y) >= 0) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopAction(this.facing);
                        return;
                    }
                    // Action 2 runs strike() in updateWander until its animation ends.
                    if (this.frameDone && canAct() && this.idleCount >= 5) {
                        setState(2 | this.facing);
                        return;
                    }
                } else {
                    if (this.recoverTimer < 10) {
                        stopAction(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.velX = 3072;
                        this.recoverTimer = 10;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    if (Math.abs(this.y - ((Entity) this.world.player).y) <= 40960
                            && Math.abs(this.y - ((Entity) this.world.player).y) >= 0) {
                        this.velX = 0;
                        if (this.state == 1) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone && canAct() && this.idleCount >= 5) {
                            setState(2 | this.facing);
                            return;
                        }
                    } else {
                        this.velX = -3072;
                        if (this.recoverTimer < 10) {
                            stopAction(this.facing);
                            return;
                        }
                        if (this.frameDone) {
                            this.recoverTimer = 10;
                            setState(1 | this.facing);
                            return;
                        }
                    }
                } else if (this.state != 5 && this.state != 6) {
                    this.idleCount = 0;
                    stopAction(Integer.MIN_VALUE);
                    return;
                }
            }
        } else if (this.frameDone && this.state != 0 && this.state != 7) {
            this.velX = 0;
            this.idleCount = 0;
            stopAction(this.facing);
        }
    }

    /** AI for type 4: approaches the player and jumps at them when close. */
    private void chaseRight() {
        // Type 4 has no dodge: it turns toward the player, walks while farther than 40 pixels, and
        // within 40 pixels jumps after 20 idle frames unless the player is in state 34 or 29.
        if (this.actionLocked) return;
        if (((Entity) this.world.player).y - this.y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (this.facingLeft) {
                    this.idleCount = 0;
                    // Turning uses stopMoving, which changes the state for type 4, where
                    // stopAction would not.
                    stopMoving(0);
                    return;
                }
                if (Math.abs(((Entity) this.world.player).y - this.y) <= 40960
                    && Math.abs(((Entity) this.world.player).y - this.y) > 0) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopMoving(this.facing);
                        return;
                    }
                    if (this.frameDone && this.idleCount >= 20 && this.world.player.getState() != 34
                    		&& this.world.player.getState() != 29) {
                        launchCharge();
                        return;
                    }
                } else {
                    if (this.recoverTimer < 10) {
                        stopMoving(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.recoverTimer = 10;
                        this.velX = 3072;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.y - ((Entity) this.world.player).y > 10240) {
            if (this.state == 0 || this.state == 1) {
                if (!this.facingLeft) {
                    this.idleCount = 0;
                    stopMoving(Integer.MIN_VALUE);
                    return;
                }
                if (Math.abs(this.y - ((Entity) this.world.player).y) <= 40960
                    && Math.abs(this.y - ((Entity) this.world.player).y) > 0) {
                    this.velX = 0;
                    if (this.state == 1) {
                        stopMoving(this.facing);
                        return;
                    }
                    if (this.frameDone && this.idleCount >= 20 && this.world.player.getState() != 34
                    	&& this.world.player.getState() != 29) {
                        launchCharge();
                        return;
                    }
                } else {
                    if (this.recoverTimer < 10) {
                        stopMoving(this.facing);
                        return;
                    }
                    if (this.frameDone) {
                        this.velX = -3072;
                        this.recoverTimer = 10;
                        setState(1 | this.facing);
                        return;
                    }
                }
            }
        } else if (this.state != 0 && this.state != 3 && this.frameDone) {
            this.velX = 0;
            this.idleCount = 0;
            stopMoving(this.facing);
        }
    }

    /**
     * Returns true when the entity may start an attack. The checks fall through
     * from the entity's type to the following cases.
     */
	public final boolean canAct() {
        // Example: type 38 in action 6 fails its only check and returns false; a type 6 entity in
        // action 3 fails its own test but passes the next one, case 8's, so it returns true. Types
        // without a case, such as 4, 14 and 15, get false.
        switch (this.type) {
        default:
        	break;

        case 1:
        	if (this.state != 7 && this.state != 6 && this.state != 5) {
        		return true;
        	}
        case 2:
        	if (this.state != 7 && this.state != 6 && this.state != 5) {
        		return true;
        	}
        case 3:
        	if (this.state != 7 && this.state != 6 && this.state != 5) {
        		return true;
        	}
        case 6:
        case 7:
        	if (this.state != 3 && this.state != 4)
        		return true;
        case 8:
        	if (this.state != 8 && this.state != 7 && this.state != 6) {
        		return true;
        	}
        case 9:
        	if (this.state != 8 && this.state != 7 && this.state != 6) {
        		return true;
        	}
        case 5:
            if (this.state != 2) {
            	return true;
            }
        case 38:
        	if (this.state != 7 && this.state != 6 && this.state != 5) {
        		return true;
        	}
        }
        return false;
    }

    // Reacts to being hit by the player (type 0) or a shot (type 13)
    public final boolean onCollide(Entity other) {
        // Only an actual overlap counts. Contact with the player (type 0) or a type 13 shot
        // returns true even when this type has no reaction; any other type returns false.
        if (!overlaps(other)) {
            return false;
        }
        switch (other.type) {
        case 0:
            switch (this.type) {
            default:
            	break;

            case 1:
                // An attacking player adds 12 pixels per frame of speed opposite to this entity's
                // facing, lifts it 4 pixels and sends it airborne and locked into action 6, with a
                // hit effect 27 pixels up and damage. A plain touch on the ground gives a
                // 3-pixel-per-frame slide back in action 5 with damage; a plain touch in the air
                // gives neither.
                if (GameCanvas.soundEnabled) GameUtil.playSound(1, 1);
                if (other.isAttacking()) {
                    if (this.facingLeft) this.velX += 12288;
                    else this.velX -= 12288;
                    this.z -= 4096;
                    this.onGround = false;
                    this.actionLocked = true;
                    setState(6 | this.facing);
                    spawnEffect(11, 1, this.y, this.z - 27648);
                    consumeAmmo();
                } else if (this.onGround) {
                    this.velX = 0;
                    if (this.facingLeft) this.velX = 3072;
                    else this.velX = -3072;
                    setState(5 | this.facing);
                    spawnEffect(11, 0, this.y, this.z - 43008);
                    consumeAmmo();
                }
                // notifyHit runs for every contact, and health of zero or less overrides either
                // reaction with the knock-back action.
                this.world.notifyHit(this);
                if (this.health <= 0) setState(6 | this.facing);
                break;

            // Types 2, 3 and 38 react exactly as type 1.
            case 3:
            case 2:
            case 38:
                if (GameCanvas.soundEnabled) GameUtil.playSound(1, 1);
                if (other.isAttacking()) {
                    if (this.facingLeft) this.velX += 12288;
                    else this.velX -= 12288;
                    this.z -= 4096;
                    this.onGround = false;
                    this.actionLocked = true;
                    setState(6 | this.facing);
                    spawnEffect(11, 1, this.y, this.z - 27648);
                    consumeAmmo();
                } else if (this.onGround) {
                    this.velX = 0;
                    if (this.facingLeft) this.velX = 3072;
                    else this.velX = -3072;
                    setState(5 | this.facing);
                    spawnEffect(11, 0, this.y, this.z - 43008);
                    consumeAmmo();
                }
                this.world.notifyHit(this);
                if (this.health <= 0) setState(6 | this.facing);
                break;

            // Types 8 and 9 react the same way with their actions shifted by one: 7 for
            // knock-back, 6 for the slide.
            case 8:
            case 9:
                if (GameCanvas.soundEnabled) GameUtil.playSound(1, 1);
                if (other.isAttacking()) {
                    if (this.facingLeft) this.velX += 12288;
                    else this.velX -= 12288;
                    this.z -= 4096;
                    this.onGround = false;
                    this.actionLocked = true;
                    setState(7 | this.facing);
                    spawnEffect(11, 1, this.y, this.z - 27648);
                    consumeAmmo();
                } else if (this.onGround) {
                    this.velX = 0;
                    if (this.facingLeft) this.velX = 3072;
                    else this.velX = -3072;
                    setState(6 | this.facing);
                    spawnEffect(11, 0, this.y, this.z - 43008);
                    consumeAmmo();
                }
                this.world.notifyHit(this);
                if (this.health <= 0) setState(7 | this.facing);
                break;

            // Type 4 takes no damage: any contact knocks it back and sets chargeReady, so its next
            // landing ends in defeat.
            case 4:
                if (this.facingLeft) this.velX += 12288;
                else this.velX -= 12288;
                this.z -= 4096;
                this.onGround = false;
                this.actionLocked = true;
                this.chargeReady = true;
                setState(4 | this.facing);
                spawnEffect(11, 1, this.y - 10240, this.z - 20480);
                break;

            // Type 5 goes straight to its defeat action.
            case 5:
                setState(2 | this.facing);
                spawnEffect(11, 1, this.y - 10240, this.z - 20480);
                break;

            // Types 6 and 7: only an attacking hit arms the delayed counter-attack and sets a
            // 21-pixel-per-frame knock-back (21504); any contact enters the reaction action 3 and
            // deals damage at the 5/3 rate.
            case 6:
            case 7:
                if (other.isAttacking()) {
                    this.releasePending = true;
                    this.flashStartTime = System.currentTimeMillis();
                    if (this.facingLeft) this.velX = 21504;
                    else this.velX = -21504;
                }
                setState(3 | this.facing);
                spawnEffect(11, 0, this.y - 10240, this.z - 20480);
                consumeAmmo();
                this.world.notifyHit(this);
                if (this.health <= 0) setState(4 | this.facing);
                break;

            case 14:
                setState(8);
                break;

            // The two checks run in order, so action 0 becomes 1 and action 3 becomes 4; at 0
            // health the entity enters action 2, where handleShot removes it.
            case 15:
                if (this.state == 0) setState(1);
                if (this.state == 3) setState(4);
                spawnEffect(11, 0, this.y, this.z - 22528);
                consumeAmmo();
                if (this.health <= 0) setState(2);
                break;
            }
            return true;

        // Type 13 shots only affect type 15 entities, in the same way as the player but without a
        // hit effect.
        case 13:
            switch (this.type) {
            default:
            	break;

            case 15:
                if (this.state == 0) setState(1);
                if (this.state == 3) setState(4);
                consumeAmmo();
                if (this.health <= 0) setState(2);
                break;
            }
            return true;

        default:
            return false;
        }
    }

    /**
     * Always returns true; player contact has side effects only for types 4 and 14.
     */
    public final boolean canPass(Entity player) {
        boolean passable = true;
        switch (player.type) {
        case 0:
        	switch (this.type) {
            // Type 4 grabs: its slot goes into the static grabberId, motion and gravity are
            // cleared and it enters action 2.
            case 4:
            	grabberId = this.entityId;
            	this.velX = 0;
            	this.velY = 0;
            	this.accelY = 0;
            	setState(2 | this.facing);
            	break;

            case 14:
            	this.velX = 0;
            	this.velY = 0;
            	this.accelY = 0;
            	setState(8);
            	break;
        	}
        	break;
        }
        return passable;
    }

    /**
     * Returns true when the entity is in a hit or defeat state. The checks fall
     * through from the entity's type to the following cases.
     */
    public final boolean isGrounded2() {
        // grounded is only ever set to true, so the result is true when the action matches any
        // list from the entity's own case downward. Example: type 38 checks only 5, 6 and 7; type
        // 8 in action 6 is true from its own case. Types without a case return false.
        boolean grounded = false;
        switch (this.type) {
        case 1:
        	switch (this.state) {
        	default:
        		break;

        	case 7:
        	case 6:
        	case 5:
        		grounded = true;
        	}
        case 2:
        	switch (this.state) {
        	default:
        		break;

        	case 7:
        	case 6:
        	case 5:
        		grounded = true;
        	}
        case 3:
        	switch (this.state) {
        	default:
        		break;

        	case 7:
        	case 6:
        	case 5:
        		grounded = true;
        	}
        case 6:
        case 7:
        	switch (this.state) {
        	default:
        		break;

        	case 3:
        	case 4:
        		grounded = true;
        	}
        case 8:
        	switch (this.state) {
        	default:
        		break;

        	case 8:
        	case 7:
        	case 6:
        		grounded = true;
        	}
        case 9:
        	switch (this.state) {
        	default:
        		break;

        	case 8:
        	case 7:
        	case 6:
        		grounded = true;
        	}
        case 38:
        	switch (this.state) {
        	default:
        		break;

        	case 7:
        	case 6:
        	case 5:
        		grounded = true;
        	}
		}
        return grounded;
    }

    /**
     * Awards score points when this enemy is defeated, based on its entity type.
     */
    private void addScore() {
        // Types 14 and 15 and any other type without a case score nothing.
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 38: Entity.score += 200; return;
            case 4:
                                Entity.score += 20;  return;
            case 5:
                                Entity.score += 50;  return;
            case 6:
            case 7:
                                Entity.score += 100; return;
            case 8:
            case 9:
                                Entity.score += 300; return;
        }
    }

    /**
     * Takes the player's hit damage off this enemy's health; types 6 and 7
     * take 5/3 of it.
     */
    private void consumeAmmo() {
        // Integer arithmetic: damage 3 takes 5 from types 6 and 7, damage 4 takes 6 (20 / 3). From
        // 18 health with damage 3, type 1 reaches 0 on the sixth hit, type 6 reaches -2 on the
        // fourth. Types 4, 5 and 14 lose no health here.
        switch (this.type) {

        case 1:
        case 2:
        case 3:
        case 15:
        case 38:
            this.health -= Player2.attackDamage;
            break;

        case 6:
        case 7:
            this.health -= Player2.attackDamage * 5 / 3;
            break;

        case 8:
        case 9:
            this.health -= Player2.attackDamage;
            break;
        }
    }

    /**
     * Draws this enemy's health bar and an icon chosen by the target's type.
     *
     * @param g      graphics context to render into
     * @param target the entity whose type selects the icon frame
     */
    public final void drawHud(Graphics g, Entity target) {
        // Everything is drawn at fixed screen coordinates inside the clip rectangle at (120, 160)
        // of size 120 by 160.
        g.setClip(120, 160, 120, 160);
        // The bar frame is a line above and below, a left edge and a short divider around a black
        // 38 by 3 interior.
        g.setColor(6825104);
        g.fillRect(194, 311, 38, 1);
        g.fillRect(194, 315, 38, 1);
        g.fillRect(193, 312, 1, 5);
        g.fillRect(200, 312, 1, 3);
        g.setColor(0);
        g.fillRect(194, 312, 38, 3);
        g.setColor(16753408);
        // The fill is 2 pixels per hit point on the middle row; 18 health gives 36 of the 38
        // interior pixels. Zero or negative health gives a width of zero or less, which MIDP draws
        // as nothing.
        g.fillRect(195, 313, this.health * 2, 1);
        g.setColor(6825104);

        // Icon border
        g.fillRect(175, 296, 17, 1);
        // A 17 by 17 black icon box with a one-pixel border sits left of the bar.
        g.fillRect(175, 314, 17, 1);
        g.fillRect(174, 297, 1, 17);
        g.fillRect(192, 297, 1, 17);
        g.setColor(0);
        g.fillRect(175, 297, 17, 17);

        // The icon frame drawn through this entity's hitbox.draw is 8 for target types 1, 2, 3 and
        // 38, 5 for 6 and 7, and 9 for 8 and 9; other types leave the box empty.
        switch (target.type) {
        case 1:
        case 2:
        case 3:
        case 38:
        	this.hitbox.draw(g, 184, 313, 8, 0, 0);
        	break;
        case 6:
        case 7:
        	this.hitbox.draw(g, 184, 313, 5, 0, 0);
        	break;
        case 8:
        case 9:
        	this.hitbox.draw(g, 184, 313, 9, 0, 0);
        	break;
        }
    }

    /**
     * A type 4 touching this entity while it is in action 2 stops it and sends it to action 5.
     */
    public final void onBump(Entity other) {
        if (other.type == 4 && this.state == 2) {
            this.velX = 0;
            this.velY = 0;
            setState(5 | this.facing);
        }
    }

    /**
     * Jumps with the given velocities and limits and enters state 3, facing the
     * direction of the horizontal velocity.
     *
     * @param vx   horizontal velocity
     * @param vy   vertical velocity
     * @param maxX horizontal velocity limit
     * @param maxY vertical velocity limit
     */
    private void launch(int vx, int vy, int maxX, int maxY) {
        this.velX = vx;
        this.velY = vy;
        // These limits feed update()'s clamps, which apply only in the direction of acceleration.
        this.maxVelX = maxX;
        this.maxVelY = maxY;
        this.onGround = false;
        // Zero horizontal speed keeps the current facing; e.g. launch(0, 0, 0, 15872) from
        // attackFromBelow falls straight down with fall speed capped at 15872.
        if (this.velX > 0) {
            setState(3);
        } else if (this.velX < 0) {
            setState(3 | Integer.MIN_VALUE);
        } else {
            setState(3 | this.facing);
        }
    }

    // Checks the current animation state; the checks fall through from the type to the following cases
    private boolean isAttackable() {
        // Checks fall through until a return or the break after case 8. Example: type 8 in action
        // 7 fails its check and breaks, giving false; type 9 in action 7 also gives false. Types
        // 14, 15 and 30 always give true.
        switch (this.type) {
        case 1:
        	if (this.state != 6 && this.state != 7) {
        		return true;
        	}
        case 4:
        	if (this.state != 5) {
        		return true;
        	}
        case 2:
        	if (this.state != 6 && this.state != 7) {
        		return true;
        	}
        case 3:
        	if (this.state != 6 && this.state != 7) {
        		return true;
        	}
        case 6:
        case 7:
        	if (this.state != 4)
        		return true;
        case 8:
        	if (this.state != 7 && this.state != 8) {
        		return true;
        	}
        	break;
        case 5:
            if (this.state != 2) {
            	return true;
            }
        case 38:
        	if (this.state != 6 && this.state != 7) {
        		return true;
        	}

        case 15:
        case 14:
        case 30:
        	return true;

        case 9:
        	if (this.state != 7 && this.state != 8) {
        		return true;
        	}
        }
        return false;
    }

    /**
     * Resets health, picks a spawn position and spawns an entity of the given
     * type together with its entry effect.
     *
     * @param type      entity type to spawn
     * @param row       tile row; also the spawn height (row << 10)
     * @param placement 0: right of the view, 1: left of the view,
     *                  2: alternating by stage, otherwise a random free spot
     * @param column    fallback column for a random spot
     */
    public final void spawnAt(int type, int row, int placement, int column) {
        // health is reset first, even for a type that has no case below.
        this.health = 18;
        int spawnX;
        switch (placement) {
        // Placement 0 puts the entity 192 pixels (196608) right of scrollX, placement 1 16 pixels
        // left of it; placement 2 uses 176 pixels on odd stages and scrollX itself on even ones.
        case 0:
            spawnX = this.canvas.scrollX + 196608;
            break;
        case 1:
            spawnX = this.canvas.scrollX - 16384;
            break;
        case 2:
            if (this.world.stage % 2 == 1) {
                spawnX = this.canvas.scrollX + 180224;
                break;
            }
            spawnX = this.canvas.scrollX - 0;
            break;
        default:
            spawnX = findSpawnX(column, row);
            break;
        }
        // row is a pixel height; row << 10 turns it into fixed point.
        int spawnZ = row << 10;
        // Types 1, 2, 3 and 38 appear with effect 20, types 4, 6, 7, 8 and 9 with effect 40, each
        // 16 pixels below the spawn point; types 5 and 14 have none. Type 4 starts in action 0
        // facing right, type 14 in action 2, every other listed type in action 0 facing left.
        switch (type) {
        case 1:
            spawnEffect(20, 0, spawnX + 0, spawnZ + 16384);
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            return;
        case 2:
            spawnEffect(20, 0, spawnX + 0, spawnZ + 16384);
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            return;
        case 3:
            spawnEffect(20, 0, spawnX + 0, spawnZ + 16384);
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            return;
        case 4:
            spawnEffect(40, 0, spawnX + 0, spawnZ + 16384);
            activate(0, spawnX, spawnZ, 0);
            return;
        case 5:
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            return;
        case 6:
        case 7:
            spawnEffect(40, 0, spawnX + 0, spawnZ + 16384);
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            return;
        case 8:
            spawnEffect(40, 0, spawnX + 0, spawnZ + 16384);
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            return;
        case 9:
            spawnEffect(40, 0, spawnX + 0, spawnZ + 16384);
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            return;
        case 14:
            activate(2, spawnX, spawnZ, 0);
            return;
        case 38:
            spawnEffect(20, 0, spawnX + 0, spawnZ + 16384);
            activate(Integer.MIN_VALUE, spawnX, spawnZ, 0);
            break;
        // Other types are not activated.
        default:
            break;
        }
    }

    /**
     * Activates this entity: counts it as spawned, places it and sets its
     * initial state and vertical velocity.
     *
     * @param startAction  initial state (with the sign bit set for facing left)
     * @param px           spawn X position
     * @param py           spawn Y position
     * @param vy           initial vertical velocity
     */
    public void activate(int startAction, int px, int py, int vy) {
        // attackPattern is cleared, so a fresh spawn drops nothing unless loadState sets it later.
        this.attackPattern = 0;
        // spawnCount and spawned are set together; the defeat paths lower spawnCount only when
        // spawned is true, keeping the count matched.
        spawnCount++;
        this.spawned = true;

        moveTo(startAction, px, py);

        // Clearing exitArmed lets a reused entity run its defeat countdown again.
        this.exitArmed = false;
        this.velX = 0;
        this.velY = vy;
    }

    // Resets the frame, moves the entity and sets its state
    public void moveTo(int tf, int pf, int arg) {
        // Exceptions are printed and swallowed, so a failure part-way leaves the remaining fields
        // as they were while the caller carries on; activate still counts the entity.
        try {
        	resetFrame();
            this.y = pf;
            this.z = arg;
            setState(tf);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Picks a random free X position in a part of the view away from the player
    public int findSpawnX(int column, int row) {
        // The span from scrollX to scrollX + worldStartX is cut into quarters by the player's
        // position. Each quarter has three anchors at 1, 4, 7 or 10 twelfths of the span, leaving
        // out the one inside the player's quarter.
        Entity player = this.canvas.scene.player;
        if (player.y >= this.canvas.scrollX && player.y < this.canvas.scrollX + this.canvas.worldStartX / 4) {
            // A random anchor and a random slot 0 to 2 give a candidate 12 * slot + 7 pixels right
            // of the anchor, taken only if the level is free there at row, row - 16 and row - 32;
            // otherwise the method calls itself with fresh random picks until a free spot turns
            // up. Example: scrollX 0, worldStartX 245760 (240 pixels), anchor 4/12 = 80 pixels,
            // slot 1: test column 99, result 101376.
            switch (GameUtil.nextInt(3)) {
            case 0: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 1: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 2: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            default:
                break;
            }
        } else if (player.y >= this.canvas.scrollX + this.canvas.worldStartX / 4
                && player.y < this.canvas.scrollX + this.canvas.worldStartX / 2) {
            switch (GameUtil.nextInt(3)) {
            case 0: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 1: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 2: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            default:
                break;
            }
        } else if (player.y >= this.canvas.scrollX + this.canvas.worldStartX / 2
                && player.y < this.canvas.scrollX + this.canvas.worldStartX * 3 / 4) {
            switch (GameUtil.nextInt(3)) {
            case 0: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 1: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 2: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 10 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            default:
                break;
            }
        } else {
            // Player in the last quarter or outside the span altogether.
            switch (GameUtil.nextInt(3)) {
            case 0: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 1 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 1: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 4 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            case 2: {
                int slot = GameUtil.nextInt(3);
                if (!isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row - 16))
                        && !isSolidTile(this.level.getTile((this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 >> 10) + 12 * slot + 7, row - 32))) {
                    return this.canvas.scrollX + this.canvas.worldStartX * 7 / 12 + (12 * slot + 7 << 10);
                }
                return findSpawnX(column, row);
            }
            default:
                break;
            }
        }
        // Reached only if a nextInt(3) result falls outside 0 to 2; column is then used as a pixel
        // position.
        return column << 10;
    }

    public final void onLanding() {
        // Types 1, 2, 3 and 38 in knock-back (action 6), and 8 and 9 in action 7, call
        // startScroll(true, false) on landing unless scrollHorizontal is set; type 14 stops and
        // detonates.
        switch (this.type) {

        case 1:
        case 2:
        case 3:
        case 38:
            if (this.state == 6 && !this.canvas.scrollHorizontal) {
                this.canvas.startScroll(true, false);
                return;
            }
            break;

        case 8:
        case 9:
            if (this.state == 7 && !this.canvas.scrollHorizontal) {
                this.canvas.startScroll(true, false);
            }
            break;

        case 14:
            this.velX = 0;
            this.velY = 0;
            this.accelY = 0;
            setState(8);
            return;
        }
    }

    public final void onCeiling() {
        // Same rules as onLanding, applied when the entity meets a ceiling.
        switch (this.type) {

        case 1:
        case 2:
        case 3:
        case 38:
            if (this.state == 6 && !this.canvas.scrollHorizontal) {
                this.canvas.startScroll(true, false);
                return;
            }
            break;

        case 8:
        case 9:
            if (this.state == 7 && !this.canvas.scrollHorizontal) {
                this.canvas.startScroll(true, false);
            }
            break;

        case 14:
            this.velX = 0;
            this.velY = 0;
            this.accelY = 0;
            setState(8);
            return;
        }
    }

    /**
     * Checks the tiles below while moving down and snaps onto the floor.
     *
     * @return true if the entity landed on a floor tile
     */
    public final boolean moveVertically() {
        // Moving up: no floor test; the previous ground flag goes to wasOnGround and the entity
        // counts as airborne.
        if (this.stepY < 0) {
            this.wasOnGround = this.onGround;
            this.onGround = false;
            return false;
        }

        int tw = this.level.tileWidth;
        int th = this.level.tileHeight;

        // The columns to test span the box inset 6 pixels on each side at the next horizontal
        // position, snapped down to the tile grid. Example: position 100 pixels, boxLeft -8,
        // boxRight 8, tile width 16: left and right both give 96, so one column is tested.
        int left = ((this.y + this.stepX >> 10) + this.boxLeft + 6) / tw * tw;
        int right = ((this.y + this.stepX >> 10) + this.boxRight - 6) / tw * tw;

        // Feet at the current and the next position
        int feetNow = ((this.z >> 10) + this.boxBottom) / th * th;
        // feetNow and feetNext are the tile rows holding the box bottom now and after the step;
        // sweepTiles gets both rows, a step of th and out, and its hit row is read back from
        // out[0].
        int feetNext = ((this.z + this.stepY >> 10) + this.boxBottom) / th * th;

        // wasOnGround must be taken before onGround changes so that recover() can tell a fresh
        // landing.
        this.wasOnGround = this.onGround;
        int[] out = {0};

        for (int x = left; x <= right; x += tw) {
            if (sweepTiles(x, feetNow, x, feetNext, 0, th, out)) {
                this.accelY = 0;
                this.velY = 0;
                // stepY is chosen so that the box bottom ends one pixel below out[0]. Example: z
                // 80384 (78.5 pixels), boxBottom 16, out[0] 95: stepY = 98304 - 96768 = 1536, a
                // 1.5-pixel move.
                this.stepY = (out[0] + 1 << 10) - (this.z + (this.boxBottom << 10));
                this.onGround = true;
                return true;
            }
        }

        // No floor in any column: airborne.
        this.onGround = false;
        return false;
    }

    /**
     * Checks the tiles above while moving up and stops at the ceiling.
     *
     * @return true if the entity hit a ceiling tile
     */
    public final boolean moveUp() {
        // Runs only while moving up, and leaves onGround and wasOnGround untouched.
        if (this.stepY >= 0) return false;

        final int tileW = this.level.tileWidth;
        final int tileH = this.level.tileHeight;

        int left = ((this.y + this.stepX >> 10) + this.boxLeft + 6) / tileW * tileW;
        int right = ((this.y + this.stepX >> 10) + this.boxRight - 6) / tileW * tileW;

        // Top edge at the current and the next position
        int topNow = ((this.z >> 10) + this.boxTop) / tileH * tileH;
        int topNext = ((this.z + this.stepY >> 10) + this.boxTop) / tileH * tileH;

        int[] out = {1};

        for (int x = left; x <= right; x += tileW) {
            // This sweep steps by -tileH, upward from the current top row.
            if (sweepTiles(x, topNow, x, topNext, 0, -tileH, out)) {
                // At a ceiling upward speed stops and accelY 4096 starts the fall; stepY puts the
                // box top tileH + 1 pixels below out[0].
                this.velY = 0;
                this.accelY = 4096;
                this.stepY = (out[0] + tileH + 1 << 10) - (this.z + (this.boxTop << 10));
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the entity lands on a pushable entity while moving down.
     *
     * @return true if the entity landed on another entity
     */
    public final boolean isGrounded() {
        // Only falling or resting entities can land on another; candidates come from
        // world.collectEntities, which writes their count into work[0].
        if (this.stepY < 0) return false;

        int[] work = {0};
        Entity[] candidates = this.world.collectEntities(work);

        for (int i = 0; i < work[0]; i++) {
            Entity entity = candidates[i];
            Pushable surface;

            // The first active pushable entity other than this one whose canPush accepts this
            // entity becomes the support; later candidates are not checked.
            if (entity.active && entity != this && entity.isPushable()
                    && (surface = (Pushable) entity).canPush(this)) {
                pushAgainst(surface);
                return true;
            }
        }

        return false;
    }

    /**
     * Lets the given surface adjust this entity's position and motion, then
     * marks the entity as standing on the ground.
     */
    public final void pushAgainst(Pushable obj) {
        // out carries y, z, stepX, stepY, velX, velY, accelX and accelY in that order; only
        // indexes 0, 1, 2, 3 and 5 are read back, so the surface cannot change velX or either
        // acceleration.
        int[] out = {this.y, this.z, this.stepX, this.stepY, this.velX, this.velY, this.accelX, this.accelY};

        obj.applyPush(out);

        this.y     = out[0];
        this.z     = out[1];
        this.stepX = out[2];
        this.stepY = out[3];
        this.velY  = out[5];

        this.onGround = true;
    }

    // True when the other entity's feet are inside this entity's box
    public final boolean canPush(Entity other) {
        // Point test: the other entity's horizontal origin and its feet (z >> 10 plus boxBottom)
        // must lie inside this entity's box, edges included. Example: box 90 to 110 by 40 to 60
        // pixels, other at x 95 with feet at 60: accepted; feet at 61: rejected.
        int pLeft = (this.y >> 10) + this.boxLeft;
        int pRight = (this.y >> 10) + this.boxRight;
        int pTop = (this.z >> 10) + this.boxTop;
        int pBottom = (this.z >> 10) + this.boxBottom;

        int oX = other.y >> 10;
        int oY = (other.z >> 10) + other.boxBottom;

        return oX >= pLeft && oX <= pRight && oY >= pTop && oY <= pBottom;
    }

    public final void applyPush(int[] out) {
        // Example: this.z 51200 (50 pixels) and boxTop -16 give a rider z of 51200 - 16384 =
        // 34816, 34 pixels; velY in out[5] is left as given.
        out[1] = this.z + this.boxTop * 1024; // stand on this entity's top edge
        out[2] += this.velX;                  // carry along with this entity
        out[3] = 0;                           // no vertical step
    }
}
