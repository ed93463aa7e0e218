/*
 * Drives one player body each frame. update integrates fixed-point velocity, keeps the body inside
 * the scrolled view, runs the landing and ground callbacks and applies health effects. tick runs
 * runStateLogic, which moves the current state on when its animation ends, then handleKeys, which
 * maps canvas.keyCode to moves, jumps, charges and chained hits. Collisions arrive through canPass
 * and onCollide, which pick knockback, grab, heal or exit states and subtract health. The state
 * number, the shared static health and flags, and the five-slot action queue tie these together.
 * The queue survives a tick only in states 19 and 20, and a pendingState of 40 means no chained
 * hit is armed.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled mover run by an integer state machine. Positions and speeds are fixed point
 * with 10 fraction bits, so 1024 is one unit and >> 10 gives the tile-map coordinate; 25600 is 25
 * units per tick. A state value may carry Integer.MIN_VALUE as a facing bit: -2147483647 is state
 * 1 with that bit, and tryMoveLeft pairs the bit with leftward speed. health, attackDamage, the flags
 * and the action queue are static, so every instance shares them.
 */
public final class Player2 extends Mover {

    /**
     * Tile-aligned grab point in whole units, written by findLadderTile and read by grabLedge.
     * tileX is the tile's near edge when facing right and its far edge when facing left.
     */
    private int tileX;
    public static int attackDamage;
    private int tileY;
    /**
     * Tile-aligned anchor in whole units, written by findFloorTile and findWallTile when they meet
     * tile 3. States 13 and 15 place the body relative to it.
     */
    private int spawnTileX;
    private int spawnTileY;
    public static int health;
    /**
     * Horizontal speed used by the non-swimming branches of states 6 to 8. Only startDash assigns
     * it (15360, 15 units per frame), so it stays 0 until a dash has started.
     */
    private int rollSpeed;
    /**
     * Counts updates while sliding; at 6 the slide ends and recovering is set again.
     */
    private int landTimer;
    private int burnTicks;
    /**
     * Updates spent in state 0; at 100, update calls enterWait and restarts the count.
     */
    private int idleTimer;
    /**
     * Charge level grown by key 32 while in state 22. releaseKeys reads it to choose state 23 (16
     * to 31) or 24 (32 and up), and drawHud draws it. update zeroes it in any other state.
     */
    private int comboMeter;
    /**
     * State recorded by canPass when certain entity types are touched; 40 means no chained hit is
     * armed. advanceQueue can move on from 19 or 20 only while this equals the current state.
     */
    private int pendingState;
    /**
     * True while riding a pushable found by isGrounded; checkHazard does nothing then.
     */
    private boolean grabbing;
    /**
     * While true, isSolidTile leaves tile 2 out. It is forced true in states 13, 15 and 16, and
     * set by launch, startSwim and key 8 in state 30.
     */
    private boolean sliding;
    /**
     * When true, update ends any slide once the body is outside states 2, 3, 6, 7 and 8.
     */
    private boolean recovering;
    /**
     * Set by a type 17 collision with an item that is not shut. update then freezes the body and
     * enters state 39 once it is on ground at the end of a frame.
     */
    public boolean itemPending;
    /**
     * Set while charging with key 32. releaseKeys fires a charged attack only if it is still true,
     * and canPass clears it.
     */
    private boolean chargeReady;
    public static boolean hasKey;
    /**
     * True once key 16 has been handled since the last tick with no key. Later ticks holding 16
     * queue the action instead of restarting the attack.
     */
    private boolean hasHit;
    /**
     * Set by key 2048. It selects the vertical branches of states 6 to 8 and widens canAct. It is
     * cleared at the end of state 8 and in state 28.
     */
    private boolean swimming;
    /**
     * Set by key 8 outside state 30 and cleared on a tick with no key. While it is true, key 8 in
     * state 30 skips the slide and the ledge check.
     */
    private boolean attacking;
    /**
     * Set by the landing, ceiling and view-edge handling in update, and cleared only by a tick
     * whose key matches no case. While it is set, keys 1 and 2 do not move the body.
     */
    private boolean grounded;
    /**
     * While set, update takes 2 health every 36 updates. A type 26 touch that is not attacking
     * sets it, and type 23 clears it.
     */
    public static boolean burning;
    /**
     * Cleared in states 1, 31, 35 and 36. While it is set, key 4 on ground, once past the tile 3
     * and state 30 checks, only raises pauseRequested.
     */
    public static boolean paused;
    /**
     * Set by a type 18 touch and cleared by enterIdle. While it is set, key 4 cannot start a
     * grounded jump.
     */
    public static boolean stunned;
    /**
     * Set by jumpLeft and jumpRight and cleared by enterIdle. enterGuard uses it to give the air
     * attack a forward push.
     */
    private boolean knockedBack;
    public static boolean pauseRequested;
    /**
     * True while isGrounded has attached the body to a pushable. A jump then launches with
     * landingX as its horizontal speed.
     */
    private boolean attachedToMount;
    /**
     * Horizontal speed taken from the fifth slot of the array that Pushable.applyPush fills in
     * attachTo.
     */
    private int landingX;
    /**
     * Set at the end of the swimming branch of state 8. The next time state 0 runs with no
     * vertical scroll active, a vertical scroll starts and the flag is cleared.
     */
    private boolean dropThrough;
    /**
     * Five-slot queue of chained attack input. Both indices stop at 4, so once it is full each
     * further push overwrites the last slot rather than failing. popAction zeroes the slot it
     * reads, and a 0 key matches no case in handleKeys, so it acts like no key held.
     */
    private static int[] actionQueue;
    /**
     * Read index into actionQueue; popAction advances it, but never past queueTail or 4.
     */
    private static int queueHead;
    /**
     * Write index; pushAction stops advancing it at 4.
     */
    private static int queueTail;
    /**
     * Counts updates spent in state 28 or with health below zero. State 28 needs at least 10 of
     * them before it can end.
     */
    private int deadTimer;
    /**
     * Item from the latest type 17 collision. State 35 reads its destination and facing when it
     * starts the transition.
     */
    public Item targetItem;

    static {
        // The queue starts empty with both indices at 0.
        queueTail = 0;
        queueHead = 0;
        actionQueue = new int[5];
    }

    /**
     * Sets team 1 and a 2 by 16 hit box, and starts with no chain armed (pendingState 40). health
     * and attackDamage are static, so building another instance resets them for every instance.
     */
    public Player2(int id, Game g) {
        super(id, g);
        team = 1;
        super.hitWidth = 2;
        super.hitHeight = 16;
        sliding = false;
        recovering = true;
        comboMeter = 0;
        pendingState = 40;
        health = 68;
        attackDamage = 3;
    }

    /**
     * Also empties the static action queue, which would otherwise carry input across a load.
     * health and attackDamage are static and reset here too.
     */
    public final boolean loadState(byte[] data) {
        super.loadState(data);
        this.clearQueue();
        team = 1;
        super.hitWidth = 2;
        super.hitHeight = 16;
        sliding = false;
        recovering = true;
        comboMeter = 0;
        pendingState = 40;
        health = 68;
        attackDamage = 3;
        return true;
    }

    /**
     * The step applied this frame is copied from velocity before acceleration is added, so a
     * velocity change shows up in position one frame later. Order matters: the landing and edge
     * callbacks may change state before canAct picks the ground response, and the step is applied
     * only after both.
     */
    public final void update() {
        animate();

        super.stepX = velX;
        stepY = velY;

        // Each clamp acts only in the direction of acceleration. A speed beyond the cap that
        // accelX opposes is not clamped; the acceleration reduces it instead.
        velX += accelX;
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }

        // State 9 holds its height: gravity is skipped, and so is the downward clamp below.
        if (state != 9) {
            velY += accelY;
        }

