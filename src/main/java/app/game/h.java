/*
 * Input canvas used when the engine runs in fullCanvasMode, which the factory sets just before
 * creating it. In that mode the engine's handlers ignore the up, down, left and right game
 * actions, so this class sets those held and pressed flags itself, along with the first soft key,
 * and also forwards every event to the engine.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

class h extends FullCanvas {
   protected void keyReleased( int keyCode ) {
      // Shared release handling runs first; the engine leaves the direction flags alone in this
      // mode, so they are cleared below.
      GameEngine.handleKeyReleased( keyCode );

      switch( keyCode ) {
         case FullCanvas.KEY_SOFTKEY1:
            RaceGame.startPressed = false;
            break;
         case FullCanvas.KEY_RIGHT_ARROW:
            RaceGame.rightHeld = false;
            break;
         case FullCanvas.KEY_LEFT_ARROW:
            RaceGame.leftHeld = false;
            break;
         case FullCanvas.KEY_DOWN_ARROW:
            RaceGame.downHeld = false;
            break;
         case FullCanvas.KEY_UP_ARROW:
            RaceGame.upHeld = false;
            break;
      }
   }

   protected void keyPressed( int keyCode ) {
      switch( keyCode ) {
         case FullCanvas.KEY_SOFTKEY1:
            RaceGame.startPressed = true;
            break;
         case FullCanvas.KEY_RIGHT_ARROW:
            RaceGame.rightHeld = true;
            RaceGame.rightPressed = true;
            break;
         case FullCanvas.KEY_LEFT_ARROW:
            RaceGame.leftHeld = true;
            RaceGame.leftPressed = true;
            break;
         case FullCanvas.KEY_DOWN_ARROW:
            RaceGame.downHeld = true;
            RaceGame.downPressed = true;
            break;
         case FullCanvas.KEY_UP_ARROW:
            RaceGame.upHeld = true;
            RaceGame.upPressed = true;
            break;
      }

      // Called after the flags are set so that the game tick at the end of the engine handler
      // already sees this press.
      GameEngine.handleKeyPressed( keyCode );
   }

   protected void keyRepeated( int keyCode ) {
      keyPressed( keyCode );
   }

   protected void paint( Graphics graphics ) {
      GameEngine.paint( graphics );
   }
}
