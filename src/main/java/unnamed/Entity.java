package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything in a scene. Positions and speeds are fixed point with 10 fraction bits: y is
 * the body's centre across, z its feet, down positive. The body box (boxLeft..boxRight,
 * boxTop..boxBottom, pixels around (y, z)) meets the tile map; the box of the frame on show (from
 * hitbox) meets other entities, so an attack frame reaches further than the body.
 */
public class Entity {
	/**
	 * Fall acceleration, set by the floor probe whenever nothing holds the body up.
	 */
	public static final int GRAVITY = 2048;
	public static int score;

	public int type;
	public int entityId;
	public boolean active = true;
	public boolean alive = true;
	/**
	 * While set, an AI skips its behaviour.
	 */
	public boolean frozen;

	public int y;
	public int z;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int maxVelX;
	public int maxVelY = 25600;
	public int stepX;
	public int stepY;
	public int boxLeft;
	public int boxRight;
	public int boxTop;
	public int boxBottom;
	public boolean onGround;
	public boolean wasOnGround;

	public int state;
	public int facing;
	public boolean facingLeft;
	public int direction = 1;
	public int animFrame;
	private int animTicks;
	private boolean restarted;
	public boolean frameDone;
	/**
	 * The frame on show, with the facing bit: the index into hitbox's boxes and frames.
	 */
	public int flipFlags;
	/**
	 * While above 0 the entity blinks; it counts down one a tick.
	 */
	public int phaseCounter;

	/**
	 * Set by the subclasses for their own bookkeeping; the base does not read them.
	 */
	public int team;
	public int hitWidth;
	public int hitHeight;
	public int speedLimit;
	public int animSet;
	public int frameCounter;
	public boolean exitRequested;

	public Game hitbox;
	public EntityList world;
	public Collisions level;
	public GameCanvas canvas;
	/**
	 * The entity an attached effect belongs to.
	 */
	Entity owner;
	private int savedY;
	private int savedZ;
	private int savedState;

	/**
	 * The body box is the box of the bank's first frame.
	 */
	public Entity(int type, Game hitbox) {
		this.type = type;
		this.hitbox = hitbox;
		boxLeft = hitbox.x1[0];
		boxRight = hitbox.x2[0];
		boxTop = hitbox.y1[0];
		boxBottom = hitbox.y2[0];
	}

	/**
	 * Reads a level record: type, x and z in pixels, then the state with the facing in bit 7.
	 */
	public boolean loadState(byte[] data) {
		type = data[0] & 0xFF;
		y = GameUtil.readUnsigned(data, 1, 2) << 10;
		z = GameUtil.readUnsigned(data, 3, 2) << 10;
		int start = data[5];
		setState((start & 0x7F) | ((start & 0x80) != 0 ? Integer.MIN_VALUE : 0));
		return true;
	}

	/**
	 * Sets the state and facing from a state number that may carry Integer.MIN_VALUE as the facing
	 * bit. A new state starts its animation from the first frame; frameDone keeps its value for
	 * the rest of this tick, so a state that ends on frameDone can hand on and still act on it.
	 */
	public void setState(int value) {
		int next = value & 0x7FFFFFFF;
		int nextFacing = value & Integer.MIN_VALUE;
		if (next != state || nextFacing != facing) {
			resetFrame();
		}
		state = next;
		facing = nextFacing;
		facingLeft = nextFacing != 0;
		direction = facingLeft ? -1 : 1;
		flipFlags = hitbox.sequence(state)[animFrame] | facing;
	}

	public int getState() {
		return state;
	}

	public void resetFrame() {
		animFrame = 0;
		animTicks = 0;
		restarted = true;
	}

	/**
	 * The step every entity takes first in a tick: the blink count and the animation advance.
	 * frameDone turns true once the state's last frame has run out and stays until a new state
	 * has begun, while the frames go round again.
	 */
	public void animate() {
		if (phaseCounter > 0) {
			phaseCounter--;
		}
		if (restarted) {
			restarted = false;
			frameDone = false;
		}
		int[] frames = hitbox.sequence(state);
		if (++animTicks >= hitbox.delay(state)) {
			animTicks = 0;
			if (++animFrame >= frames.length) {
				animFrame = 0;
				frameDone = true;
			}
		}
		flipFlags = frames[animFrame] | facing;
	}

	public void update() {
		animate();
	}

	/**
	 * The behaviour of a tick, after update has moved the body.
	 */
	public void tick() {
	}

	public boolean canAct() {
		return true;
	}

	/**
	 * True while the entity's hit knocks down whatever it strikes.
	 */
	public boolean isAttacking() {
		return false;
	}

	/**
	 * True for what others can stand on: the crate (type 15).
	 */
	public boolean isPushable() {
		return type == 15;
	}

	public boolean canPass(Entity other) {
		return false;
	}

	public boolean onCollide(Entity other) {
		return false;
	}

	public void drawHud(Graphics g, Entity target) {
	}

