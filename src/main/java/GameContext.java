/**
 * Points at the canvas that is running the game.
 */
class GameContext {
	static GameCanvas canvas;
}
