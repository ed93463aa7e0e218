/*
 * Drives a boss entity each frame. tick first runs handleAction, which moves the current attack
 * state on when its animation ends, and then chooseMove, which picks walking, turning, jumps and
 * attacks from the boss's position relative to world.player. update repeats Mover's physics and
 * adds the landing of state 11, the frame counters and the stage 1 and 2 dialogue trigger. Hits
 * from entity type 0 arrive in onCollide, which lowers the static health, sends the boss to state
 * 9 or 11, or pops clones. The locked flag and the counters are the state these steps share, and
 * drawHud shows health as a bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shared statics (health, stage, gotKey, the clone slots, clonesOut) are reset only where this class
 * writes them. A second instance would therefore share them.
 */
public final class Player3 extends Mover {
	/**
	 * Consecutive updates spent in state 12 or with health below 0; standing up from state 12
	 * waits for 10.
	 */
	private int idleFrames;
	/**
	 * Consecutive updates in state 0; an attack needs at least 3.
	 */
	private int groundFrames;

	/**
	 * Counts up to 10 in update; state 9 resets it to 0, and chooseMove enters state 1 only once
	 * it is back at 10.
	 */
	private int jumpCooldown;
	/**
	 * While true, chooseMove does nothing. Cleared in state 0 and when state 8 finishes.
	 */
	private boolean locked;
	/**
	 * An attack is picked once and kept until its chain ends in launch or state 8.
	 */
	private boolean jumpChosen;
	/**
	 * State entered for the chosen attack, and the largest horizontal gap at which it starts.
	 */
	private int attackMove;
	private int jumpThreshold;

	/**
	 * Makes tile 2 non-solid for 6 updates so the boss can drop through it.
	 */
	private boolean knockedBack;
	private int knockbackFrames;

	/**
	 * Clone spawn y values, written by placePlatforms.
	 */
	private int platformX1;
	private int platformX2;
	private int platformX3;

	/**
	 * Shared by all instances; each hit lowers it by Player2.attackDamage with no floor.
	 */
	public static int health;
	public static int stage;
	/**
	 * Set while state 7 lays its effect row, cleared on return to state 0.
	 */
	public static boolean inCutscene;
	/**
	 * While set, onCollide ignores every hit; it expires after 20 updates.
	 */
	public boolean hurt;
	private int hurtFrames;

	/**
	 * Ensures the stage 4 item hand-over happens once.
	 */
	public static boolean gotKey;
	/**
	 * Slots in EntityList of this boss's clones; 0 when empty.
	 */
	public static int cloneLeft;
	public static int cloneMid;
	public static int cloneRight;
	/**
	 * Set when state 8 summons clones; pickJumpType then excludes the summon, and state 5 clears
	 * it.
	 */
	public static boolean clonesOut;

	public Player3(int type, Game bank) {
		super(type, bank);

		// 108 gives a full 36-pixel bar in drawHud (108 / 3).
		health = 108;
		jumpCooldown = 10;
		frameCounter = 0;
	}

	/**
	 * Re-applies the constructor defaults after the base load, so health, cooldown and
	 * frameCounter do not come from the bytes; it reports true whatever the base load returned.
	 */
	public final boolean loadState(byte[] bytes) {
		super.loadState(bytes);

		health = 108;
		jumpCooldown = 10;
		frameCounter = 0;

		return true;
	}

