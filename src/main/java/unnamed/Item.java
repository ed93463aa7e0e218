package unnamed;

/**
 * Every type without a class of its own: effects, shots and hazards, pickups, doors and triggers.
 * Level records add the door's kind (byte 6) and destination (bytes 8 to 12: x and z in pixels
 * and a facing flag, in the order GameCanvas.startTransition takes them).
 */
public final class Item extends Mover {
	public int kind;
	public int destMap;
	public int destX;
	public int destY;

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
}
