package app.game;

import javax.microedition.lcdui.Canvas;

/**
 * The game needs to run on a "FullCanvas" for the Nokia phones, a regular "Canvas" for all other
 * phones. It needs to instantiate the correct object based on the environment in which it is running.
 */
final class CanvasFactory {

   /**
    * Used to evaluate whether we can instantiate a "FullCanvas" environment.
    */
   private boolean fullCanvasSupported = false;

   /**
    * Constructor. Checks whether we can retrieve the Nokia "FullCanvas" class. If so, we are on a device
    * that handles FullCanvas objects.
    */
   CanvasFactory() {
      // The Nokia class is probed only when the platform property was found, so GameEngine must be
      // constructed before this factory.
      if( null != GameEngine.platform ) {
         try {
            // Throwable is caught because a missing class can surface as an Error rather than an
            // exception.
            Class.forName( "com.nokia.mid.ui.FullCanvas" );
            fullCanvasSupported = true;
         } catch( Throwable cnfe ) {
         }
      }
   }

   /**
    * If the constructor found the FullCanvas class, we try to instantiate our "h" class; if successful,
    * then we return that instance; if not, we fall to the end and return an instance of our generic
    * "a" class.
    */
   final Canvas createCanvas() {
      if( fullCanvasSupported ) {
         try {
            Class fullCanvasClass = Class.forName( "app.game.h" );
            GameEngine.fullCanvasMode = true;
            return (Canvas)fullCanvasClass.newInstance();
         } catch( Throwable e ) {
            // This class didn't exist, or we couldn't create the object; fall through to
            // instantiating the generic object
         }
      }

      try {
         return (Canvas)Class.forName( "app.game.a" ).newInstance();
      } catch( Throwable e ) {
         // Null only when neither canvas class could be created.
         return null;
      }
   }
}
