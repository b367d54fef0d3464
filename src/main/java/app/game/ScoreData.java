package app.game;

/**
 * Holds the box of a thing, for the collision tests.
 */
final class ScoreData {
	/** How long the user has not hit anything */
	protected int timer;

	/** The x coordinate of the box */
	protected int x;

	/** The y coordinate of the box */
	protected int y;

	/** The height of the box */
	protected int height;

	/** The width of the box */
	protected int width;
}
