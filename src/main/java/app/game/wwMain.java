package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.WRAPPER;

/**
 * The JavaME MIDlet of the game
 */
public class wwMain extends MIDlet implements CommandListener {

   /** Required by MIDP - Basic Graphics methods and functions */
   public static Display display;

   /** Runs the game loop and handles input and drawing */
   private static GameEngine engine;
   private static CanvasFactory canvasFactory;

   /*********************************************************
    * Constructor for the Game Engine (midlet) object.
    *********************************************************/
   public wwMain() {
      display = Display.getDisplay( this );
      // The engine must exist first, because its constructor reads the platform property that
      // CanvasFactory checks.
      engine = new GameEngine();
      canvasFactory = new CanvasFactory();
      // The game thread starts here, before startApp shows the canvas.
      engine.init( this , canvasFactory.createCanvas() );
   }

   /*********************************************************
    * Required by MIDP. Notifies the application that it is
    * being started for the first time or being restarted.
    *********************************************************/
   public void startApp() {
      // Also called again on resume after a pause. It only puts the canvas back on screen.
      display.setCurrent( GameEngine.canvas );
   }

   /*********************************************************
    * Empty code required by MIDP. Called when the application
    * should be suspended (typically when a high-priority call
    * is taking place).
    *********************************************************/
   public void pauseApp() {
   }

   /*********************************************************
    * Called when the application has been selected for closure.
    * Clears the display and stops the game loop.
    *********************************************************/
   public void destroyApp( boolean unconditional ) {
      display.setCurrent( null );
      // The loop sees this flag after at most one 10 ms sleep plus the work of a tick.
      engine.stop();
      WRAPPER.destroy( this );
   }

   /*********************************************************
    * Required by MIDP. Controls how selection of commands are
    * handled. Since this application does not use Command
    * objects, this method has no functionality.
    *********************************************************/
   public void commandAction( Command c , Displayable s ) {
   }

   /** Values of a setting that is off or on */
   public static int flagOff = 0;
   public static int flagOn = 1;
}
