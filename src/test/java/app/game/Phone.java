package app.game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the real MIDlet in the headless emulator, in the test's JVM, and plays it through the
 * game's canvas as the emulator does.
 */
final class Phone {
   static final int UP = -1 , DOWN = -2 , LEFT = -3 , RIGHT = -4 , FIRE = -5 , SOFT1 = -6;

   /** The screens passed on the way from the MIDlet's start to the main menu */
   static final List<Integer> startPath = new ArrayList<Integer>();

   /**
    * One MIDlet runs for the whole JVM, and every test shares it along with the game's static
    * fields.
    */
   static RaceGame game;

   /**
    * Starts the MIDlet once, then plays on from wherever the game is to the main menu.
    */
   static RaceGame mainMenu() throws Exception {
      if( game == null ) {
         // The system class loader gives the MIDlet the same classes this test reads, so their
         // statics are shared.
         org.microemu.app.Headless.main( new String[] { "--usesystemclassloader" , "app.game.wwMain" } );
         waitFor( "the game" , () -> GameEngine.canvas != null && get( GameEngine.class , null , "gameState" ) != null );
         game = (RaceGame)get( GameEngine.class , null , "gameState" );
         startPath.add( state() );
         while( state() != 4 ) {
            int from = state();
            press( FIRE );
            waitFor( "a screen after " + from , () -> state() != from );
            startPath.add( state() );
         }
      }
      // Ten steps at most, so a screen that FIRE cannot leave fails the assert below instead of
      // looping on.
      for( int i = 0 ; i < 10 && ( state() != 4 || racing() ) ; ++i ) {
         if( racing() ) {
            waitFor( "the race's start" , () -> (Integer)get( game , "introDone" ) == 1 );
            // Held for two frames so the loop sees the soft key down.
            hold( SOFT1 , 2 );
            waitFor( "the pause menu" , () -> !racing() );
         }
         // Screens 1 and 15 are left through their entry 5.
         if( state() == 1 || state() == 15 )
            choose( 5 );
         else
            press( FIRE );
      }
      assertTrue( "on the main menu" , state() == 4 && !racing() );
      return game;
   }

   /** Presses and releases a key once the game takes input again. */
   static void press( int keyCode ) throws Exception {
      while( System.currentTimeMillis() <= (Long)get( RaceGame.class , null , "nextInputTime" ) )
         Thread.sleep( 20 );
      key( "keyPressed" , keyCode );
      key( "keyReleased" , keyCode );
   }

   /** Holds a key down for a number of the game's frames. */
   static void hold( int keyCode , int frames ) throws Exception {
      key( "keyPressed" , keyCode );
      frames( frames );
      key( "keyReleased" , keyCode );
   }

   static void key( String event , int keyCode ) throws Exception {
      // keyPressed and keyReleased are protected in Canvas, but the call still runs the game
      // canvas's override.
      Method m = Canvas.class.getDeclaredMethod( event , int.class );
      m.setAccessible( true );
      m.invoke( GameEngine.canvas , keyCode );
   }

   /** Moves the cursor with the arrow keys to the entry and chooses it. */
   static void choose( int entry ) throws Exception {
      // Only RIGHT is pressed, so this relies on the cursor wrapping. An entry it never reaches
      // loops with no time limit.
      while( (Integer)get( game , "menuSelection" ) != entry )
         press( RIGHT );
      press( FIRE );
   }

   /** Waits for the game's loop to draw this many frames. */
   static void frames( int n ) throws Exception {
      int end = (Integer)get( game , "frameCounter" ) + n;
      waitFor( n + " frames" , () -> (Integer)get( game , "frameCounter" ) >= end );
   }

   static int state() {
      return (Integer)get( game , "screenState" );
   }

   static boolean racing() {
      return (Integer)get( game , "inMenus" ) == 0;
   }

   interface Check {
      boolean holds() throws Exception;
   }

   static void waitFor( String what , Check check ) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while( !check.holds() ) {
         assertTrue( "waited for " + what , System.currentTimeMillis() < end );
         Thread.sleep( 10 );
      }
   }

   static Object get( Object owner , String name ) {
      // Only fields declared by the owner's own class are found, not inherited ones.
      return get( owner.getClass() , owner , name );
   }

   static Object get( Class<?> type , Object owner , String name ) {
      try {
         Field f = type.getDeclaredField( name );
         f.setAccessible( true );
         return f.get( owner );
      } catch( ReflectiveOperationException e ) {
         throw new AssertionError( e );
      }
   }

   static void set( Object owner , String name , Object value ) {
      try {
         Field f = ( owner instanceof Class ? (Class<?>)owner : owner.getClass() ).getDeclaredField( name );
         f.setAccessible( true );
         f.set( owner instanceof Class ? null : owner , value );
      } catch( ReflectiveOperationException e ) {
         throw new AssertionError( e );
      }
   }
}
