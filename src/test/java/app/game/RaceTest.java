/*
 * Plays whole races on the running MIDlet. race starts a level from the main menu, and place and
 * waypoint move the player's car by writing its fields. They then wait for frames so the game loop
 * reacts as if the car had driven there. Scores, labels, actors and screen states are read back by
 * reflection. The game and its statics are shared across tests, so a test that changes a static
 * sets it back, in a finally block where a failure could skip that.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The races on the shipped maps, played through the MIDlet in the headless emulator.
 */
public class RaceTest {
   /** Starts a new game's race at the given level, with the car still. */
   static Actor race( int level ) throws Exception {
      mainMenu();
      choose( 1 );
      press( FIRE );
      // Fire on car select leads to the briefing; levelIndex is written before the next fire so
      // that the race started there loads the chosen level.
      RaceGame.levelIndex = level;
      press( FIRE );
      assertTrue( racing() );
      waitFor( "the start banner" , () -> (Integer)get( game , "introDone" ) == 1 );
      return car();
   }

   static Actor car() {
      return ( (Actor[])get( game , "playerCars" ) )[0];
   }

   /** Puts the car, still, at x, y and lets the game's loop find it there. */
   static void place( int x , int y ) throws Exception {
      Actor car = car();
      // Zeroed speeds and spin keep the car from drifting off the spot in the frames that follow.
      car.xSpeed = car.ySpeed = car.spin = 0;
      car.x = x;
      car.y = y;
      // Two frames make sure at least one whole frame runs after the write, since a frame already
      // under way may have read the old position.
      frames( 2 );
   }

   /** Puts the car on the strip of the waypoint of this order. */
   static void waypoint( int order ) throws Exception {
      for( int[] w : (int[][])get( game , "waypoints" ) )
         if( w[4] == order && w[0] != 0 ) {
            if( w[2] == 0 ) place( w[0] + 30 , w[1] + 2 );
            else place( w[0] + 2 , w[1] + 30 );
            return;
         }
      fail( "no waypoint " + order );
   }

   static int score() {
      return (Integer)get( RaceGame.class , null , "levelScore" );
   }

   static boolean labelled( String text ) {
      for( Actor actor : (Actor[])get( game , "actors" ) )
         if( actor.life != 0 && actor.kind == 10 && text.equals( actor.label ) ) return true;
      return false;
   }

   @Test
   public void keypadArrowsAndAutoSteerDriveTheCar() throws Exception {
      Actor car = race( 0 );
      assertEquals( 4 , car.heading ); // map type 0 starts east
      int x = car.x , time = (Integer)get( RaceGame.class , null , "timeLeft" );
      hold( Canvas.KEY_NUM2 , 5 );
      assertTrue( "2 accelerates" , car.x > x && car.xSpeed > 0 );
      assertTrue( "the clock runs" , (Integer)get( RaceGame.class , null , "timeLeft" ) < time );
      assertTrue( "the speed gauge reads" , (Integer)get( RaceGame.class , null , "speedReadout" ) > 0 );
      hold( Canvas.KEY_NUM6 , 1 );
      assertTrue( "6 steers right" , car.heading > 4 );
      place( 150 , 60 );
      car.heading = 4;
      hold( UP , 3 );
      assertTrue( "the up arrow accelerates" , car.xSpeed > 0 );
      set( RaceGame.class , "autoSteer" , (byte)1 );
      try {
         hold( UP , 4 );
         assertEquals( "with auto-steer the up arrow turns the car north" , 0 , car.heading );
      } finally {
         set( RaceGame.class , "autoSteer" , (byte)0 );
      }
   }

   @Test
   public void wallsStopTheCarAndBounceItBack() throws Exception {
      Actor car = race( 0 );
      place( 200 , 40 );
      car.heading = 0;
      car.ySpeed = -8;
      frames( 4 );
      // Moving up at 8 a frame, the car's top edge at y - 16 starts at 24 and would pass 10 within
      // two frames if the wall did not stop it.
      assertTrue( "the car's top stays below the wall" , car.y - 16 >= 10 );
      assertTrue( "the car bounced" , car.ySpeed >= 0 );
   }

   @Test
   public void surfacesChangeGripAndThrowParticles() throws Exception {
      Actor car = race( 0 );
      place( 45 , 256 ); // water, tile 95
      car.ySpeed = -5; // moves on after one frame of friction at either grip
      frames( 2 );
      assertTrue( "water grips less" , car.friction >= 3 );
      assertTrue( "water splashes" , particles( 2 ) );
      place( 285 , 306 ); // tile 5
      car.xSpeed = 2;
      frames( 2 );
      assertEquals( "tile 5 grips most" , 1 , car.friction );
      assertTrue( "tile 5 sparks" , particles( 1 ) );
   }

