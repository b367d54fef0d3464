/*
 * Drives the menu screens of the one running MIDlet through Phone's helpers: each test first plays
 * back to the main menu (state 4), then presses keys and reads the game's fields by reflection.
 * The game and RaceGame's static settings outlive each test. Tests therefore set the statics they
 * depend on first, and put soundOn and trailsOn back afterwards for the tests that follow.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * The screens outside the race, played through the MIDlet in the headless emulator.
 */
public class MenusTest {
   @Test
   public void startGoesFromLegalThroughCreditsLoadingAndTitleToMainMenu() throws Exception {
      mainMenu();
      // startPath is filled only by the first mainMenu call in the JVM, so this holds whichever
      // test runs first.
      assertEquals( Arrays.asList( 13 , 12 , 0 , 4 ) , startPath );
      assertEquals( "New game" , StringTable.get( 33 ) );
   }

   @Test
   public void arrowKeysMoveTheCursorRoundTheSixEntries() throws Exception {
      mainMenu();
      set( game , "menuSelection" , 1 );
      press( UP );
      // Up from entry 1 wraps round to 6, and down from 6 wraps back to 1.
      assertEquals( 6 , get( game , "menuSelection" ) );
      press( DOWN );
      assertEquals( 1 , get( game , "menuSelection" ) );
      press( DOWN );
      assertEquals( 2 , get( game , "menuSelection" ) );
      press( RIGHT );
      press( LEFT );
      // From entry 2, right then left is expected to land on 4, not back on 2.
      assertEquals( 4 , get( game , "menuSelection" ) );
   }

   @Test
   public void helpShowsTheControlsThenTheHudLegend() throws Exception {
      mainMenu();
      choose( 3 );
      assertEquals( 8 , state() );
      press( FIRE );
      assertEquals( 17 , state() );
      press( FIRE );
      assertEquals( 4 , state() );
   }

   @Test
   public void optionsChangeAndComeBackFromTheRecordStoreAfterARestart() throws Exception {
      mainMenu();
      RaceGame.difficulty = 1;
      RaceGame.soundOn = 0;
      RaceGame.trailsOn = 1;
      choose( 4 );
      assertEquals( 15 , state() );
      choose( 1 );
      choose( 1 );
      // Entry 1 steps difficulty round 1, 2, 3: two choices take it from 1 to 3, and two more wrap
      // it through 1 to 2.
      assertEquals( 3 , RaceGame.difficulty );
      choose( 1 );
      choose( 1 );
      assertEquals( 2 , RaceGame.difficulty );
      choose( 2 );
      choose( 3 );
      choose( 4 );
      assertEquals( (byte)1 , get( RaceGame.class , null , "autoSteer" ) );
      choose( 4 );
      choose( 5 );
      assertEquals( 4 , state() );

      RaceGame.difficulty = 1;
      RaceGame.soundOn = 0;
      RaceGame.trailsOn = 1;
      // A fresh RaceGame reads the settings back, so the values just set are replaced: sound and
      // trails come back flipped and difficulty comes back as 2.
      new RaceGame( null ); // what the MIDlet's start does
      assertEquals( 2 , RaceGame.difficulty );
      assertEquals( 1 , RaceGame.soundOn );
      assertEquals( 0 , RaceGame.trailsOn );
      RaceGame.soundOn = 0;
      RaceGame.trailsOn = 1;
   }

   @Test
   public void bestScoresShowTheTotalsOfTheRecordStore() throws Exception {
      mainMenu();
      game.bestScore2 = 70001;
      ( (OptionsStore)get( game , "controller" ) ).saveSettings();
      // Zeroing after the save means the 70001 seen on screen 9 can only have come from the record
      // store.
      game.bestScore2 = 0;
      ( (OptionsStore)get( game , "controller" ) ).loadSettings();
      choose( 5 );
      assertEquals( 9 , state() );
      assertEquals( 70001 , game.bestScore2 );
      press( FIRE );
      assertEquals( 4 , state() );
   }

   @Test
   public void newGameGoesThroughCarSelectToTheBriefing() throws Exception {
      mainMenu();
      RaceGame.difficulty = 1;
      choose( 1 );
      assertEquals( 16 , state() );
      set( game , "menuSelection" , 1 );
      press( RIGHT );
      press( FIRE );
      assertEquals( 5 , state() );
      assertEquals( (byte)1 , get( game , "carType" ) );
      assertEquals( 0 , RaceGame.levelIndex );
      assertEquals( 1100 , get( RaceGame.class , null , "startTime" ) );
   }

   @Test
   public void eachChoicePlaysItsSoundOnlyWithSoundOn() throws Exception {
      mainMenu();
      Object sfx = get( game , "sfx" );
      Sound[] sounds = (Sound[])get( sfx , "sounds" );
      // Emptying every slot first lets the checks below tell whether choosing Help fills slot 9
      // again.
      Arrays.fill( sounds , null );
      RaceGame.soundOn = 0;
      choose( 3 );
      assertNull( sounds[9] );
      mainMenu();
      RaceGame.soundOn = 1;
      Thread.sleep( 150 );
      choose( 3 );
      assertNotNull( sounds[9] );
      RaceGame.soundOn = 0;
   }
}