	/**
	 * Tiles that hold the feet up. Platforms (2) count too.
	 */
	public boolean isSolidTile(int tile) {
		return tile == 1 || tile == 2 || tile == 4 || tile == 6 || tile == 10;
	}

	/**
	 * Tiles that stop the body from the side and from below.
	 */
	public boolean isWallTile(int tile) {
		return tile == 1 || tile == 4 || tile == 6 || tile == 10;
	}

	public boolean solidAt(int px, int py) {
		return isWallTile(level.getTile(px, py));
	}

	public int getTile(int index) {
		return level.getTile(index % level.columns * level.tileWidth,
				index / level.columns * level.tileHeight);
	}

	/**
	 * The tile at pixel column px on the row of the feet.
	 */
	public int getTileAt(int px) {
		return level.getTile(px, z >> 10);
	}

	/**
	 * Blocked on the left: a step to the left that would put the body's left edge in a wall is
	 * cut short at the wall.
	 */
	public boolean landed() {
		return stepX < 0 && blockSide(boxLeft, true);
	}

	/**
	 * Blocked on the right, as landed for the other side.
	 */
	public boolean hitCeiling() {
		return stepX > 0 && blockSide(boxRight, false);
	}

	private boolean blockSide(int edge, boolean left) {
		int to = (y + stepX >> 10) + edge;
		int bottom = (z >> 10) + boxBottom - 2;
		// Each column of tiles the edge crosses this tick, nearest first, so a fast body stops at
		// the first wall on its way.
		for (int x = (y >> 10) + edge;; x = left ? Math.max(x - level.tileWidth, to)
				: Math.min(x + level.tileWidth, to)) {
			int row = Math.min((z >> 10) + boxTop, bottom);
			while (true) {
				if (isWallTile(level.getTile(x, row))) {
					int cell = x < 0 ? -level.tileWidth : x / level.tileWidth * level.tileWidth;
					int free = left ? cell + level.tileWidth - edge : cell - 1 - edge;
					stepX = (free << 10) - y;
					return true;
				}
				if (row == bottom) {
					break;
				}
				row = Math.min(row + level.tileHeight, bottom);
			}
			if (x == to) {
				return false;
			}
		}
	}

	/**
	 * The floor probe. Falling or standing feet that reach the top of a floor tile this tick rest
	 * one pixel into it, with no vertical speed; otherwise gravity pulls. wasOnGround keeps the last tick's
	 * answer, so a landing can be told from standing.
	 */
	public boolean isOnGround() {
		wasOnGround = onGround;
		if (stepY >= 0) {
			int tw = level.tileWidth;
			int th = level.tileHeight;
			int left = ((y + stepX >> 10) + boxLeft + 1) / tw * tw;
			int right = ((y + stepX >> 10) + boxRight - 1) / tw * tw;
			int feet = (z >> 10) + boxBottom;
			int feetNow = feet / th * th;
			// Feet already down inside a cell, as in a drop through a platform, pass its top.
			if (feet > feetNow + 1) {
				feetNow += th;
			}
			int feetNext = ((z + stepY >> 10) + boxBottom) / th * th;
			int[] out = new int[1];
			for (int x = left; x <= right; x += tw) {
				out[0] = 0;
				if (sweepTiles(x, feetNow, x, feetNext, 0, th, out)) {
					velY = 0;
					accelY = 0;
					stepY = (out[0] + 1 << 10) - (z + (boxBottom << 10));
					onGround = true;
					return true;
				}
			}
		}
		onGround = false;
		accelY = GRAVITY;
		return false;
	}