   static boolean particles( int kind ) {
      for( Actor actor : (Actor[])get( game , "actors" ) )
         if( actor.life != 0 && actor.kind == kind ) return true;
      return false;
   }

   @Test
   public void rainAndSnowFallOnlyWhileTrailsAreOn() throws Exception {
      race( 3 ); // weather 1, rain
      int[][] drops = (int[][])get( game , "weatherParticles" );
      RaceGame.trailsOn = 0;
      // With trails off, drops lifted to -30 must stay there; with trails on, at least one of them
      // must move.
      for( int[] drop : drops ) drop[1] = -30;
      frames( 20 );
      for( int[] drop : drops ) assertEquals( -30 , drop[1] );
      RaceGame.trailsOn = 1;
      frames( 20 );
      boolean falling = false;
      for( int[] drop : drops ) falling |= drop[1] != -30;
      assertTrue( "rain falls" , falling );

      race( 10 ); // weather 3, snow
      // drops still holds the array read in the first race, so this check needs the game to keep
      // that same array after the new race.
      for( int[] flake : drops ) flake[1] = 0;
      frames( 20 );
      falling = false;
      for( int[] flake : drops ) falling |= flake[1] > 0;
      assertTrue( "snow falls" , falling );
   }

   @Test
   public void coneGatesSlidesAndCleanDrivingScore() throws Exception {
      race( 0 );
      int[] gate = ( (int[][])get( game , "coneSlots" ) )[1];
      set( RaceGame.class , "levelScore" , 100 );
      // levelScore is set to 100 first so each change shows plainly: 100 + 20 through the gate,
      // then 120 - 40 for the knocked cone gives 80.
      place( gate[0] + 20 , gate[1] + 2 );
      assertEquals( "through a cone gate" , 120 , score() );
      assertTrue( labelled( StringTable.get( 95 ) + " +20" ) );
      for( Actor cone : (Actor[])get( game , "actors" ) )
         if( cone.life != 0 && cone.kind == 3 && cone.direction == 1 ) {
            place( cone.x , cone.y + 4 );
            break;
         }
      assertEquals( "a knocked cone" , 80 , score() );
      assertTrue( labelled( StringTable.get( 95 ) + " -40" ) );

      place( 100 , 60 );
      car().heading = 4;
      car().xSpeed = 10;
      int before = score();
      // Nine frames of steering right at speed 10 make the slide; the two frames after release let
      // the turn end and pay out.
      hold( Canvas.KEY_NUM6 , 9 );
      frames( 2 );
      assertTrue( "a slide pays when the turn ends" , score() > before );

      place( 150 , 60 );
      before = score();
      car().xSpeed = 5;
      set( game , "cleanCounter" , 80 );
      // With cleanCounter set to 80 and the car moving, the next frames are expected to add
      // exactly 30.
      frames( 2 );
      assertEquals( "clean driving on dirt" , before + 30 , score() );
      assertTrue( labelled( StringTable.get( 94 ) + " +30" ) );
   }

   @Test
   public void aLapInOrderFinishesAndWrongWayIsShown() throws Exception {
      race( 0 ); // forward: 1, 2, then 0
      // The forward order is 1, 2, then 0, so going to 2 first is out of order.
      waypoint( 2 );
      assertTrue( labelled( "wrong way" ) );
      race( 0 );
      waypoint( 1 );
      waypoint( 2 );
      assertTrue( racing() );
      // Waypoint 0 after 1 and 2 closes the lap: the race ends on state 11 and levelIndex moves on
      // to 1.
      waypoint( 0 );
      assertFalse( racing() );
      assertEquals( 11 , state() );
      assertEquals( 1 , RaceGame.levelIndex );

      press( FIRE );
      assertEquals( "the next level's briefing" , 5 , state() );
      press( FIRE );
      assertTrue( racing() );
      assertEquals( "reversed" , -1 , get( game , "direction" ) );
      waitFor( "the start banner" , () -> (Integer)get( game , "introDone" ) == 1 );
      assertEquals( 12 , car().heading ); // map type 0 reversed starts west
      // Reversed, the order is 2 then 1, so reaching waypoint 1 first shows wrong way and the race
      // goes on.
      waypoint( 1 );
      assertTrue( "out of order" , racing() && labelled( "wrong way" ) );
      race( 1 ); // reversed: 2, then 1
      waypoint( 2 );
      waypoint( 1 );
      assertEquals( 11 , state() );
      assertEquals( 2 , RaceGame.levelIndex );
   }

