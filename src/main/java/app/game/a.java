/*
 * Plain canvas that forwards key events and painting to the engine's static handlers; a held key's
 * repeats are passed on as fresh presses.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class a extends Canvas {
	protected void keyReleased(int keyCode) {
		GameEngine.handleKeyReleased(keyCode);
	}

	protected void keyPressed(int keyCode) {
		GameEngine.handleKeyPressed(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		GameEngine.handleKeyPressed(keyCode);
	}

	protected void paint(Graphics graphics) {
		GameEngine.paint(graphics);
	}
}