	/**
	 * The ceiling probe: a rising head that reaches a wall tile stops just under it.
	 */
	public boolean isTouchingWall() {
		if (stepY >= 0) {
			return false;
		}
		int tw = level.tileWidth;
		int th = level.tileHeight;
		int left = ((y + stepX >> 10) + boxLeft + 1) / tw * tw;
		int right = ((y + stepX >> 10) + boxRight - 1) / tw * tw;
		int topNow = ((z >> 10) + boxTop) / th * th;
		int topNext = ((z + stepY >> 10) + boxTop) / th * th;
		int[] out = new int[1];
		for (int x = left; x <= right; x += tw) {
			out[0] = 1;
			if (sweepTiles(x, topNow, x, topNext, 0, -th, out)) {
				velY = 0;
				stepY = (out[0] + th << 10) - (z + (boxTop << 10));
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the tiles from (x0, y0) to (x1, y1) in steps of (dx, dy) pixels. io[0] selects the
	 * test, 0 for isSolidTile and 1 for isWallTile; on a hit it receives the hit's y and the
	 * result is true.
	 */
	public boolean sweepTiles(int x0, int y0, int x1, int y1, int dx, int dy, int[] io) {
		boolean wall = io[0] == 1;
		int steps = dy != 0 ? (y1 - y0) / dy : dx != 0 ? (x1 - x0) / dx : 0;
		for (int i = 0; i <= steps; i++) {
			int tile = level.getTile(x0 + i * dx, y0 + i * dy);
			if (wall ? isWallTile(tile) : isSolidTile(tile)) {
				io[0] = y0 + i * dy;
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the frames on show of the two entities overlap.
	 */
	public boolean overlaps(Entity other) {
		int f = flipFlags & 0xFFFF;
		return other.overlapsRect(frameEdge(false), (z >> 10) + hitbox.y1[f], frameEdge(true),
				(z >> 10) + hitbox.y2[f]);
	}

	public boolean overlapsRect(int x1, int y1, int x2, int y2) {
		int f = flipFlags & 0xFFFF;
		return frameEdge(false) < x2 && x1 < frameEdge(true) && (z >> 10) + hitbox.y1[f] < y2
				&& y1 < (z >> 10) + hitbox.y2[f];
	}

	/**
	 * The left or right edge, in pixels, of the frame on show, mirrored when facing left.
	 */
	private int frameEdge(boolean right) {
		int f = flipFlags & 0xFFFF;
		if (flipFlags < 0) {
			return (y >> 10) - (right ? hitbox.x1[f] : hitbox.x2[f]);
		}
		return (y >> 10) + (right ? hitbox.x2[f] : hitbox.x1[f]);
	}

	/**
	 * This tick's hit: everything the frame on show touches is struck (its onCollide), and each
	 * entity that takes the hit is passed to canPass.
	 */
	public void strike() {
		for (int i = 0; i < EntityList.count; i++) {
			Entity other = EntityList.entities[i];
			if (other != this && other.active && other.onCollide(this)) {
				canPass(other);
			}
		}
	}

	/**
	 * Takes the entity out of the scene; its slot is free for the next spawn.
	 */
	public void remove() {
		active = false;
		alive = false;
		world.forget(this);
	}

	public Entity spawnEffect(int type, int state, int x, int z) {
		return world.spawn(type, state, x, z);
	}

	/**
	 * Spawns a moving entity: speed (vx, vy), capped at (maxVx, maxVy).
	 */
	public Entity spawnMoving(int type, int state, int x, int z, int vx, int vy, int maxVx, int maxVy) {
		Entity e = world.spawn(type, state, x, z);
		e.velX = vx;
		e.velY = vy;
		e.maxVelX = maxVx;
		e.maxVelY = maxVy;
		return e;
	}

	/**
	 * Spawns an effect that belongs to this entity, gone again with clearEffects.
	 */
	public void attachEffect(int type, int state, int x, int z) {
		world.spawn(type, state, x, z).owner = this;
	}

	public void clearEffects() {
		for (int i = 0; i < EntityList.count; i++) {
			if (EntityList.entities[i].owner == this && EntityList.entities[i].active) {
				EntityList.entities[i].remove();
			}
		}
	}

	/**
	 * The boss's three clones: each keeps the clone's slot in Player3.cloneLeft, cloneMid or
	 * cloneRight.
	 */
	public void spawnCloneLeft(int type, int state, int x, int z) {
		Player3.cloneLeft = spawnClone(type, state, x, z);
	}

	public void spawnCloneMid(int type, int state, int x, int z) {
		Player3.cloneMid = spawnClone(type, state, x, z);
	}

	public void spawnCloneRight(int type, int state, int x, int z) {
		Player3.cloneRight = spawnClone(type, state, x, z);
	}

	/**
	 * A clone shares the boss's health, which a new Player3 fills up again: the fight keeps the
	 * health it had.
	 */
	private int spawnClone(int type, int state, int x, int z) {
		int health = Player3.health;
		int slot = world.spawn(type, state, x, z).entityId;
		Player3.health = health;
		return slot;
	}

	/**
	 * The camera position that centres this entity across, with its feet two thirds down a view of
	 * the given width or height.
	 */
	public int toCameraX(int viewWidth) {
		return y - viewWidth / 2;
	}

	public int toCameraY(int viewHeight) {
		return z - viewHeight * 2 / 3;
	}

	public void draw(Graphics g) {
		if (phaseCounter % 2 == 0) {
			hitbox.draw(g, y - canvas.scrollX >> 10, z - canvas.scrollY >> 10, flipFlags, 0, 0);
		}
	}

	/**
	 * beginPreview poses the entity standing in the lower middle of the screen for a result
	 * screen, drawAt draws it there moved by (dx, dy), and endPreview puts it back.
	 */
	public void beginPreview() {
		savedY = y;
		savedZ = z;
		savedState = state | facing;
		y = canvas.scrollX + (ScreenMetrics.width << 9);
		z = canvas.scrollY + (ScreenMetrics.height * 7 / 8 << 10);
		setState(0);
	}

	public void drawAt(Graphics g, int dx, int dy) {
		hitbox.draw(g, y - canvas.scrollX >> 10, z - canvas.scrollY >> 10, flipFlags, dx, dy);
	}

	public void endPreview() {
		y = savedY;
		z = savedZ;
		setState(savedState);
	}
}
