package unnamed;

/**
 * Every type without a class of its own. Effects (11 spark, 20 smoke, 24 shield break, 40 dust)
 * play once; 31 is the flame on a burning hero. Shots and hazards (12, 13, 21, 37, 39) fly and
 * strike what they touch. Pickups (19 key card, 22 health, 23 cure) fall to the floor and go to
 * the hero who touches them. Level records add the door's kind (byte 6) and destination (bytes 8
 * to 12: x and z in pixels and a facing flag, in the order GameCanvas.startTransition takes them).
 */
public final class Item extends Mover {
	public int kind;
	public int destMap;
	public int destX;
	public int destY;
	private int age;

	public Item(int type, Game bank) {
		super(type, bank);
	}

	public boolean loadState(byte[] data) {
		super.loadState(data);
		kind = data[6];
		if (data.length > 12) {
			destMap = GameUtil.readBits(data, 8, 2);
			destX = GameUtil.readBits(data, 10, 2);
			destY = data[12];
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
			applyPhysics();
		}
	}

	public void tick() {
		age++;
		if (type == 31) {
			if (!Player2.burning || owner == null || !owner.active) {
				dropLoot();
				return;
			}
			y = owner.y;
			z = owner.z - 56320;
		} else if (isShot() || isPickup()) {
			handleIdleInput();
			int fromView = (y - canvas.scrollX >> 10) - ScreenMetrics.width / 2;
			if (isShot() && (fromView > ScreenMetrics.width || -fromView > ScreenMetrics.width)) {
				dropLoot();
			}
		} else if (frameDone && (type == 11 || type == 20 || type == 24 || type == 40)) {
			dropLoot();
		}
	}

	/**
	 * A pickup the hero took, and a shot that struck the hero, are gone.
	 */
	public boolean canPass(Entity other) {
		if (other.type == 0 && (isShot() || isPickup())) {
			dropLoot();
		}
		return true;
	}

	/**
	 * A shot ends on a wall or the floor; a hazard (37 in state 1) lies on the floor for 60
	 * ticks.
	 */
	public void recover() {
		if (isShot() && (type != 37 || state != 1 || age > 60)) {
			dropLoot();
		}
	}

	public void onLanding() {
		recover();
	}

	public void onCeiling() {
		recover();
	}
}