	public final void update() {
		animate();

		stepX = velX;
		stepY = velY;

		velX += accelX;
		if (accelX > 0 && velX > maxVelX)
			velX = maxVelX;
		if (accelX < 0 && velX < -maxVelX)
			velX = -maxVelX;

		velY += accelY;
		if (accelY > 0 && velY > maxVelY)
			velY = maxVelY;
		if (accelY < 0 && velY < -maxVelY)
			velY = -maxVelY;

		if (landed())
			onLanding();

		if (hitCeiling())
			onCeiling();

		// Touching ground in state 11 stops horizontal motion, enters state 12 and starts a
		// vertical scroll unless one is running; onLanding and onCeiling start the horizontal one.
		if (isOnGround()) {
			if (state == 11) {
				velX = 0;
				setState(0xC | facing);

				if (canvas.scrollVertical == false)
					canvas.startScroll(false, true);
			} else {
				recover();
			}
		} else if (isGrounded()) {
			if (state == 11) {
				velX = 0;
				z -= 1024 << 3;

				setState(0xC | facing);
			} else {
				recover();
			}
		} else if (isTouchingWall()) {
			onHitWall();
		} else {
			onFall();
		}

		// knockbackFrames reaches 6 on the sixth update, then the flag drops and tile 2 is solid
		// again.
		if (knockedBack) {
			if (++knockbackFrames >= 6) {
				knockedBack = false;
			}
		} else {
			knockbackFrames = 0;
		}

		// Counts while down, or while health is already negative.
		if (state == 12 || health < 0) {
			++idleFrames;
		} else {
			idleFrames = 0;
		}

		// Refills by one per update, so after state 9 resets it walking waits 10 frames.
		if (jumpCooldown < 10) {
			jumpCooldown += 1;
		}

		if (state == 0) {
			++groundFrames;
		} else {
			groundFrames = 0;
		}

		// hurt lasts 20 updates, so the boss cannot be hit right after standing up from state 12.
		if (hurt) {
			if (++hurtFrames >= 20) {
				hurt = false;
			}
		} else {
			hurtFrames = 0;
		}

		if (stage == 2) {
			if (y > canvas.scrollX && y < canvas.scrollX + canvas.worldStartX) {
				if (Math.abs(z - world.player.z) < (10 << 10)) {
					GameCanvas.gameState = 20;
				}

				GameCanvas.dialogueIndex = 0;
				GameCanvas.dialogueList = GameUtil.loadDialogue(GameCanvas.dialogueFile, GameCanvas.chapterIndex);
				GameCanvas.currentDialogueLine = GameUtil.getLine(GameCanvas.dialogueList, GameCanvas.dialogueIndex);
				GameCanvas.speakerName = GameUtil.getSpeaker(GameCanvas.currentDialogueLine);
				GameCanvas.portraitId = GameUtil.getPortrait(GameCanvas.currentDialogueLine);
				GameCanvas.dialogueBody = GameUtil.getBody(GameCanvas.currentDialogueLine);
			}
		}

		// Same as stage 2, but keeps the current dialogueIndex.
		if (stage == 1) {
			if (y > canvas.scrollX && y < canvas.scrollX + canvas.worldStartX) {
				if (Math.abs(z - world.player.z) < (10 << 10)) {
					GameCanvas.gameState = 20;
				}

				GameCanvas.dialogueList = GameUtil.loadDialogue(GameCanvas.dialogueFile, GameCanvas.chapterIndex);
				GameCanvas.currentDialogueLine = GameUtil.getLine(GameCanvas.dialogueList, GameCanvas.dialogueIndex);
				GameCanvas.speakerName = GameUtil.getSpeaker(GameCanvas.currentDialogueLine);
				GameCanvas.portraitId = GameUtil.getPortrait(GameCanvas.currentDialogueLine);
				GameCanvas.dialogueBody = GameUtil.getBody(GameCanvas.currentDialogueLine);
			}
		}

		y += stepX;
		z += stepY;
	}

	/**
	 * Acts only for types 26, 200, 300 and 400, and not while frozen. handleAction runs first, so
	 * a state that finished this frame is already replaced when chooseMove reads it.
	 */
	public final void tick() {
		if (frozen == false) {
			switch (type) {
				case 26:
				case 200:
				case 300:
				case 400: {
					handleAction();
					chooseMove();
				}
				default:
					break;
			}
		}
	}

