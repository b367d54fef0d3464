package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside unnamed.WRAPPER, which no registry serves. It only ends the MIDlet
 * it is handed, so that Exit in the main menu closes the game.
 */
public final class WRAPPER {
   /**
    * Tells the host that the given MIDlet has ended.
    */
   public static void destroy( MIDlet midlet ) {
      midlet.notifyDestroyed();
   }
}
