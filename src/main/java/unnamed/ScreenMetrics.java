package unnamed;

/**
 * The screen size in pixels, recorded once by the canvas for the scene's drawing.
 */
public final class ScreenMetrics {
	public static int width;
	public static int height;

	public ScreenMetrics(int width, int height) {
		ScreenMetrics.width = width;
		ScreenMetrics.height = height;
	}
}