	/**
	 * Picks at most one move per frame from the gaps to world.player. It does nothing while
	 * locked, which launch, falls, hits and most attack states set.
	 */
	private void chooseMove() {
		if (locked) {
			return;
		}

		// If the boss's z exceeds the player's by more than 16<<10 (16384) and the player is in
		// state 0, jump with velY -(20<<10) toward the facing side, capped at 6<<10 across.
		if (z - world.player.z > 16 << 10) {
			if (world.player.state == 0) {
				if (facingLeft) {
					launch(-6 << 10, -(20 << 10), -(6 << 10), 62 << 8);
					return;
				}
				launch(6 << 10, -(20 << 10), 6 << 10, 62 << 8);
				return;
			}
		} else if (world.player.z - z > 50 << 10) {
			if (world.player.state == 0) {
				if (level.getTile(y >> 10, z + 6 >> 10) == 2) {
					knockedBack = true;
					launch(0, 0, 0, 62 << 8);
					return;
				}
			}
		} else if (world.player.y - y > 10240) {
			// Player more than 10<<10 toward larger y: when facingLeft, turn with idle(0);
			// otherwise close in.
			if (state == 0 || state == 1) {
				if (facingLeft) {
					if (state == 9 || state == 11) {
						return;
					}
					groundFrames = 0;
					idle(0);
					return;
				}

				if (!jumpChosen) {
					pickJumpType();
				}

				// The attack window is a gap of at most jumpThreshold but more than 10240. With
				// jumpThreshold 51<<10, a gap of 30<<10 stops and attacks, while 60<<10 keeps
				// walking. On stages other than 4 and 6 nothing is picked, so with jumpThreshold
				// still 0 the window is never met.
				if (Math.abs(world.player.y - y) <= jumpThreshold
						&& Math.abs(world.player.y - y) > 10240) {
					velX = 0;

					// A walking boss first drops to state 0; the attack then needs three state 0
					// frames, a finished frame and canAct.
					if (state == 1) {
						idle(facing);
						return;
					}

					if (frameDone && canAct() && groundFrames >= 3) {
						setState(attackMove | facing);
						return;
					}

					return;
				}

				// Walk at 10<<10 per frame; state 1 is entered only when jumpCooldown is full.
				velX = 10240;

				if (jumpCooldown < 10) {
					idle(facing);
					return;
				}

				if (frameDone) {
					jumpCooldown = 10;
					setState(0x1 | facing);
					return;
				}
			}
		} else if (y - world.player.y > 10240) {
			if (state == 0 || state == 1) {
				if (facingLeft) {
					if (!jumpChosen) {
						pickJumpType();
					}

					if (Math.abs(y - world.player.y) <= jumpThreshold
							&& Math.abs(y - world.player.y) > 10240) {
						velX = 0;

						if (state == 1) {
							idle(facing);
							return;
						}

						if (frameDone && canAct() && groundFrames >= 3) {
							setState(attackMove | facing);
							return;
						}

						return;
					}

					velX = -10240;

					if (jumpCooldown < 10) {
						idle(facing);
						return;
					}

					if (frameDone) {
						jumpCooldown = 10;
						setState(0x1 | facing);
						return;
					}
				} else {
					if (state == 9 || state == 11) {
						return;
					}
					groundFrames = 0;
					idle(-0x80000000);
				}

				return;
			}
		} else if (frameDone && state != 0 && state != 0xC) {
			velX = 0;
			groundFrames = 0;

			idle(facing);
			return;
		}

	}

