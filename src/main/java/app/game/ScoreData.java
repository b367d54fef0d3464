package app.game;

/**
 * Holds the values used to track a score.
 */
final class ScoreData {
	/** How long the user has not hit anything */
	protected int timer;

	/** The current level of the level this score level is tracking */
	protected int level;

	/** The y coordinate of the box this score level is tracking */
	protected int count;

	/** Current value of the player's score */
	protected int value;

	/** Maximum value the player's score has achieved */
	protected int maxValue;
}