   @Test
   public void aLapUnderBronzeOrATimeOutFailsAndKeepsTheLevel() throws Exception {
      race( 4 ); // bronze 450
      waypoint( 1 );
      waypoint( 2 );
      set( RaceGame.class , "timeLeft" , 400 );
      set( RaceGame.class , "levelScore" , 0 );
      // With the same 400 time left, a score of 0 stays under the bronze mark of 450 while a score
      // of 100 reaches it, so the level score counts toward the mark.
      waypoint( 0 );
      assertEquals( 11 , state() );
      assertEquals( "under bronze" , 4 , RaceGame.levelIndex );

      race( 4 );
      set( RaceGame.class , "timeLeft" , 1 );
      frames( 3 );
      assertEquals( "time up" , 11 , state() );
      assertEquals( 4 , RaceGame.levelIndex );
      press( FIRE );
      assertEquals( 5 , state() );
      // A failed race leaves levelIndex where it was, so the next briefing offers the same level
      // again.
      assertEquals( "the same level again" , 4 , RaceGame.levelIndex );

      race( 4 );
      waypoint( 1 );
      waypoint( 2 );
      set( RaceGame.class , "timeLeft" , 400 );
      set( RaceGame.class , "levelScore" , 100 );
      waypoint( 0 );
      assertEquals( "bronze" , 5 , RaceGame.levelIndex );
   }

   @Test
   public void softKeyOrAHiddenRacePausesAndThePauseMenuWorks() throws Exception {
      race( 0 );
      // SOFT1 is held for two frames so that a frame of the loop runs while it is down.
      hold( SOFT1 , 2 );
      assertEquals( 1 , state() );
      assertFalse( racing() );
      int sound = RaceGame.soundOn , trails = RaceGame.trailsOn;
      choose( 2 );
      choose( 3 );
      // Entries 2 and 3 flip sound and trails; choosing them again puts both back before
      // continuing.
      assertEquals( 1 - sound , RaceGame.soundOn );
      assertEquals( 1 - trails , RaceGame.trailsOn );
      choose( 2 );
      choose( 3 );
      choose( 1 );
      assertTrue( "continue" , racing() );

      // Showing another screen hides the canvas, and that must pause the race just as the soft key
      // does.
      wwMain.display.setCurrent( new Form( "A call" ) );
      waitFor( "the pause menu" , () -> !racing() && state() == 1 );
      wwMain.display.setCurrent( GameEngine.canvas );
      choose( 5 );
      assertEquals( "quit" , 4 , state() );
   }

   @Test
   public void afterLevelTwelveTheGameIsCompleteAndTheTotalIsTheBest() throws Exception {
      // The test sets difficulty 2 and expects the completed game's total to land in bestScore2.
      RaceGame.difficulty = 2;
      game.bestScore2 = 0;
      race( 11 ); // reversed
      RaceGame.totalScore = 5000;
      waypoint( 2 );
      waypoint( 1 );
      press( FIRE );
      // Finishing the last level leads to state 2, not to a briefing, and the total grows past the
      // 5000 set before the lap.
      assertEquals( 2 , state() );
      assertTrue( RaceGame.totalScore > 5000 );
      assertEquals( RaceGame.totalScore , game.bestScore2 );
      press( FIRE );
      assertEquals( 4 , state() );
      RaceGame.difficulty = 1;
   }

   @Test
   public void continueStartsTheLevelAfterTheOneCompleted() throws Exception {
      race( 0 );
      waypoint( 1 );
      waypoint( 2 );
      waypoint( 0 );
      int total = RaceGame.totalScore;
      press( FIRE );
      press( FIRE );
      // The two fires pass the result and briefing into level 2's race, which mainMenu quits
      // through the pause menu.
      mainMenu(); // quits the race of level 2
      new OptionsStore( game ).loadProgress();
      assertEquals( "the record store holds level 2" , 1 , RaceGame.savedLevel );

      choose( 2 );
      press( FIRE );
      assertEquals( 1 , RaceGame.levelIndex );
      press( FIRE );
      assertTrue( racing() );
      assertEquals( "level 2 is raced" , 1 , RaceGame.levelIndex );
      assertEquals( total , RaceGame.totalScore );
   }
}