	private void pickJumpType() {
		// Stage 6 gives even odds of move 2 (window 51<<10) or move 3 (66<<10).
		if (stage == 6) {
			int roll = GameUtil.nextInt(2);

			switch (roll) {
				case 0: {
					jumpChosen = true;
					attackMove = 2;
					jumpThreshold = 51 << 10;
					break;
				}
				case 1: {
					jumpChosen = true;
					attackMove = 3;
					jumpThreshold = 66 << 10;
					break;
				}
				default:
					break;
			}
		}

		if (stage == 4) {
			int bound = 6;

			// With clonesOut the bound drops from 6 to 5, so a roll below the bound never reaches
			// case 5, the state 8 clone summon. Otherwise the odds are 2 in 6 for move 2, 2 in 6
			// for move 4, 1 in 6 for move 6 and 1 in 6 for move 8.
			if (clonesOut) {
				--bound;
			}

			int roll = GameUtil.nextInt(bound);

			switch (roll) {
				case 0:
				case 1: {
					jumpChosen = true;
					attackMove = 2;
					jumpThreshold = 51 << 10;
					return;
				}
				case 2:
				case 3: {
					jumpChosen = true;
					attackMove = 4;
					jumpThreshold = 38 << 10;
					return;
				}
				case 4: {
					jumpChosen = true;
					attackMove = 6;
					jumpThreshold = 80 << 10;
					return;
				}
				case 5: {
					locked = true;

					jumpChosen = true;
					attackMove = 8;
					jumpThreshold = 80 << 10;
					return;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Starts an airborne jump: locks chooseMove, sets velocity and caps, leaves the ground and
	 * enters state 0xA. Negative velX passes 0x80000008 | 0x2, which is 0x8000000A, positive velX
	 * passes plain 0xA, and zero keeps facing.
	 */
	private void launch(int velX, int velY, int maxVelX, int maxVelY) {
		locked = true;

		this.velX = velX;
		this.velY = velY;

		this.maxVelX = maxVelX;
		this.maxVelY = maxVelY;

		this.onGround = false;

		if (this.velX > 0) {
			setState(0xA);
		} else if (this.velX < 0) {
			setState(0x80000008 | 0x2);
		} else {
			setState(0xA | facing);
		}
	}

	/**
	 * Only type 26 can start an attack, and only outside states 9, 11 and 12; case 26 falls into
	 * default, so every other path returns false.
	 */
	public final boolean canAct() {
		switch (type) {
			case 26: {
				if (state != 12 && state != 11 && state != 9) {
					return true;
				}
			}
			default:
				break;
		}

		return false;
	}

	/**
	 * Moves attack chains on when frameDone marks the end of a state's animation. Stage 4 runs 2,
	 * 3, 4 and stage 6 runs 2, 3; state 6 leads to 7. These chains end in launch toward the side
	 * opposite facingLeft, which clears jumpChosen so a new attack is picked.
	 */
	private void handleAction() {
		switch (state) {
			case 0: {
				locked = false;
				inCutscene = false;
				return;
			}
			case 2: {
				if (!frameDone) {
					strike();
					return;
				}

				locked = true;
				setState(0x3 | facing);
				return;
			}
			case 3: {
				if (frameDone) {
					if (stage == 6) {
						jumpChosen = false;

						if (facingLeft) {
							launch(6 << 10, -(20 << 10), 6 << 10, 62 << 8);
							return;
						}

						launch(-6 << 10, -(20 << 10), -(6 << 10), 62 << 8);
						return;
					} else if (stage == 4) {
						if (frameDone) {
							locked = true;
							setState(0x4 | facing);
							return;
						}
					}
					// On other stages state 3 is left as it is.
					break;
				} else {
					strike();
					return;
				}
			}
			case 4: {
				if (frameDone) {
					jumpChosen = false;

					if (facingLeft) {
						launch(6 << 10, -(20 << 10), 6 << 10, 62 << 8);
						return;
					}

					launch(-6 << 10, -(20 << 10), -(6 << 10), 62 << 8);
					return;
				} else {
					strike();
					return;
				}
			}
			case 5: {
				// clonesOut clears only once all three clone slots are 0.
				if (cloneLeft == 0 && cloneMid == 0 && cloneRight == 0) {
					clonesOut = false;
				}

				strike();
				return;
			}
			case 6: {
				if (frameDone) {
					locked = true;
					setState(0x7 | facing);
					return;
				} else {
					strike();
					return;
				}
			}
			case 7: {
				if (frameDone) {
					jumpChosen = false;

					if (facingLeft) {
						launch(6 << 10, -(20 << 10), 6 << 10, 62 << 8);
						return;
					}

					launch(-6 << 10, -(20 << 10), -(6 << 10), 62 << 8);
					return;
				} else {
					// Each frame of state 7 lays effect 37 every 12<<10 from 9<<10 in front of the
					// boss to the view edge, at z - (50<<10); i * 12 << 10 means (i * 12) << 10.
					// Facing left with y 60 units past scrollX, offsets 51, 39, 27, 15 and 3 pass,
					// giving 5 effects.
					inCutscene = true;
					if (facingLeft) {
						int i = 0;

						while ((y - (9 << 10)) - (i * 12 << 10) > canvas.scrollX) {
							spawnEffect(37, 2, (y - (9 << 10)) - (i * 12 << 10), z - (50 << 10));
							++i;
						}
						return;
					} else {
						int i = 0;

						while ((y + (9 << 10)) + (i * 12 << 10) < canvas.scrollX + canvas.worldStartX) {
							spawnEffect(37, 2, (y + (9 << 10)) + (i * 12 << 10), z - (50 << 10));
							++i;
						}
						return;
					}
				}
			}
			// The summon takes two passes of state 8. The first finished pass spawns the clones
			// and restarts with plain 8 rather than 8 | facing; the second sees clonesOut and
			// idles.
			case 8: {
				if (frameDone) {
					locked = false;
					jumpChosen = false;

					if (!clonesOut) {
						clonesOut = true;
						locked = true;

						spawnEffect(20, 0, canvas.scrollX + (canvas.worldStartX / 4), z);
						spawnEffect(20, 0, canvas.scrollX + ((canvas.worldStartX * 3) / 4), z);

						// Also moves the boss's y into the slot the clones do not take.
						placePlatforms();

						setState(8);

						spawnCloneLeft(26, 8, platformX1, z);
						spawnCloneMid(26, 8, platformX2, z);
						spawnCloneRight(26, 8, platformX3, z);
						return;
					}

					idle(facing);
					return;
				} else {
					jumpChosen = false;
					locked = true;
					return;
				}
			}
			case 9: {
				// A ground hit restarts jumpCooldown. When the animation finishes, the boss steps
				// 9<<10 toward its facing side and idles.
				if (jumpCooldown >= 10) {
					jumpCooldown = 0;
				}

				if (frameDone) {
					velX = 0;

					if (facingLeft) {
						y -= 9 << 10;
					} else {
						y += 9 << 10;
					}

					idle(facing);
					return;
				}
				return;
			}
			case 10: {
				// Airborne after launch: once within 10<<10 across of the player, it stops
				// horizontally and switches to state 5.
				locked = true;

				if (Math.abs(world.player.y - y) < (10 << 10)) {
					velX = 0;
					setState(0x5 | facing);
					return;
				}

				return;
			}
			case 11: {
				// Stays locked until update lands it in state 12.
				locked = true;
				return;
			}
			case 12: {
				// With health at 0 or below, the finished animation ends the fight according to
				// stage. Otherwise the boss stands up after 10 frames and is hurt for 20.
				if (health <= 0) {
					if (frameDone) {
						if (stage == 6) {
							GameCanvas.gameState = 20;
							GameCanvas.dialogueList = GameUtil.loadDialogue(GameCanvas.dialogueFile, GameCanvas.chapterIndex);
							GameCanvas.currentDialogueLine = GameUtil.getLine(GameCanvas.dialogueList, GameCanvas.dialogueIndex);
							GameCanvas.speakerName = GameUtil.getSpeaker(GameCanvas.currentDialogueLine);
							GameCanvas.portraitId = GameUtil.getPortrait(GameCanvas.currentDialogueLine);
							GameCanvas.dialogueBody = GameUtil.getBody(GameCanvas.currentDialogueLine);
							return;
						} else if (stage == 3) {
							remove();
							spawnEffect(20, 1, y, z);
							return;
						} else if (stage == 4) {
							// On stage 4 world.player must be a Player2, or the cast throws
							// ClassCastException.
							Player2 player = (Player2) world.player;

							if (gotKey == false) {
								gotKey = true;

								player.itemPending = true;
								Player2.burning = false;
								return;
							}
						}
					}

					return;
				}

				if (frameDone && idleFrames >= 10) {
					hurt = true;
					setState(0x0 | facing);
					return;
				}

				return;
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Q = scrollX + worldStartX/4 and T = scrollX + 3*worldStartX/4 give four slots, Q±10240 and
	 * T±10240. The roll puts the boss's y in one slot and the clones in the other three in order.
	 * Spot 2, for example, puts the boss at T-10240 and the clones at Q-10240, Q+10240 and
	 * T+10240. A roll outside 0 to 3 changes nothing.
	 */
	private void placePlatforms() {
		int spot = GameUtil.nextInt(4);

		switch (spot) {
			case 0: {
				y = canvas.scrollX + (canvas.worldStartX / 4) - 10240;

				platformX1 = (canvas.scrollX + (canvas.worldStartX / 4)) + 10240;
				platformX2 = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) - 10240;
				platformX3 = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) + 10240;
				return;
			}
			case 1: {
				platformX1 = (canvas.scrollX + (canvas.worldStartX / 4)) - 10240;

				y = (canvas.scrollX + (canvas.worldStartX / 4)) + 10240;
				platformX2 = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) - 10240;
				platformX3 = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) + 10240;
				return;
			}
			case 2: {
				platformX1 = (canvas.scrollX + (canvas.worldStartX / 4)) - 10240;
				platformX2 = (canvas.scrollX + (canvas.worldStartX / 4)) + 10240;

				y = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) - 10240;
				platformX3 = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) + 10240;
				return;
			}
			case 3: {
				platformX1 = (canvas.scrollX + (canvas.worldStartX / 4)) - 10240;
				platformX2 = (canvas.scrollX + (canvas.worldStartX / 4)) + 10240;
				platformX3 = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) - 10240;

				y = (canvas.scrollX + ((canvas.worldStartX * 3) / 4)) + 10240;
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Reports attacking in every state except 4, including idle and walking.
	 */
	public final boolean isAttacking() {
		switch (state) {
			case 4: {
				return false;
			}
			default: {
				return true;
			}
		}
	}

	private void idle(int facing) {
		velX = 0;
		setState(0 | facing);
	}

	/**
	 * While thrown in state 11, touching a floor or ceiling starts a horizontal scroll unless one
	 * is running.
	 */
	public final void onLanding() {
		if (state == 11) {
			if (canvas.scrollHorizontal == false) {
				canvas.startScroll(true, false);
			}
		}
	}

	public final void onCeiling() {
		if (state == 11) {
			if (canvas.scrollHorizontal == false) {
				canvas.startScroll(true, false);
			}
		}
	}

	/**
	 * Idles only on the first frame back on ground; state 11 is left to update.
	 */
	public final void recover() {
		if (!wasOnGround && state != 11) {
			idle(facing);
		}
	}

	/**
	 * Stepping off an edge while standing or walking freezes horizontal motion and drops in state
	 * 0xA with chooseMove locked.
	 */
	public final void onFall() {
		if (state == 0 || state == 1) {
			locked = true;

			velX = 0;
			setState(0xA | facing);
		}
	}

	public final void onHitWall() {
	}

	public final boolean canPass(Entity entity) {
		return false;
	}

	/**
	 * Only overlapping type 0 entities count, and none while hurt; any such hit returns true.
	 */
	public final boolean onCollide(Entity entity) {
		if (hurt) {
			return false;
		}

		if (overlaps(entity) == false) {
			return false;
		}

		switch (entity.type) {
			case 0: {
				if (GameCanvas.soundEnabled)
					GameUtil.playSound(1, 1);

				// When this instance is a clone, the hit only pops it and zeroes its slot;
				// clonesOut stays set until state 5 sees every slot empty.
				if (entityId == cloneLeft || entityId == cloneMid || entityId == cloneRight) {
					if (entityId == cloneLeft) {
						spawnEffect(20, 0, EntityList.entities[entityId].y, EntityList.entities[entityId].z);
						EntityList.entities[entityId].remove();
						cloneLeft = 0;
					}

					if (entityId == cloneMid) {
						spawnEffect(20, 0, EntityList.entities[entityId].y, EntityList.entities[entityId].z);
						EntityList.entities[entityId].remove();
						cloneMid = 0;
					}

					if (entityId == cloneRight) {
						spawnEffect(20, 0, EntityList.entities[entityId].y, EntityList.entities[entityId].z);
						EntityList.entities[entityId].remove();
						cloneRight = 0;
					}

					return true;
				}

				// Hitting the boss while clones are out costs no health. The boss moves to the
				// attacker's y and to entity.z - scrollY, enters state 5 and removes every
				// remaining clone.
				if (clonesOut) {
					locked = true;

					spawnEffect(20, 1, y, z);

					velX = 0;
					velY = 0;

					y = entity.y;
					z = entity.z - canvas.scrollY;

					setState(0x5 | facing);

					spawnEffect(11, 0, y, z - (42 << 10));

					if (cloneLeft != 0) {
						spawnEffect(20, 0, EntityList.entities[cloneLeft].y, EntityList.entities[cloneLeft].z);
						EntityList.entities[cloneLeft].remove();
						cloneLeft = 0;
					}

					if (cloneMid != 0) {
						spawnEffect(20, 0, EntityList.entities[cloneMid].y, EntityList.entities[cloneMid].z);
						EntityList.entities[cloneMid].remove();
						cloneMid = 0;
					}

					if (cloneRight != 0) {
						spawnEffect(20, 0, EntityList.entities[cloneRight].y, EntityList.entities[cloneRight].z);
						EntityList.entities[cloneRight].remove();
						cloneRight = 0;
					}
				} else {
					// An attacking hit adds 30*512 (15360) to velX away from facingLeft, lifts z
					// by 8<<9 (4096) and throws the boss into state 11. A plain hit on the ground
					// sets velX to 6*512 (3072) away and enters state 9. A plain hit in the air
					// deals no damage.
					if (entity.isAttacking()) {
						if (facingLeft) {
							velX += 30 * 512;
						} else {
							velX -= 30 * 512;
						}

						z -= 8 << 9;

						onGround = false;

						setState(0xB | facing);
						spawnEffect(11, 1, y, z - (54 << 9));
						reduceHealth();
					} else if (onGround) {
						velX = 0;

						if (facingLeft) {
							velX = 6 * 512;
						} else {
							velX = -6 * 512;
						}

						setState(0x9 | facing);
						spawnEffect(11, 0, y, z - (42 << 10));
						reduceHealth();
					}

					world.notifyHit(this);

					// Death always goes through state 11, so the landing in update moves the boss
					// to state 12, where the stage's ending runs.
					if (health <= 0) {
						setState(0xB | facing);
					}
				}
				return true;
			}
			default: {
				return false;
			}
		}
	}

	private void reduceHealth() {
		health -= Player2.attackDamage;
	}

	/**
	 * Draws inside a clip at (0,160), 120 by 160. A framed black bar gets an orange fill health/3
	 * wide: 36 px at 108 and 16 px at 50. Below zero the width is negative and MIDP draws nothing.
	 * A framed black box with hitbox drawn at (24, 313) follows.
	 */
	public final void drawHud(Graphics gr, Entity camera) {
		gr.setClip(0, 160, 120, 320 - 160);

		gr.setColor(0x682490);
		gr.fillRect(34, 311, 38, 1);
		gr.fillRect(34, 315, 38, 1);
		gr.fillRect(33, 312, 1, 5);
		gr.fillRect(40, 312, 1, 3);

		gr.setColor(0x000000);
		gr.fillRect(34, 312, 38, 3);

		gr.setColor(0xFFA300);
		gr.fillRect(35, 313, health / 3, 1);

		gr.setColor(0x682490);
		gr.fillRect(15, 296, 17, 1);
		gr.fillRect(15, 314, 17, 1);
		gr.fillRect(14, 297, 1, 17);
		gr.fillRect(32, 297, 1, 17);

		gr.setColor(0x000000);
		gr.fillRect(15, 297, 17, 17);

		hitbox.draw(gr, 24, 313, 13, 0, 0);
	}

	/**
	 * Keys 1, 4, 6 and 10 are always solid; 2 is solid only while knockedBack is false, which lets
	 * the drop in chooseMove fall through it.
	 */
	public final boolean isSolidTile(int key) {
		if (!knockedBack) {
			if (key == 1 || key == 6 || key == 2 || key == 4 || key == 10) {
				return true;
			}
		} else {
			if (key == 1 || key == 6 || key == 4 || key == 10) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tile 2 never counts as a wall; it is solid only through isSolidTile.
	 */
	public final boolean isWallTile(int key) {
		if (key == 1 || key == 6 || key == 4 || key == 10) {
			return true;
		}

		return false;
	}
}
