package unnamed;

/**
 * An entity that others can stand on, such as the crate. A rider whose feet are inside the box
 * hands over its motion as {x, z, stepX, stepY, velX, velY, accelX, accelY} to be adjusted.
 */
public interface Pushable {
	boolean canPush(Entity other);

	void applyPush(int[] motion);
}