        // A negative maxVelY, as set by startJumpUpWall, pins the speed here. With maxVelY -4096
        // and gravity positive, any velY above -4096 is pulled back to -4096, so the body rises 4
        // units per frame.
        if (accelY > 0 && velY > maxVelY && state != 9) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }

        if (landed()) {
            grounded = true;
            onLanding();
        }
        // Keeps the left box edge inside the view: at or past canvas.scrollX, the body is pushed
        // back in plus 1 unit. Example with boxLeft 0: scrollX 102400 and y 100352 give y 102400,
        // then 103424.
        if (y + (boxLeft << 10) <= canvas.scrollX) {
            y += canvas.scrollX - (y + (boxLeft << 10));
            y += 1024;
            grounded = true;
            onLanding();
        }
        if (hitCeiling()) {
            grounded = true;
            onCeiling();
        }
        // Mirror of the left edge, using canvas.worldStartX as the width of the span. Both edge
        // pushes also mark grounded and run onLanding.
        if (y + (boxRight << 10) >= canvas.scrollX + canvas.worldStartX) {
            y -= y + (boxRight << 10) - (canvas.scrollX + canvas.worldStartX);
            y -= 1024;
            grounded = true;
            onLanding();
        }

        // States 13, 15 and 16 always slide. Elsewhere a slide lasts at most 6 updates, or ends at
        // once when recovering is set outside states 2, 3, 6, 7 and 8.
        if (state != 13 && state != 15 && state != 16) {
            if (recovering && state != 2 && state != 3
                    && state != 6 && state != 7 && state != 8) {
                sliding = false;
            }
            if (sliding) {
                landTimer++;
                if (landTimer >= 6) {
                    sliding = false;
                    recovering = true;
                }
            } else {
                landTimer = 0;
            }
        } else {
            sliding = true;
        }

        // Picks one ground response per frame, in priority order. Standing on the map or on a
        // pushable settles the body through recover (except in state 29). A tile 5 or 6 near the
        // head grabs the ledge, a wall goes to onHitWall, and anything else goes to onFall.
        if (canAct()) {
            if (isOnGround()) {
                if (state != 29) {
                    recover();
                }
            } else if (isGrounded()) {
                if (state != 29) {
                    recover();
                }
            } else if (findLadderTile()) {
                grabLedge();
            } else if (isTouchingWall()) {
                onHitWall();
            } else {
                onFall();
            }
        }

        // y is the horizontal coordinate and z the vertical one throughout, so the horizontal step
        // goes into y.
        y += super.stepX;
        z += stepY;
        if (onGround) {
            checkHazard();
        }

        // Standing still in state 0 for 100 updates switches to state 38 through enterWait, which
        // does nothing in the air.
        if (state == 0) {
            idleTimer++;
            if (idleTimer >= 100) {
                idleTimer = 0;
                enterWait(super.facing);
            }
        } else {
            idleTimer = 0;
        }

        if (state != 22) {
            comboMeter = 0;
        }
        // An item exit waits for ground and for the current animation to end before it freezes
        // motion. State 39 then ends the level in runStateLogic.
        if (itemPending && onGround && frameDone) {
            velX = 0;
            velY = 0;
            accelY = 0;
            exitRequested = true;
            itemPending = false;
            setState(0x27 | super.facing);
        }
        // States 29 and 34 drain one health point per tick until key 16 frees the body in
        // handleKeys.
        if (state == 29 || state == 34) {
            health--;
        }
        // Dying waits for the current animation to finish, so a hit reaction plays out first.
        // State 28 then sets gameState 7 while health stays at or below zero.
        if (health <= 0 && frameDone) {
            setState(0x1c | super.facing);
        }
        // deadTimer counts in state 28 and while health is negative, and resets whenever neither
        // holds.
        if (state != 28 && health >= 0) {
            deadTimer = 0;
        } else {
            deadTimer++;
        }
        // burnTicks reaches 1 on the first burning update, so the first 2-point loss comes on the
        // 36th update and then every 36th after that.
        if (burning) {
            burnTicks++;
            if (burnTicks % 36 == 0) {
                health -= 2;
            }
        } else {
            burnTicks = 0;
        }
    }

    /**
     * State transitions run first and input second, so a state that ends this tick can already be
     * replaced by a key. The queue is emptied in every state except the chain hits 19 and 20, so
     * queued input never outlives the chain.
     */
    public final void tick() {
        runStateLogic();
        handleKeys();
        if (state != 19 && state != 20) {
            clearQueue();
        }
    }

    /**
     * Most states wait for frameDone, the end of their animation, and then move on. While they
     * run, they may hold vertical motion at zero or call strike whenever PlayerSprite.attackable
     * or Player.attackable is set.
     */
    public final void runStateLogic() {
        switch (state) {
            case 0:
                // A return to state 0 after a swimming exit starts the vertical scroll that state
                // 8 armed through dropThrough. Standing also restores the vertical speed cap and
                // the base damage.
                if (dropThrough && !canvas.scrollVertical) {
                    canvas.startScroll(false, true);
                    dropThrough = false;
                }
                maxVelY = 25600;
                attackDamage = 3;
                return;
            case 1:
                paused = false;
                return;
            case 2:
                // Jump phases follow vertical speed. State 2 lasts while rising faster than 2
                // units per frame, state 3 lasts until the rise stops, and then state 4 begins and
                // the slide ends. Example: velY -1024 is not below -2048, so state 2 becomes 3.
                if (velY < -2048) {
                    return;
                }
                setState(3 | super.facing);
                return;
            case 3:
                if (velY < 0) {
                    return;
                }
                setState(4 | super.facing);
                sliding = false;
                return;
            case 4:
                return;
            // Air attack entered through enterGuard. It strikes on each frame an attackable flag
            // is set, and returns to state 4 when done.
            case 5:
                if (frameDone) {
                    sliding = false;
                    setState(4 | super.facing);
                    return;
                }
                if (PlayerSprite.attackable || Player.attackable) {
                    strike();
                }
                return;
            // Wind-up shared by the swimming move and the dash. Vertical motion is held at zero
            // until the animation ends; then either branch sets the next movement and enters state
            // 7.
            case 6:
                if (frameDone) {
                    if (swimming) {
                        // Swimming: a solid tile 80 units above allows only an 8-unit-per-frame
                        // start; otherwise the body rises at 25 units per frame.
                        int px = super.y >> 10;
                        int py = super.z >> 10;
                        if (solidAt(px, py - 80)) {
                            velY = -8192;
                            maxVelY = 25600;
                        } else {
                            velY = -25600;
                            maxVelY = 25600;
                        }
                        // Probes 15 columns ahead at head height (40 units up), starting 13 units
                        // out. A wall at step s pulls the body back 15 - s units. Example: a wall
                        // at step 4 facing right moves y back 11 units (11264).
                        for (int step = 1; step <= 15; step++) {
                            int tile;
                            if (facingLeft) {
                                tile = level.getTile(px - step - 12, py - 40);
                            } else {
                                tile = level.getTile(px + step + 12, py - 40);
                            }
                            if (isWallTile(tile)) {
                                if (facingLeft) {
                                    y += 15 - step << 10;
                                } else {
                                    y -= 15 - step << 10;
                                }
                                break;
                            }
                        }
                        setState(7 | super.facing);
                        return;
                    }
                    // Dash: horizontal speed is rollSpeed in the facing direction, followed by the
                    // same wall probe and a 5-unit lift before state 7.
                    int px = super.y >> 10;
                    int py = super.z >> 10;
                    if (facingLeft) {
                        velX = -rollSpeed;
                    } else {
                        velX = rollSpeed;
                    }
                    for (int step = 1; step <= 15; step++) {
                        int tile;
                        if (facingLeft) {
                            tile = level.getTile(px - step - 12, py - 40);
                        } else {
                            tile = level.getTile(px + step + 12, py - 40);
                        }
                        if (isWallTile(tile)) {
                            if (facingLeft) {
                                y += 15 - step << 10;
                            } else {
                                y -= 15 - step << 10;
                            }
                            break;
                        }
                    }
                    z -= 5120;
                    setState(7 | super.facing);
                    return;
                }
                accelY = 0;
                velY = 0;
                return;
            case 7:
                if (frameDone) {
                    // Swimming waits until the rise slows to 16 units per frame or less before
                    // moving to state 8.
                    if (swimming) {
                        if (velY < -16384) {
                            return;
                        }
                        setState(8 | super.facing);
                        return;
                    }
                    if (facingLeft) {
                        velX = -rollSpeed;
                    } else {
                        velX = rollSpeed;
                    }
                    int px = super.y >> 10;
                    int py = super.z >> 10;
                    // If a solid tile sits 60 units above, or that row is at or above the top of
                    // the map, the body moves down 20 units.
                    if (solidAt(px, py - 60) || py - 60 <= 0) {
                        z += 20480;
                    }
                    setState(8 | super.facing);
                    return;
                }
                if (!swimming) {
                    accelY = 0;
                    velY = 0;
                }
                return;
            case 8:
                if (frameDone) {
                    // Swimming ends at the top of the rise: the body moves 4 units forward and 16
                    // up, the slide and swimming are cleared, and state 10 follows.
                    if (swimming) {
                        if (velY < 0) {
                            return;
                        }
                        if (facingLeft) {
                            y -= 4096;
                        } else {
                            y += 4096;
                        }
                        z -= 16384;
                        dropThrough = true;
                        setState(0xa | super.facing);
                        sliding = false;
                        swimming = false;
                        return;
                    }
                    if (facingLeft) {
                        velX = -rollSpeed;
                    } else {
                        velX = rollSpeed;
                    }
                    setState(9 | super.facing);
                    return;
                }
                if (!swimming) {
                    accelY = 0;
                    velY = 0;
                }
                return;
            // Dash attack. Gravity is off (see update), strike runs while an attackable flag is
            // set, and when the animation is done the body jumps 24 units forward, keeps 4 units
            // per frame of drift times direction, rises 10 units and enters state 10.
            case 9:
                if (frameDone) {
                    if (facingLeft) {
                        y -= 24576;
                    } else {
                        y += 24576;
                    }
                    velX = 4096 * direction;
                    z -= 10240;
                    setState(0xa | super.facing);
                    return;
                }
                if (PlayerSprite.attackable || Player.attackable) {
                    strike();
                }
                if (!swimming) {
                    accelY = 0;
                    velY = 0;
                }
                // Every animFrame, listed or not, applies the same 2048 change against the facing
                // direction. Example: from rollSpeed 15360 facing right, velX is 1024 after 7
                // frames and -1024 after 8.
                switch (animFrame) {
                    case 1:
                        if (facingLeft) {
                            velX += 2048;
                            return;
                        } else {
                            velX -= 2048;
                            return;
                        }
                    case 2:
                        if (facingLeft) {
                            velX += 2048;
                            return;
                        } else {
                            velX -= 2048;
                            return;
                        }
                    case 3:
                        if (facingLeft) {
                            velX += 2048;
                            return;
                        } else {
                            velX -= 2048;
                            return;
                        }
                    case 4:
                        if (facingLeft) {
                            velX += 2048;
                            return;
                        } else {
                            velX -= 2048;
                            return;
                        }
                }
                if (facingLeft) {
                    velX += 2048;
                    return;
                }
                velX -= 2048;
                return;
            case 10:
                maxVelY = 25600;
                return;
            // Entry through a tile 3 above the feet. When done, the state becomes 11; it is also
            // assigned directly, so the rest of this tick already sees 11.
            case 13:
                if (frameDone) {
                    setState(11);
                    state = 11;
                    return;
                }
                return;
            case 14:
                if (frameDone) {
                    maxVelY = 25600;
                    velY = 0;
                    enterIdle(super.facing);
                    return;
                }
                return;
            // Entry from above a tile 3. When done, the body is placed 8 units right of spawnTileX
            // and 49 units below spawnTileY, and enters state 11.
            case 15:
                if (frameDone) {
                    super.y = spawnTileX + 8 << 10;
                    super.z = spawnTileY + 49 << 10;
                    setState(11);
                    state = 11;
                    return;
                }
                return;
            // Rise from startJumpUp: for the first three frames gravity is off and the body rises
            // 2 units per frame.
            case 16:
                if (frameDone) {
                    maxVelY = 25600;
                    enterIdle(super.facing);
                    return;
                }
                if (animFrame < 3) {
                    velY = 0;
                    accelY = 0;
                    z -= 2048;
                }
                return;
            // After the roll from a hang, state 30 follows if a solid tile sits 42 units above;
            // otherwise state 0.
            case 18:
                if (frameDone) {
                    if (isSolidAbove()) {
                        enterFall(super.facing);
                        return;
                    } else {
                        enterIdle(super.facing);
                        return;
                    }
                }
                return;
            // First and second chain hits. When done they go idle only if no chain is armed;
            // otherwise the state is kept so handleKeys can feed the queued key to advanceQueue.
            case 19:
                if (frameDone) {
                    if (pendingState == 40) {
                        enterIdle(super.facing);
                    }
                    return;
                }
                if (PlayerSprite.attackable || Player.attackable) {
                    strike();
                }
                return;
            case 20:
                if (frameDone) {
                    if (pendingState == 40) {
                        enterIdle(super.facing);
                    }
                    return;
                }
                if (PlayerSprite.attackable || Player.attackable) {
                    strike();
                }
                return;
            // Final chain hit: the queue is emptied every frame, and when the hit is done the
            // chain is disarmed.
            case 21:
                clearQueue();
                if (frameDone) {
                    pendingState = 40;
                    enterIdle(super.facing);
                    return;
                }
                if (PlayerSprite.attackable || Player.attackable) {
                    strike();
                }
                return;
            // Charged attacks started by releaseKeys. State 23 strikes from animFrame 6 on. State
            // 24 strikes from frame 2 on and drives the body forward 20 units per frame while
            // striking. Both end in state 0 with the charge cleared.
            case 23:
                if (frameDone) {
                    enterIdle(super.facing);
                    comboMeter = 0;
                    chargeReady = false;
                    return;
                }
                if (animFrame > 5) {
                    if (PlayerSprite.attackable || Player.attackable) {
                        strike();
                    }
                }
                return;
            case 24:
                if (frameDone) {
                    enterIdle(super.facing);
                    comboMeter = 0;
                    chargeReady = false;
                    return;
                }
                if (animFrame > 1) {
                    if (PlayerSprite.attackable || Player.attackable) {
                        strike();
                        velX = 20480 * direction;
                    }
                }
                return;
            // Ground hit reaction from onCollide; it returns to state 0 when done.
            case 26:
                clearQueue();
                if (frameDone) {
                    setState(0 | super.facing);
                }
                return;
            // Knockdown. Motion is held until the animation ends, and gameState 7 is set on every
            // frame that health is at or below 0. Recovery needs both frameDone and 10 counted
            // updates.
            case 28:
                swimming = false;
                attackDamage = 3;
                if (health <= 0) {
                    GameCanvas.gameState = 7;
                }
                if (frameDone) {
                    if (deadTimer >= 10) {
                        if (isSolidAbove()) {
                            setState(0x1e | super.facing);
                        } else {
                            setState(0 | super.facing);
                        }
                    }
                    return;
                }
                accelY = 0;
                velY = 0;
                return;
            case 31:
                paused = false;
                return;
            // Attack entered from states 30 or 34 through enterHurt; it ends in state 30.
            case 32:
                if (frameDone) {
                    enterFall(super.facing);
                    return;
                }
                if (PlayerSprite.attackable || Player.attackable) {
                    strike();
                }
                return;
            // Hit reaction from state 30; it returns to 30.
            case 33:
                clearQueue();
                if (frameDone) {
                    setState(0x1e | super.facing);
                }
                return;
            // Item transition: the body is held still, and when done GameCanvas.startTransition
            // receives the item's destination and facing.
            case 35:
                if (frameDone) {
                    paused = false;
                    GameCanvas.startTransition(targetItem.destX, targetItem.destZ, targetItem.destFacing);
                    return;
                }
                velX = 0;
                velY = 0;
                return;
            // Stun from a type 18 touch: when done it unpauses and goes idle, and the state 39
            // code below then runs as well.
            case 36:
                if (frameDone) {
                    paused = false;
                    enterIdle(super.facing);
                }
                // falls through to the exit handling of state 39
            case 39:
                // Level exit: motion is held until done, then gameState 21 is set. Stage 4 instead
                // loads text entry 9 from /res/string.bin into the dialog and sets gameState 30;
                // other stages raise GameCanvas.advancePending.
                if (frameDone) {
                    exitRequested = false;
                    enterIdle(super.facing);
                    GameCanvas.gameState = 21;
                    if (Player3.stage != 4) {
                        GameCanvas.advancePending = true;
                    } else {
                        GameCanvas.dialogText = GameUtil.loadText("/res/string.bin", 9, GameCanvas.playerStats);
                        GameCanvas.gameState = 30;
                    }
                } else {
                    velX = 0;
                    velY = 0;
                    accelY = 0;
                }
                return;
            case 38:
                if (frameDone) {
                    enterIdle(super.facing);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns the key at the read index without consuming it; an empty queue gives 0.
     */
    private int peekAction() {
        return actionQueue[queueHead];
    }

    /**
     * States 0 and 1 read the live key.
     */
    private final boolean isIdleState() {
        switch (this.state) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when a chain hit (19 or 20) has finished its animation, the moment handleKeys
     * takes its key from the queue.
     */
    private final boolean isAttackActive() {
        if (!this.frameDone) {
            return false;
        }
        switch (this.state) {
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves the chain on. State 0 starts hit 19. 19 goes to 20, and 20 to 21, only when canPass
     * has armed pendingState with the current state and the animation is done; otherwise the chain
     * is disarmed. A queued key is consumed only if the state changed. Example: in 19 after
     * touching type 1, pendingState is 19, isNextAction(20) is true, and at frameDone the state
     * becomes 20 and the 16 is popped.
     */
    private void advanceQueue() {
        int oldState = this.state;
        switch (this.state) {
            case 0:
                this.setState(0x13 | this.facing);
                break;

            case 19:
                if (this.isNextAction(20)) {
                    if (this.frameDone) {
                        this.setState(0x14 | this.facing);
                    }
                } else {
                    this.pendingState = 40;
                }
                break;

            case 20:
                if (this.isNextAction(21)) {
                    if (this.frameDone) {
                        this.setState(0x15 | this.facing);
                    }
                } else {
                    this.pendingState = 40;
                }
                break;

            default:
                break;
        }
        if (oldState != this.state) {
            this.popAction();
        }
    }

    /**
     * Reads and clears the slot, then advances the head while it is behind the tail and below 4.
     * Popping an empty queue therefore returns 0 and leaves the indices alone.
     */
    private int popAction() {
        int action = actionQueue[queueHead];
        actionQueue[queueHead] = 0;
        if (queueHead < queueTail && queueHead < 4) {
            queueHead++;
        }
        return action;
    }

    /**
     * Only the steps 19 to 20 and 20 to 21 are valid, and only while pendingState equals the
     * current state.
     */
    private boolean isNextAction(int action) {
        if (this.state != this.pendingState) {
            return false;
        }
        boolean matches = false;
        switch (this.state) {
            case 19:
                matches = action == 20;
                break;

            case 20:
                matches = action == 21;
                break;

            default:
                break;
        }

        return matches;
    }

    /**
     * Resets both indices and zeroes all five slots, so peekAction sees 0 afterwards.
     */
    private void clearQueue() {
        queueTail = 0;
        queueHead = 0;
        for (int i = 0; i < 5; ++i) {
            actionQueue[i] = 0;
        }
    }

    /**
     * Only key 16 is ever stored, and only during states 19 and 20. Any other key falls to the
     * default branch with cancel false and is dropped. A full queue keeps overwriting slot 4.
     */
    public final void pushAction(int action) {
        boolean cancel = false;
        switch (action) {
            case 16:
                if (this.state != 19 && this.state != 20) {
                    return;
                }
                cancel = true;
            default:
                if (cancel) {
                    actionQueue[queueTail] = action;

                    if (queueTail < 4) {
                        ++queueTail;
                    }
                }
        }
    }

    /**
     * Reads canvas.keyCode once per tick and switches on its exact value. A code that matches none
     * of the cases, including a sum of two listed keys, takes the default branch and releases.
     * Once a chain hit has finished, the queued key replaces the live one. States 29 and 34 accept
     * only key 16.
     */
    public final void handleKeys() {
        if (!this.canControl()) {
            return;
        }
        int key = canvas.keyCode;
        if (this.state != 29 && this.state != 34) {
            if (this.isAttackActive()) {
                key = this.peekAction();
            } else if (this.isIdleState()) {
                key = canvas.keyCode;
            }

            switch (key) {
                // In states 11 and 12, keys 1 and 2 stop vertical motion. Elsewhere they act only
                // while grounded is clear, trying the state 30 form (tryClimbLeft) before the
                // state 0 walk.
                case 1:
                    if (this.state != 11 && this.state != 12) {
                        if (!grounded) {
                            this.tryClimbLeft();
                            this.tryMoveLeft();
                            return;
                        }
                        break;
                    }
                    velY = 0;
                    return;
                case 2:
                    if (this.state != 11 && this.state != 12) {
                        if (!grounded) {
                            this.tryClimbRight();
                            this.tryMoveRight();
                            return;
                        }
                        break;
                    }
                    velY = 0;
                    return;
                // In the air, key 4 acts only on a hang (state 17) or in states 11 and 12. On
                // ground it tries, in order: the tile 3 entry, leaving state 30, the pause request
                // and a jump.
                case 4:
                    if (!onGround) {
                        if (state == 17) {
                            if (frameDone) {
                                // From a hang with a solid tile ahead, the body is set 12 units
                                // back and 25 down before a straight jump; otherwise startRoll
                                // runs.
                                if (isSolidAhead()) {
                                    if (facingLeft) {
                                        y += 12288;
                                    } else {
                                        y -= 12288;
                                    }
                                    z += 25600;
                                    launch(0, -15872, 0, 25600);
                                    return;
                                }
                                startRoll();
                                return;
                            }
                        } else if (state == 11 || state == 12) {
                            if (isGapBelow()) {
                                startJumpUp();
                                return;
                            }
                            startJumpUpWall();
                        }
                        return;
                    }
                    if (this.findFloorTile() && (state == 0 && frameDone || state == 38)) {
                        this.enterClimbFinish();
                        return;
                    }
                    if (state == 30) {
                        if (isSolidAbove()) {
                            return;
                        }
                        enterIdle(super.facing);
                        return;
                    }
                    if (paused) {
                        pauseRequested = true;
                        return;
                    }
                    // A grounded jump needs no stun and one of: state 0 with its animation done,
                    // or state 37 or 38. On a pushable, the jump keeps landingX as its sideways
                    // speed.
                    if (!stunned && (state == 0 && frameDone || state == 37 || state == 38)) {
                        if (attachedToMount) {
                            launch(landingX, -15872, landingX, 25600);
                            return;
                        }
                        launch(0, -15872, 0, 25600);
                        return;
                    }
                    break;
                // From a hang, key 8 drops the body 8 units back and 40 down. In states 11 and 12
                // it leaves through state 14 at a tile 2, or descends with startDrop. On ground it
                // enters a tile 3 from above, or turns state 0 or 38 into state 30.
                case 8:
                    if (state != 30) {
                        attacking = true;
                    }
                    if (!onGround) {
                        if (state != 11 && state != 12) {
                            if (state == 17) {
                                super.y -= 8192 * direction;
                                super.z += 40960;
                                onFall();
                                return;
                            }
                            break;
                        }
                        if (isWallAhead()) {
                            setState(0xe | super.facing);
                            return;
                        }
                        startDrop();
                        return;
                    }
                    if (state != 0 && state != 38) {
                        if (state != 11 && state != 12 || !isOnGround()) {
                            // In state 30 it first tries tile 3 below. Then, unless attacking or
                            // scrolling, it starts a 6-update slide and, through checkLedgeDrop,
                            // falls at a tile 2 beside the box edge.
                            if (state == 30) {
                                if (findWallTile()) {
                                    enterLand();
                                    return;
                                }
                                if (!attacking && !canvas.scrolling) {
                                    sliding = true;
                                    recovering = false;
                                    checkLedgeDrop();
                                    return;
                                }
                            }
                            break;
                        }
                        setState(0xe | super.facing);
                        return;
                    }
                    if (findWallTile()) {
                        enterLand();
                        return;
                    }
                    if (state == 0 && frameDone || state == 38) {
                        enterFall(super.facing);
                        return;
                    }
                    break;
                // On the first press, enterGuard turns a jump (states 2 to 4) into air attack 5,
                // enterHurt turns 30 or 34 into 32, and, with no chain armed, enterStand may start
                // hit 19. Held presses queue the key instead, and an armed chain is advanced
                // either way.
                case 16:
                    if (this.state != 11 && this.state != 12) {
                        if (!this.hasHit) {
                            this.enterGuard(super.facing);
                            this.enterHurt(super.facing);
                        } else {
                            this.pushAction(16);
                        }

                        if (this.pendingState != 40) {
                            this.advanceQueue();
                        } else if (!this.hasHit) {
                            this.enterStand(super.facing);
                        }

                        this.hasHit = true;
                        return;
                    }
                    velY = 0;
                    return;
                // Charging happens only on ground, outside states 30 to 34. Each tick it enters or
                // keeps state 22 and adds 4 to comboMeter, and a meter at 46 or more is pinned to
                // 46. Example: from 0 the meter reads 44 after 11 ticks, 48 after 12 and 46 after
                // 13.
                case 32:
                    if (this.state == 11 || this.state == 12) {
                        velY = 0;
                    }
                    if (this.state != 30 && state != 32 && state != 33 && state != 34 && this.state != 31 && onGround) {
                        this.enterCrouch(super.facing);
                        this.chargeReady = true;
                        if (this.comboMeter >= 46) {
                            this.comboMeter = 46;
                            return;
                        }
                        this.comboMeter += 4;
                        return;
                    }
                    break;
                // Keys 64 and 256: in states 11 and 12 they first switch to the fall state 4 at
                // 15.5 units per frame. A jump then follows from 0, 37 or 38; from 30 or 31 with
                // nothing solid 42 units above; or from a hang facing away, after a small offset.
                case 64:
                    if (state == 11 || state == 12) {
                        velY = 15872;
                        maxVelY = 25600;
                        sliding = false;
                        setState(4 | super.facing);
                    }
                    if (state != 0 && state != 37 && state != 38) {
                        if (state != 31 && state != 30 || isSolidAbove()) {
                            if (!facingLeft && state == 17) {
                                y -= 8192;
                                z += 30720;
                                jumpLeft();
                                return;
                            }
                            break;
                        }
                        jumpLeft();
                        return;
                    }
                    jumpLeft();
                    return;
                case 256:
                    if (state == 11 || state == 12) {
                        velY = 15872;
                        maxVelY = 25600;
                        sliding = false;
                        setState(4 | super.facing);
                    }
                    if (state != 0 && state != 37 && state != 38) {
                        if (state != 31 && state != 30 || isSolidAbove()) {
                            if (facingLeft && state == 17) {
                                y += 10240;
                                z += 30720;
                                jumpRight();
                                return;
                            }
                            break;
                        }
                        jumpRight();
                        return;
                    }
                    jumpRight();
                    return;
                // Swimming can start only from states 0 and 38.
                case 2048:
                    if (this.state != 11 && this.state != 12) {
                        if (state != 0 && state != 38) {
                            break;
                        }
                        swimming = true;
                        startSwim();
                        return;
                    }
                    velY = 0;
                    return;
                // A dash can start only from state 0.
                case 8192:
                    if (this.state != 11 && this.state != 12) {
                        if (this.state == 0) {
                            startDash();
                            return;
                        }
                        break;
                    }
                    velY = 0;
                    return;
                // No handled key: the per-press flags are cleared and releaseKeys runs, which may
                // fire a charged attack.
                default:
                    grounded = false;
                    attacking = false;
                    pauseRequested = false;
                    releaseKeys();
                    break;
            }
            return;
        }
        // Only key 16 is handled here. enterStand turns 29 into hit 19, and enterHurt turns 34
        // into 32 when on ground.
        switch (key) {
            case 16: {
                if (state == 29) {
                    enterStand(super.facing);
                } else {
                    enterHurt(super.facing);
                }
                // Leaving state 29 or 34 also releases the grabber at PlayerSprite.grabberId.
                Entity target = EntityList.entities[PlayerSprite.grabberId];
                // The slot at PlayerSprite.grabberId must hold a PlayerSprite, or this cast throws
                // ClassCastException.
                PlayerSprite foe = (PlayerSprite) target;
                foe.onBump(target);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts in states 0, 1, 37 and 38. Facing left, it starts the walk (state 1 with the facing
     * bit, -2147483647 = Integer.MIN_VALUE | 1) at 8 units per frame unless already walking.
     * Facing right, it only turns to idle facing left, so the walk begins on a later tick.
     */
    private void tryMoveLeft() {
        if (isIdleAction() || state == 37 || state == 38 || state == 1) {
            if (facingLeft) {
                if (state != 1) {
                    setState(-2147483647);
                    velX = -8192;
                    return;
                }
            } else {
                enterIdle(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Mirror for the right: state 1 without the facing bit at +8 units per frame, or a turn to
     * idle facing right.
     */
    private void tryMoveRight() {
        if (isIdleAction() || state == 37 || state == 38 || state == 1) {
            if (!facingLeft) {
                if (state != 1) {
                    setState(1);
                    velX = 8192;
                    return;
                }
            } else {
                enterIdle(0);
            }
        }
    }

    /**
     * Same pattern for state 30 and its moving form 31; -2147483617 is Integer.MIN_VALUE | 31. A
     * turn goes through enterFall, so the state stays at 30.
     */
    private void tryClimbLeft() {
        if (canMoveLeft() || state == 31) {
            if (facingLeft) {
                if (state != 31) {
                    setState(-2147483617);
                    velX = -8192;
                    return;
                }
            } else {
                enterFall(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Mirror for facing right. canMoveLeft is only a test for state 30.
     */
    private void tryClimbRight() {
        if (canMoveLeft() || state == 31) {
            if (!facingLeft) {
                if (state != 31) {
                    setState(31);
                    velX = 8192;
                    return;
                }
            } else {
                enterFall(0);
            }
        }
    }

    /**
     * Sets a slow 2-unit drift forward; only a hang (state 17) becomes state 18.
     */
    private void startRoll() {
        velX = 2048 * direction;
        if (state == 17) {
            setState(0x12 | super.facing);
        }
    }

    /**
     * Lifts the body 60 units at once and enters state 16 without a facing bit.
     */
    private void startJumpUp() {
        velY = 0;
        setState(16);
        z -= 61440;
    }

    /**
     * Allowed on ground or from a hang. On ground facing right it only turns left. Otherwise it
     * jumps left at 6 units per frame and 15.5 up, and sets knockedBack so a later air attack gets
     * a push.
     */
    private void jumpLeft() {
        if (!onGround && state != 17) {
            return;
        }
        if (!facingLeft && onGround) {
            enterIdle(Integer.MIN_VALUE);
            return;
        }
        knockedBack = true;
        launch(-6144, -15872, -6144, 25600);
    }

    /**
     * Mirror of jumpLeft toward the right.
     */
    private void jumpRight() {
        if (!onGround && state != 17) {
            return;
        }
        if (facingLeft && onGround) {
            enterIdle(0);
            return;
        }
        knockedBack = true;
        launch(6144, -15872, 6144, 25600);
    }

    /**
     * Starts any jump: it sets speeds and caps, empties the queue, leaves ground and starts a
     * slide. The facing bit follows the sign of vx. Positive gives state 2, negative gives
     * -2147483646 (Integer.MIN_VALUE | 2), and zero keeps the current facing.
     */
    private void launch(int vx, int vy, int maxX, int maxY) {
        velX = vx;
        velY = vy;
        maxVelX = maxX;
        maxVelY = maxY;
        clearQueue();

        onGround = false;
        sliding = true;
        if (velX > 0) {
            setState(2);
        } else if (velX < 0) {
            setState(-2147483646);
        } else {
            setState(2 | super.facing);
        }
    }

    /**
     * In the air it returns early unless the state is 0. Otherwise it starts the state 6 wind-up
     * with vertical motion stopped.
     */
    private void startSwim() {
        if (!onGround && (state != 0 || state == 38)) {
            return;
        }
        onGround = false;
        sliding = true;
        accelY = 0;
        velY = 0;
        setState(6 | super.facing);
    }

    /**
     * Sets damage to 18 and rollSpeed to 15 units per frame before the same state 6 wind-up.
     * Unlike key 2048, it leaves swimming unchanged.
     */
    private void startDash() {
        attackDamage = 18;
        rollSpeed = 15360;
        onGround = false;
        accelY = 0;
        velY = 0;
        setState(6 | super.facing);
    }

    /**
     * Only from state 11: enters state 12 with a fixed rise of 4 units per frame (see the clamp in
     * update).
     */
    private void startJumpUpWall() {
        if (state == 11) {
            setState(0xc | super.facing);
            velY = -4096;
            maxVelY = -4096;
        }
    }

    /**
     * Only from state 11: the state stays 11 and the body descends at 8 units per frame.
     */
    private void startDrop() {
        if (state == 11) {
            setState(11);
            velY = 8192;
        }
    }

    /**
     * Only in states 2 and 3. Scans columns 2, 5, 8 and 11 units beyond the box edge on the facing
     * side, each at the box top and 8 units above, for tile 5 or 6. On a hit it stores the tile's
     * edge in tileX and its top in tileY. Example with tileWidth 16: column 37 gives tileX 32
     * facing right and 48 facing left.
     */
    private boolean findLadderTile() {
        if (state != 2 && state != 3) {
            return false;
        }
        int row = 2;
        while (row <= 11) {
            int col;

            if (facingLeft) {
                col = (y + super.stepX >> 10) + boxLeft - row;
            } else {
                col = (y + super.stepX >> 10) + super.boxRight + row;
            }

            int k = 0;
            while (true) {
                if (k < 9) {
                    int rowY = (z + super.stepX >> 10) + super.boxTop - k;
                    int tile;
                    if ((tile = level.getTile(col, rowY)) == 6
                            || tile == 5) {
                        if (facingLeft) {
                            tileX = col / level.tileWidth
                                    * level.tileWidth
                                    + level.tileWidth;
                        } else {
                            tileX = col / level.tileWidth
                                    * level.tileWidth;
                        }
                        tileY = rowY / level.tileHeight
                                * level.tileHeight;
                        return true;
                    }
                    k += 8;
                    continue;
                }
                row += 3;
                break;
            }
        }
        return false;
    }

    /**
     * On ground, checks each column across the box, 16 units above z, for tile 3, and stores that
     * tile's corner in spawnTileX and spawnTileY.
     */
    private boolean findFloorTile() {
        if (onGround) {
            for (int col = (y + super.stepX >> 10) + boxLeft; col <= (y
                    + super.stepX >> 10) + super.boxRight; col++) {
                int c2 = col;
                int row = (z + super.stepX >> 10) - 16;
                int tile;
                if ((tile = level.getTile(c2, row)) == 3) {
                    spawnTileX = c2 / level.tileWidth
                            * level.tileWidth;
                    spawnTileY = row / level.tileHeight
                            * level.tileHeight;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the single tile 42 units above the body's column with isSolidTile, so tile 2 counts
     * only while not sliding.
     */
    private boolean isSolidAbove() {
        int col = y + super.stepX >> 10;
        int row = (z + super.stepX >> 10) - 42;
        if (isSolidTile(level.getTile(col, row))) {
            return true;
        }
        return false;
    }

    /**
     * Tests the tile 2 units ahead and 6 units up.
     */
    private boolean isSolidAhead() {
        int col;
        if (facingLeft) {
            col = (y + super.stepX >> 10) - 2;
        } else {
            col = (y + super.stepX >> 10) + 2;
        }
        int row = (z + super.stepX >> 10) - 6;
        if (isSolidTile(level.getTile(col, row))) {
            return true;
        }
        return false;
    }

    /**
     * Never during a scroll. On ground, it looks 4 units left and 16 below for tile 3 and stores
     * that tile's corner.
     */
    private boolean findWallTile() {
        if (canvas.scrolling) {
            return false;
        }
        if (onGround) {
            int col = (y + super.stepX >> 10) - 4;
            int row = (z + super.stepX >> 10) + 16;
            int tile;
            if ((tile = level.getTile(col, row)) == 3) {
                spawnTileX = col / level.tileWidth * level.tileWidth;
                spawnTileY = row / level.tileHeight * level.tileHeight;
                return true;
            }
        }
        return false;
    }

    /**
     * On ground, a tile 2 beside the left box edge (2 units in when facing left, 2 out otherwise)
     * starts a fall through onFall.
     */
    private void checkLedgeDrop() {
        if (onGround) {
            int col;
            if (facingLeft) {
                col = (y + super.stepX >> 10) + boxLeft + 2;
            } else {
                col = (y + super.stepX >> 10) + boxLeft - 2;
            }
            int row = z + super.stepX >> 10;
            int tile;
            if ((tile = level.getTile(col, row)) == 2) {
                onFall();
            }
        }
    }

    /**
     * True only off ground, for a tile 2 that sits 50 units above z and 14 units in from the right
     * box edge.
     */
    private boolean isGapBelow() {
        if (!onGround) {
            int col = (y + super.stepX >> 10) + super.boxRight - 14;
            int row = (z + super.stepX >> 10) - 50;
            int tile;
            if ((tile = level.getTile(col, row)) == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only off ground, for a tile 2 at the right box edge at the height of z.
     */
    private boolean isWallAhead() {
        if (!onGround) {
            int col = (y + super.stepX >> 10) + super.boxRight;
            int row = z + super.stepX >> 10;
            int tile;
            if ((tile = level.getTile(col, row)) == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a tick with no handled key. Walking states stop, and states 11 and 12 freeze once
     * the frame is done. A charge held on ground fires by meter level: under 16 nothing, 16 to 31
     * state 23 at damage 6, and 32 or more state 24 at damage 9, but enterActionState acts only
     * from 22. Example: 5 charge ticks give 20, so state 23.
     */
    private void releaseKeys() {
        if (state == 1) {
            enterIdle(super.facing);
        } else if (state == 31) {
            enterFall(super.facing);
        } else if (state != 12 && state != 11) {
            if (chargeReady && onGround && state != 30 && state != 32) {
                if (comboMeter < 16 && state != 19) {
                    enterIdle(super.facing);
                } else if (comboMeter >= 16 && comboMeter < 32
                        && state != 19) {
                    attackDamage = 6;
                    enterActionState(23, super.facing);
                } else if (comboMeter >= 32 && state != 19) {
                    attackDamage = 9;
                    enterActionState(24, super.facing);
                }
            }
        } else {
            if (frameDone) {
                stopAll();
            }
            velY = 0;
        }
        // A finished frame disarms the chain; the per-press flags and the meter reset every time.
        if (frameDone) {
            pendingState = 40;
        }
        hasHit = false;
        chargeReady = false;
        comboMeter = 0;
    }

    /**
     * Stops horizontal motion and clears stunned and knockedBack; facingBit is 0 or
     * Integer.MIN_VALUE.
     */
    private void enterIdle(int facingBit) {
        velX = 0;
        stunned = false;
        knockedBack = false;
        setState(0 | facingBit);
    }

    /**
     * Does nothing to the state in the air.
     */
    private void enterWait(int facingBit) {
        velX = 0;
        if (onGround) {
            setState(0x26 | facingBit);
        }
    }

    /**
     * Always enters state 30 with horizontal motion stopped.
     */
    private void enterFall(int facingBit) {
        velX = 0;
        setState(0x1e | facingBit);
    }

    /**
     * Starts chain hit 19 from 0, 38 or 29, or from 21 when pendingState is also 21.
     */
    private void enterStand(int facingBit) {
        velX = 0;
        if (state == 0 || state == 38
                || state == 21 && state == pendingState || state == 29) {
            setState(0x13 | facingBit);
        }
    }

    /**
     * Only state 22 can become a charged attack, so a release after leaving the crouch changes no
     * state here.
     */
    private void enterActionState(int action, int facingBit) {
        if (action == 23) {
            velX = 0;
        } else if (action == 24) {
            velX = 0;
        }
        if (state == 22) {
            setState(action | facingBit);
        }
    }

    /**
     * Does nothing while already in 22, so velX is zeroed only on entry.
     */
    private void enterCrouch(int facingBit) {
        if (state == 22) {
            return;
        }
        velX = 0;
        setState(0x16 | facingBit);
    }

    /**
     * After a side jump (knockedBack), velX and maxVelX become 6144 times direction. Any of states
     * 2 to 4 becomes air attack 5.
     */
    private void enterGuard(int facingBit) {
        if (knockedBack) {
            velX = 6144 * direction;
            maxVelX = 6144 * direction;
        }
        if (state == 2 || state == 3 || state == 4) {
            setState(5 | facingBit);
        }
    }

    /**
     * Acts only on ground, and changes state only from 30 or 34.
     */
    private void enterHurt(int facingBit) {
        if (!onGround) {
            return;
        }
        velX = 0;
        if (state == 30 || state == 34) {
            setState(0x20 | facingBit);
        }
    }

    /**
     * Zeroes every motion term, including this frame's step, so nothing moves until something sets
     * a speed again, and holds state 11.
     */
    private void stopAll() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        super.stepX = 0;
        stepY = 0;
        setState(11);
    }

    private boolean isIdleAction() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    private boolean canMoveLeft() {
        if (state == 30) {
            return true;
        }
        return false;
    }

    /**
     * Input is ignored in states 23, 24, 27, 36 and 39; every other state accepts it.
     */
    private boolean canControl() {
        boolean result = false;

        if (state == 23 || state == 24
                || state == 39 || state == 27 || state == 36) {
            result = true;
        }

        if (!result) {
            return true;
        }

        return false;
    }

    /**
     * Only while rising: it stops all motion, enters the hang state 17 and aligns the body with
     * the tile found by findLadderTile, one unit below that tile's top row.
     */
    public final void grabLedge() {
        if (velY < 0) {
            velX = 0;
            velY = 0;
            accelX = 0;
            accelY = 0;
            super.stepX = 0;
            stepY = 0;
            setState(0x11 | super.facing);
            if (facingLeft) {
                y = tileX << 10;
            } else {
                y = tileX << 10;
            }
            z = tileY + 1 << 10;
        }
    }

    /**
     * Clears motion and both caps, so gravity cannot move the body, leaves ground, and places the
     * body 8 units right and 1 below the tile 3 corner for state 13.
     */
    public final void enterClimbFinish() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        maxVelX = 0;
        maxVelY = 0;
        super.stepX = 0;
        stepY = 0;
        setState(0xd | super.facing);
        onGround = false;
        y = spawnTileX + 8 << 10;
        z = spawnTileY + 1 << 10;
    }

    /**
     * Starts state 15; the body is moved only when that animation ends.
     */
    public final void enterLand() {
        setState(0xf | super.facing);
        onGround = false;
    }

    /**
     * A grounded body in 31 to 34 settles back to 30. States 0, 30, 24 and 27 are kept, and every
     * other state goes idle. A body in 27 then starts a horizontal scroll unless one is running.
     */
    public final void onLanding() {
        if (onGround) {
            if (state != 31 && state != 34
                    && state != 33 && state != 32) {
                if (state != 0 && state != 31
                        && state != 30 && state != 24
                        && state != 27) {
                    enterIdle(super.facing);
                }
            } else {
                enterFall(super.facing);
            }
        }
        if (state == 27 && !canvas.scrollHorizontal) {
            canvas.startScroll(true, false);
        }
    }

    /**
     * Same as onLanding, except that state 30 is not kept and goes idle.
     */
    public final void onCeiling() {
        if (onGround) {
            if (state != 31 && state != 34
                    && state != 33 && state != 32) {
                if (state != 0 && state != 24
                        && state != 27) {
                    enterIdle(super.facing);
                }
            } else {
                enterFall(super.facing);
            }
        }
        if (state == 27 && !canvas.scrollHorizontal) {
            canvas.startScroll(true, false);
        }
    }

    /**
     * On the first grounded frame (wasOnGround false), 30 and 31 settle in 30, and states 6 to 9
     * only lose horizontal speed. State 27 becomes knockdown 28 and starts a vertical scroll, and
     * other states choose 30 or 0 by the headroom test. When already grounded, only the falling
     * state 4 settles.
     */
    public final void recover() {
        if (!super.wasOnGround) {
            if (state == 31 || state == 30) {
                enterFall(super.facing);
            } else {
                if (state == 6 || state == 9
                        || state == 7
                        || state == 8) {
                    velX = 0;
                } else {
                    if (state != 27) {
                        if (isSolidAbove()) {
                            enterFall(super.facing);
                        } else {
                            enterIdle(super.facing);
                        }
                        return;
                    }
                    velX = 0;
                    velY = 0;
                    setState(0x1c | super.facing);
                    if (!canvas.scrollVertical) {
                        canvas.startScroll(false, true);
                    }
                }
            }
        } else if (state == 4) {
            if (isSolidAbove()) {
                enterFall(super.facing);
            } else {
                enterIdle(super.facing);
            }
        }
    }

    /**
     * Walking, standing, 30 and 38 start the fall state 4; 31 also drops 8 units, and a hang lets
     * go. Other states keep their own motion.
     */
    public final void onFall() {
        if (state == 1 || state == 0 || state == 30
                || state == 38) {
            velX = 0;
            setState(4 | super.facing);
        } else if (state == 31) {
            velX = 0;
            super.z += 8192;
            sliding = false;
            setState(4 | super.facing);
        } else if (state == 17) {
            velX = 0;
            sliding = false;
            setState(4 | super.facing);
        }
    }

    /**
     * A wall during state 2 moves it to 3 once the frame ends; during state 3 the rise is cut and
     * state 4 begins. In 11 or 12 all motion stops.
     */
    public final void onHitWall() {
        if (state != 11 && state != 12) {
            if (state == 2 || state == 3) {
                if (state == 2) {
                    if (frameDone) {
                        setState(3 | super.facing);
                    }
                } else {
                    velY = 0;
                    setState(4 | super.facing);
                }
            }
        } else {
            stopAll();
        }
    }

    /**
     * The health bar is 68 pixels wide, matching the health cap, and its three-row fill is health
     * pixels wide. The charge meter is three bands starting at 34, 50 and 66, filled to
     * comboMeter, comboMeter - 16 and comboMeter - 32. MIDP fillRect draws nothing for a width of
     * zero or less, so each band shows only past its threshold, as does the health fill once
     * health drops to 0 or below.
     */
    public final void drawHud(Graphics graphics, Entity pl) {
        EntityList.frameSprites.drawFrame(graphics, 1, 2, 0);
        graphics.setColor(13056);
        graphics.fillRect(32, 6, 68, 1);
        graphics.setColor(13056);
        graphics.fillRect(32, 7, 68, 4);
        graphics.setColor(13056);
        graphics.fillRect(32, 11, 68, 1);
        graphics.setColor(16777215);
        graphics.fillRect(32, 6, health, 1);
        graphics.setColor(16775680);
        graphics.fillRect(32, 7, health, 4);
        graphics.setColor(9012737);
        graphics.fillRect(32, 11, health, 1);
        graphics.setColor(31231);
        graphics.fillRect(34, 19, comboMeter, 1);
        graphics.setColor(49407);
        graphics.fillRect(50, 19, comboMeter - 16, 1);
        graphics.setColor(65488);
        graphics.fillRect(66, 19, comboMeter - 32, 1);
        graphics.setColor(0);
        graphics.fillRect(49, 19, 1, 1);
        graphics.setColor(0);
        graphics.fillRect(65, 19, 1, 1);
        EntityList.frameSprites.drawFrame(graphics, 5, 5, 16);
        EntityList.frameSprites.drawFrame(graphics, 98, 8, 14);
        EntityList.frameSprites.drawFrame(graphics, 32, 8, 32768 + 14);
        EntityList.frameSprites.drawFrame(graphics, 105, 7, 15);
        // Six score digits, each drawn as frame 3 + digit. Example: score 4205 gives 0, 0, 4, 2,
        // 0, 5.
        int d1 = Entity.score / 100000;
        EntityList.frameSprites.drawFrame(graphics, 110, 9, 3 + d1);
        int d2 = (Entity.score - (d1 * 100000)) / 10000;
        EntityList.frameSprites.drawFrame(graphics, 117, 9, 3 + d2);
        int d3 = (Entity.score - (d1 * 100000) - (d2 * 10000)) / 1000;
        EntityList.frameSprites.drawFrame(graphics, 124, 9, 3 + d3);
        int d4 = (Entity.score - (d1 * 100000) - (d2 * 10000) - (d3 * 1000)) / 100;
        EntityList.frameSprites.drawFrame(graphics, 131, 9, 3 + d4);
        int d5 = (Entity.score - (d1 * 100000) - (d2 * 10000) - (d3 * 1000) - (d4 * 100)) / 10;
        EntityList.frameSprites.drawFrame(graphics, 138, 9, 3 + d5);
        int d6 = (Entity.score - (d1 * 100000) - (d2 * 10000) - (d3 * 1000) - (d4 * 100) - (d5 * 10)) / 1;
        EntityList.frameSprites.drawFrame(graphics, 145, 9, 3 + d6);
        // Frame 2 is drawn one pixel lower on one tick in five.
        if (GameMIDlet.ticks % 5 == 1) {
            EntityList.frameSprites.drawFrame(graphics, 5, 302 + GameMIDlet.ticks % 5, 2);
        } else {
            EntityList.frameSprites.drawFrame(graphics, 5, 302, 2);
        }
    }

    /**
     * Pass-through to the Mover tile lookups.
     */
    public final int getTile(int index) {
        return super.getTile(index);
    }

    public final int getTileAt(int index) {
        return super.getTileAt(index);
    }

    /**
     * Tiles 1, 2, 4, 5, 6 and 10 block, except that tile 2 is ignored while sliding.
     */
    public final boolean isSolidTile(int tile) {
        if (!sliding) {
            if (tile == 1 || tile == 6 || tile == 2
                    || tile == 4 || tile == 10
                    || tile == 5) {
                return true;
            }
        } else if (tile == 1 || tile == 6 || tile == 4
                || tile == 10 || tile == 5) {
            return true;
        }

        return false;
    }

    /**
     * Same set as isSolidTile while sliding, but independent of the sliding flag.
     */
    public final boolean isWallTile(int tile) {
        if (tile == 1 || tile == 6 || tile == 4
                || tile == 10 || tile == 5) {
            return true;
        }
        return false;
    }

    /**
     * A hang counts as standing.
     */
    public final boolean isOnGround() {
        if (state == 17) {
            return true;
        }

        boolean result;
        result = super.isOnGround();
        return result;
    }

    /**
     * Does nothing while riding. In state 0 past animFrame 1, a tile 0 found 8 units below the
     * body, at its column or 4 units to its left, switches to state 37.
     */
    public final void checkHazard() {
        if (grabbing) {
            return;
        }
        if (state == 0 && animFrame > 1) {
            int leftCount = 0;
            int midCount = 0;
            int belowCount = 0;
            int left = (y + super.stepX >> 10) - 4;
            int mid = y + super.stepX >> 10;
            int below = (z + super.stepX >> 10) + 8;
            int tileLeft = level.getTile(left, below);
            int tileMid = level.getTile(mid, below);
            if ((tileLeft == 0 || tileMid == 0)
                    && (state == 0 || state == 38)) {
                setState(0x25 | super.facing);
            }
        }
    }

    /**
     * Scripted states (6, 13 and 15 to 18) skip the ground handling in update; without swimming,
     * so do states 7 to 9.
     */
    public final boolean canAct() {
        if (swimming) {
            if (state != 17 && state != 18
                    && state != 6 && state != 13
                    && state != 15 && state != 16) {
                return true;
            }
        } else if (state != 17 && state != 18
                && state != 6 && state != 13
                && state != 15 && state != 16
                && state != 7 && state != 8
                && state != 9) {
            return true;
        }
        return false;
    }

    /**
     * Never blocks movement. For types 1 to 3, 6 to 9, 26, 38 and 100, it arms the chain with the
     * current state (or disarms it in state 21) and cancels any charge.
     */
    public final boolean canPass(Entity entity) {
        switch (entity.type) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 26:
            case 38:
            case 100:
                if (state == 21) {
                    pendingState = 40;
                } else {
                    pendingState = state;
                }
                chargeReady = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Returns false, with no effect, when the boxes do not overlap and for types with no case.
     * Most hostile types share one reaction: a sound if enabled, and, with health left and not
     * already in 27, the body is lifted 8 units if grounded, thrown at 10 units per frame against
     * its facing, and put in state 27 before damage is applied.
     */
    public final boolean onCollide(Entity entity) {
        if (!overlaps(entity)) {
            return false;
        }
        switch (entity.type) {
            // Type 1 separates ground from air. On ground there is no lift: state 0 becomes 26 and
            // 30 becomes 33. In the air the usual throw applies.
            case 1:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (onGround && health > 0) {
                    velX = 0;
                    if (state == 0) {
                        setState(0x1a | super.facing);
                        spawnEffect(11, 0, y, z - 43008);
                    }
                    if (state == 30) {
                        setState(0x21 | super.facing);
                    }
                    applyItemDamage(entity);
                }
                if (!onGround && health > 0) {
                    if (health > 0
                            && state != 27) {
                        if (facingLeft) {
                            velX = 10240;
                        } else {
                            velX = -10240;
                        }
                        maxVelY = 25600;
                        setState(0x1b | super.facing);
                        spawnEffect(11, 1, y, z - 20480);
                        applyItemDamage(entity);
                    }
                }
                return true;
            case 3:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    onGround = false;
                    maxVelY = 25600;
                    setState(0x1b | super.facing);
                    spawnEffect(11, 1, y, z - 51200);
                    applyItemDamage(entity);
                }
                return true;
            // Grab: motion stops. In states 30, 31, 32 and 34 the body enters 34; otherwise it
            // enters 29 with the facing bit flipped (facing left gives no bit). update drains
            // health in both states.
            case 4:
                if (health > 0) {
                    velX = 0;
                    velY = 0;
                    if (state != 30 && state != 31 && state != 32 && state != 34) {
                        if (facingLeft) {
                            setState(29);
                        } else {
                            setState(-2147483619);
                        }
                    } else {
                        setState(0x22 | super.facing);
                    }
                }
                return true;
            case 8:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    onGround = false;
                    maxVelY = 25600;
                    setState(0x1b | super.facing);
                    spawnEffect(11, 1, y, z - 51200);
                    applyItemDamage(entity);
                }
                return true;
            // Type 10 throws the body, but applyItemDamage takes no health for it.
            case 10:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    maxVelY = 25600;
                    onGround = false;
                    setState(0x1b | super.facing);
                    applyItemDamage(entity);
                }
                return true;
            case 12:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    onGround = false;
                    maxVelY = 25600;
                    setState(0x1b | super.facing);
                    spawnEffect(11, 1, y, z - 43008);
                    applyItemDamage(entity);
                }
                return true;
            case 13:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    onGround = false;
                    maxVelY = 25600;
                    setState(0x1b | super.facing);
                    spawnEffect(11, 1, y, z - 20480);
                    applyItemDamage(entity);
                }
                return true;
            case 14:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    maxVelY = 25600;
                    onGround = false;
                    setState(0x1b | super.facing);
                    applyItemDamage(entity);
                }
                return true;
            case 17:
                // Item kinds 0 and 2 freeze the body in state 35, which changes level when its
                // animation ends. Other kinds, unless shut (state 1 or 3), set itemPending for the
                // exit handled in update.
                targetItem = (Item) entity;
                if (targetItem.kind != 0 && targetItem.kind != 2) {
                    if (targetItem.state != 1 && targetItem.state != 3) {
                        itemPending = true;
                    }
                } else {
                    velX = 0;
                    velY = 0;
                    setState(35);
                }
                return true;
            // A stun happens only on ground.
            case 18:
                if (onGround) {
                    stunned = true;
                    setState(36);
                }
                return true;
            case 19:
                hasKey = true;
                return true;
            case 21:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    onGround = false;
                    maxVelY = 25600;
                    setState(0x1b | super.facing);
                    spawnEffect(11, 1, y, z - 20480);
                    applyItemDamage(entity);
                }
                return true;
            // Healing: a match on 22 adds 68 and anything else adds 34, both capped at 68.
            // Example: health 50 + 34 = 84 becomes 68.
            case 22: {
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(2, 1);
                }
                Item item = (Item) entity;
                if (item.matches(22)) {
                    health += 68;
                    if (health >= 68) {
                        health = 68;
                    }
                } else {
                    health += 34;
                    if (health >= 68) {
                        health = 68;
                    }
                }
                spawnEffect(11, 2, y, z - 28672);
                return true;
            }
            case 23:
                burning = false;
                return true;
            // An attacking type 26 throws the body; one that is not attacking sets it burning and
            // attaches effect 31.
            case 26:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (entity.isAttacking()) {
                    if (health > 0 && state != 27) {
                        if (onGround) {
                            z -= 8192;
                        }
                        if (facingLeft) {
                            velX = 10240;
                        } else {
                            velX = -10240;
                        }
                        maxVelY = 25600;
                        onGround = false;
                        setState(0x1b | super.facing);
                        applyItemDamage(entity);
                    }
                } else {
                    burning = true;
                    attachEffect(31, 0, y, z - 56320);
                }
                return true;
            // During a Player3 cutscene, the touch ends the cutscene, clears effects and spawns
            // effect 24 instead of hurting.
            case 37:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (Player3.inCutscene) {
                    Player3.inCutscene = false;
                    clearEffects();
                    spawnEffect(24, 0 | super.facing, y, z);
                } else if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    maxVelY = 25600;
                    onGround = false;
                    setState(0x1b | super.facing);
                    spawnEffect(11, 1, y, z - 20480);
                    applyItemDamage(entity);
                }
                return true;
            case 39:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }
                if (health > 0 && state != 27) {
                    if (onGround) {
                        z -= 8192;
                    }
                    if (facingLeft) {
                        velX = 10240;
                    } else {
                        velX = -10240;
                    }
                    onGround = false;
                    maxVelY = 25600;
                    setState(0x1b | super.facing);
                    spawnEffect(11, 1, y, z - 20480);
                    applyItemDamage(entity);
                }
                return true;
            // Type 100 throws the body when it is attacking and otherwise reacts like type 1;
            // damage applies in both cases.
            case 100:
                if (GameCanvas.soundEnabled) {
                    GameUtil.playSound(1, 1);
                }

                if (health > 0
                        && state != 27) {

                    if (entity.isAttacking()) {
                        if (onGround) {
                            z -= 8192;
                        }
                        if (facingLeft) {
                            velX = 10240;
                        } else {
                            velX = -10240;
                        }
                        maxVelY = 25600;
                        onGround = false;
                        setState(0x1b | super.facing);
                    } else {
                        if (onGround && health > 0) {
                            velX = 0;
                            if (state == 0) {
                                setState(0x1a | super.facing);
                                spawnEffect(11, 0, y, z - 43008);
                            }
                            if (state == 30) {
                                setState(0x21 | super.facing);
                            }
                        }
                        if (!onGround && health > 0) {
                            if (health > 0
                                    && state != 27) {
                                if (facingLeft) {
                                    velX = 10240;
                                } else {
                                    velX = -10240;
                                }
                                maxVelY = 25600;
                                onGround = false;
                                setState(0x1b | super.facing);
                                spawnEffect(11, 1, y, z - 20480);
                            }
                        }
                    }
                    applyItemDamage(entity);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * States whose contact counts as an attack: dash 9, final chain hit 21, and the charged hits
     * 23 and 24.
     */
    public final boolean isAttacking() {
        switch (state) {
            case 9:
            case 21:
            case 23:
            case 24:
                return true;
            default:
                return false;
        }
    }

    /**
     * With PlayerSprite.contactDamage 4, types 1, 3, 13, 14, 21, 37 and 39 lose 4. Types 8 and 9
     * lose 6 (4 * 3 / 2). Type 12 always loses 10, and 26 and 100 lose 8. Other types lose
     * nothing. health may go below zero; update turns that into state 28 once the frame ends.
     */
    private void applyItemDamage(Entity entity) {
        switch (entity.type) {
            case 1:
            case 3:
            case 13:
            case 14:
            case 21:
            case 37:
            case 39:
                health -= PlayerSprite.contactDamage;
                return;
            case 8:
            case 9:
                health -= PlayerSprite.contactDamage * 3 / 2;
                return;
            case 12:
                health -= 10;
                return;
            case 26:
            case 100:
                health -= PlayerSprite.contactDamage * 2;
                return;
            default:
        }
    }

    public final int getState() {
        return state;
    }

    /**
     * Places the body at whole-unit coordinates plus 10 units right and 20 down, and picks state
     * 30 or 0 by the headroom test. A facingFlag of 1 faces left. It then resets the level, the
     * camera and the world. Example: tx 100 gives y 112640, which is 110 units.
     */
    public final void spawnAt(int tx, int ty, int facingFlag) {
        velX = 0;
        velY = 0;
        y = tx << 10;
        z = ty << 10;
        y += 10240;
        z += 20480;
        if (isSolidAbove()) {
            setState(0x1e | (facingFlag == 1 ? Integer.MIN_VALUE : 0));
        } else {
            setState(0 | (facingFlag == 1 ? Integer.MIN_VALUE : 0));
        }
        level.reset();
        canvas.snapCameraToPlayer();
        world.reset();
    }

    /**
     * Same as spawnAt, except that vertical speed is kept.
     */
    public final void respawnAt(int tx, int ty, int facingFlag) {
        velX = 0;
        y = tx << 10;
        z = ty << 10;
        y += 10240;
        z += 20480;
        if (isSolidAbove()) {
            setState(0x1e | (facingFlag == 1 ? Integer.MIN_VALUE : 0));
        } else {
            setState(0 | (facingFlag == 1 ? Integer.MIN_VALUE : 0));
        }
        level.reset();
        canvas.snapCameraToPlayer();
        world.reset();
    }

    /**
     * Never true while moving up. It takes the first active pushable other than this one whose
     * canPush accepts the body; bounds[0] receives the number of valid entries. If none is found,
     * the riding flags are cleared.
     */
    public final boolean isGrounded() {
        if (stepY < 0) {
            return false;
        }

        int[] bounds = {0};
        Entity[] entities = world.collectEntities(bounds);

        for (int i = 0; i < bounds[0]; ++i) {
            Entity entity;
            Pushable pushable;
            if ((entity = entities[i]).active
                    && entity != this && entity.isPushable()
                    && (pushable = (Pushable) entity).canPush(this)) {
                attachTo(pushable);
                attachedToMount = true;
                grabbing = true;
                return true;
            }
        }

        attachedToMount = false;
        grabbing = false;
        return false;
    }

    /**
     * Packs position, step, speed and acceleration for applyPush, then copies back position, step
     * and vertical speed. The returned horizontal speed goes to landingX instead of velX, and the
     * acceleration slots are ignored.
     */
    public final void attachTo(Pushable p) {
        int[] data = {y, z, super.stepX, stepY, velX, velY, accelX, accelY};
        p.applyPush(data);
        y = data[0];
        z = data[1];
        super.stepX = data[2];
        stepY = data[3];
        landingX = data[4];
        velY = data[5];
        onGround = true;
    }

    /**
     * Side contact with a box given in units relative to entity. It is skipped when the entity's z
     * lies more than two thirds of |top| units below this z. Otherwise the body is moved to the
     * side it came from, just outside the box, and horizontal motion stops. Example: top -30 gives
     * a range of 20.
     */
    public final void snapToPlatform(Entity entity, int left, int top, int right, int bottom) {
        int range = top * 2 / 3;
        if (range < 0) {
            range = -range;
        }
        if ((entity.z - z >> 10) > range) {
            return;
        }

        int leftEdge = entity.y + (left << 10);
        int rightEdge = entity.y + (right << 10);

        // A body left of the entity's origin ends one unit left of the left edge, measured from
        // boxRight; otherwise it ends one unit right of the right edge, measured from boxLeft.
        if (y < entity.y) {
            y = leftEdge - (super.boxRight + 1 << 10);
        } else {
            y = rightEdge - (boxLeft - 1 << 10);
        }
        super.stepX = 0;
        velX = 0;
    }
}
