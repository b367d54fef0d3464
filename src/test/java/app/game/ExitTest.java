package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * Exit in the main menu ends the MIDlet; it runs alone, as nothing can be played after it.
 */
public class ExitTest {
   @Test
   public void exitEndsTheMidletAndTheEmulatorShowsItsLauncher() throws Exception {
      mainMenu();
      choose( 6 );
      waitFor( "the launcher" , () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher );
      int frame = (Integer)get( game , "frameCounter" );
      // A running loop would count frames during this sleep, so an unchanged counter shows it has
      // stopped.
      Thread.sleep( 300 );
      assertEquals( "the game loop has stopped" , frame , get( game , "frameCounter" ) );
   }
}
