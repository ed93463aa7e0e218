package unnamed;

/**
 * Every type without a class of its own. Effects (11 spark, 20 smoke, 24 shield break, 40 dust)
 * play once; 31 is the flame on a burning hero. Shots and hazards (12, 13, 21, 37, 39) fly and
 * strike what they touch. Pickups (19 key card, 22 health, 23 cure) fall to the floor and go to
 * the hero who touches them. The rest stand where the level puts them and act when the hero
 * touches them: doors (17), the exit (18), checkpoints (16), machines (25), the charge hint (27)
 * and ambushes (28).
 * <p>
 * Level records add the kind (byte 6), a link (byte 7: a machine's switch, or an ambush's enemy
 * type) and a door's destination (bytes 8 to 12: x and z in pixels and a facing flag, in the
 * order GameCanvas.startTransition takes them). Door kinds: 0 teleports, 1 ends the chapter, 2
 * and 3 do the same once the machine with their link is on (a gate of tiles until then), 4 ends
 * the chapter for a hero with the key card.
 */
public final class Item extends Mover {
	public int kind;
	public int destX;
	public int destZ;
	public int destFacing;
	private int link;
	private int age;
	private boolean touching;

	public Item(int type, Game bank) {
		super(type, bank);
	}

	public boolean loadState(byte[] data) {
		super.loadState(data);
		kind = data[6];
		link = data[7];
		if (data.length > 12) {
			destX = GameUtil.readUnsigned(data, 8, 2);
			destZ = GameUtil.readUnsigned(data, 10, 2);
			destFacing = data[12];
		}
		return true;
	}

	/**
	 * True for the full form of a pickup of the given type: state 0, where state 1 is the half.
	 */
	public boolean matches(int pickup) {
		return type == pickup && state == 0;
	}

	private boolean isShot() {
		return type == 12 || type == 13 || type == 21 || type == 37 || type == 39;
	}

	private boolean isPickup() {
		return type == 19 || type == 22 || type == 23;
	}

	public void update() {
		if (isShot() || isPickup()) {
			super.update();
		} else {
			animate();
		}
	}

	public void tick() {
		age++;
		Entity hero = world.player;
		boolean touched = hero.active && overlaps(hero);
		switch (type) {
		case 16:
			if (touched) {
				GameUtil.setRecord(2, (y >> 10) / 16);
				GameUtil.setRecord(4, ((z >> 10) - 20) / 16);
				remove();
			}
			break;
		case 17:
			boolean open = kind == 0 || kind == 1 || kind == 4 && Player2.hasKey
					|| (kind == 2 || kind == 3) && EntityList.switchFlags[link];
			setState(open ? 0 : 1);
			if (open) {
				for (int px = boxLeft; px < boxRight; px += level.tileWidth) {
					for (int py = boxTop; py < boxBottom; py += level.tileHeight) {
						level.setTile(((y >> 10) + px) / level.tileWidth,
								((z >> 10) + py) / level.tileHeight, 0);
					}
				}
				strike();
			} else if (touched && !touching && kind == 4) {
				GameCanvas.gameState = 19;
			}
			break;
		case 18:
			strike();
			break;
		case 25:
			if (touched) {
				Player2.paused = true;
				if (!touching && state == 0) {
					GameCanvas.useArrowKeys = true;
					GameCanvas.gameState = 22;
				}
				if (Player2.pauseRequested) {
					EntityList.switchFlags[link] = true;
				}
			} else if (touching) {
				Player2.paused = false;
			}
			setState(EntityList.switchFlags[link] ? 1 : 0);
			break;
		case 27:
		case 28:
			if (touched) {
				GameCanvas.useArrowKeys = false;
				GameCanvas.gameState = type == 27 ? 22 : 28;
				if (type == 28) {
					world.spawnEnemy(link, (z >> 10) - 16, 0, y >> 10);
					world.spawnEnemy(link, (z >> 10) - 16, 1, y >> 10);
				}
				remove();
			}
			break;
		}
		touching = touched;
		if (type == 31) {
			if (!Player2.burning || owner == null || !owner.active) {
				remove();
				return;
			}
			y = owner.y;
			z = owner.z - 56320;
		} else if (isShot() || isPickup()) {
			strike();
			int fromView = (y - canvas.scrollX >> 10) - ScreenMetrics.width / 2;
			if (isShot() && (fromView > ScreenMetrics.width || -fromView > ScreenMetrics.width)) {
				remove();
			}
		} else if (frameDone && (type == 11 || type == 20 || type == 24 || type == 40)) {
			remove();
		}
	}

	/**
	 * A pickup the hero took, and a shot that struck the hero, are gone.
	 */
	public boolean canPass(Entity other) {
		if (other.type == 0 && (isShot() || isPickup())) {
			remove();
		}
		return true;
	}

	/**
	 * A shot ends on a wall or the floor; a hazard (37 in state 1) lies on the floor for 60
	 * ticks.
	 */
	public void recover() {
		if (isShot() && (type != 37 || state != 1 || age > 60)) {
			remove();
		}
	}

	public void onLanding() {
		recover();
	}

	public void onCeiling() {
		recover();
	}
}
