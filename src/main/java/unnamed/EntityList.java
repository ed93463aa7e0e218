package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The scene of one chapter: its tile map and every entity in it, read from /res/level<n>.bin.
 * Slot 0 of entities is always the hero. Enemies listed as spawns come in through
 * PlayerSprite.spawnAt once the camera's right edge passes their trigger.
 */
public final class EntityList {
	public static Entity[] entities = new Entity[96];
	public static int count;
	/**
	 * The machines' switches; a revive turns them all off.
	 */
	public static boolean[] switchFlags = new boolean[8];
	public static Game frameSprites = Game.get(50);
	public static Game mentorSprite = Game.get(51);
	public static Game villainSprite = Game.get(52);
	public static int loadProgress;
	public static int currentLevel = -1;
	private static int steps = 1;
	/**
	 * The last entity the hero hit, whose health shows beside the hero's.
	 */
	private static Entity target;

	public Entity player;
	public int timer;
	public int hitCount;
	public int comboCount;
	public int itemCount;
	public int cardCount;
	public int bonusCount;
	public int enemyCount;
	public int stage;
	private GameCanvas canvas;
	private Collisions map;
	private int startX;
	private int startZ;
	private int startFacing;
	private byte[][] records;
	private int[][] spawns;
	private int nextSpawn;

	private EntityList(GameCanvas canvas, int chapter) {
		this.canvas = canvas;
		stage = chapter;
	}

	/**
	 * Reads chapter's level: the tile map, the hero's start (x, z in pixels and a facing flag),
	 * the entity records (each as Entity.loadState reads it) and the spawns (trigger x, type, row,
	 * placement and column, as PlayerSprite.spawnAt takes them), then builds the entities.
	 * loadProgress counts the records built, of loadSteps().
	 */
	public static EntityList load(GameCanvas canvas, int chapter) throws IOException {
		EntityList scene = new EntityList(canvas, chapter);
		DataInputStream in = new DataInputStream(
				EntityList.class.getResourceAsStream("/res/level" + chapter + ".bin"));
		scene.map = new Collisions(in);
		scene.startX = in.readShort();
		scene.startZ = in.readShort();
		scene.startFacing = in.readByte();
		scene.records = new byte[in.readShort()][];
		for (int i = 0; i < scene.records.length; i++) {
			scene.records[i] = new byte[in.readByte()];
			in.readFully(scene.records[i]);
		}
		scene.spawns = new int[in.readShort()][5];
		for (int i = 0; i < scene.spawns.length; i++) {
			int[] spawn = scene.spawns[i];
			spawn[0] = in.readShort();
			spawn[1] = in.readByte();
			spawn[2] = in.readShort();
			spawn[3] = in.readByte();
			spawn[4] = in.readShort();
		}
		in.close();
		steps = scene.records.length + 1;
		currentLevel = chapter;
		scene.restart();
		return scene;
	}

	public static int loadSteps() {
		return steps;
	}

	/**
	 * Forgets the hit entity whose health was showing.
	 */
	public static void reset() {
		target = null;
	}

	/**
	 * Builds the chapter's entities afresh from its records, the hero first, with every machine
	 * off.
	 */
	public void restart() {
		dispose();
		map.reset();
		for (int i = 0; i < switchFlags.length; i++) {
			switchFlags[i] = false;
		}
		loadProgress = 0;
		player = spawnPlayer(startX, startZ);
		for (int i = 0; i < records.length; i++) {
			Entity e = add(create(records[i][0] & 0xFF));
			e.loadState(records[i]);
			loadProgress++;
		}
		loadProgress++;
		nextSpawn = 0;
		enemyCount = 0;
		timer = 0;
	}

	/**
	 * Puts the hero on its start and the camera on the hero.
	 */
	public void start() {
		((Player2) player).spawnAt(startX, startZ, startFacing);
	}

	public void dispose() {
		for (int i = 0; i < count; i++) {
			entities[i] = null;
		}
		count = 0;
		player = null;
		target = null;
	}

	/**
	 * A new hero at (x, z) in pixels, in slot 0.
	 */
	public Entity spawnPlayer(int x, int z) {
		Entity hero = create(0);
		hero.y = x << 10;
		hero.z = z << 10;
		entities[0] = hero;
		count = Math.max(count, 1);
		attach(hero, 0);
		return hero;
	}

	/**
	 * A new entity of type in state at (x, z), in the first free slot after the hero's.
	 */
	public Entity spawn(int type, int state, int x, int z) {
		Entity e = add(create(type));
		e.y = x;
		e.z = z;
		e.setState(state);
		return e;
	}

	/**
	 * An enemy coming in at the view's edge, as PlayerSprite.spawnAt places it.
	 */
	public void spawnEnemy(int type, int row, int placement, int column) {
		((PlayerSprite) add(create(type))).spawnAt(type, row, placement, column);
		enemyCount++;
	}

	private Entity add(Entity e) {
		int slot = 1;
		while (slot < count && entities[slot].active) {
			slot++;
		}
		entities[slot] = e;
		count = Math.max(count, slot + 1);
		attach(e, slot);
		return e;
	}

	private void attach(Entity e, int slot) {
		e.entityId = slot;
		e.world = this;
		e.level = map;
		e.canvas = canvas;
	}

	/**
	 * The class that runs each type; its animation bank has the type's number.
	 */
	private static Entity create(int type) {
		Game bank = Game.get(type);
		switch (type) {
		case 0:
			return new Player2(type, bank);
		case 10:
		case 100:
			return new Player(type, bank);
		case 26:
		case 200:
		case 300:
		case 400:
			return new Player3(type, bank);
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 14:
		case 15:
		case 30:
		case 38:
			return new PlayerSprite(type, bank);
		default:
			return new Item(type, bank);
		}
	}

	public int mapWidth() {
		return map.columns * map.tileWidth;
	}

	public int mapHeight() {
		return map.rows * map.tileHeight;
	}

	/**
	 * One tick of play: due spawns come in, each entity moves and then acts, and the camera
	 * follows.
	 */
	public void update() {
		timer++;
		int right = (canvas.scrollX >> 10) + ScreenMetrics.width;
		while (nextSpawn < spawns.length && spawns[nextSpawn][0] <= right) {
			int[] spawn = spawns[nextSpawn++];
			spawnEnemy(spawn[1], spawn[2], spawn[3], spawn[4]);
		}
		for (int i = 0; i < count; i++) {
			Entity e = entities[i];
			if (e.active && e.alive) {
				e.update();
				e.tick();
			}
		}
		canvas.updateScroll();
		// Keys pressed in play are queued too; a screen that play hands over to must not take
		// them as its own.
		if (GameCanvas.gameState != 4) {
			canvas.clearKeys();
		}
	}

	/**
	 * The map, the entities with the hero on top, then the hero's HUD and the hit entity's.
	 */
	public void draw(Graphics g) {
		g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
		g.setColor(0x203048);
		g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
		map.draw(g, canvas.scrollX >> 10, canvas.scrollY >> 10);
		for (int i = count - 1; i >= 0; i--) {
			if (entities[i].active && entities[i].alive) {
				entities[i].draw(g);
			}
		}
		player.drawHud(g, player);
		if (target != null && target.active) {
			target.drawHud(g, target);
		}
		g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);
	}

	public void notifyHit(Entity e) {
		hitCount++;
		target = e;
	}

	/**
	 * Every slot in use, with how many in counted[0].
	 */
	public Entity[] collectEntities(int[] counted) {
		counted[0] = count;
		return entities;
	}

	void forget(Entity e) {
		if (target == e) {
			target = null;
		}
	}
}
