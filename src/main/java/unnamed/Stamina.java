package unnamed;

/**
 * Stamina carried between screens. The canvas clears it at every start, load and revive.
 */
public final class Stamina {
	public static int value;
}
