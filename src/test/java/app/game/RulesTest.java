/*
 * Checks what the menus rely on: the record store round trip of settings and progress, line
 * reading and UTF-8 decoding of text resources, the string table's coverage, and which canvas the
 * factory builds. The store and canvas tests run against the live game from mainMenu and restore
 * the statics they change.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules the menus rest on: the record store, the text of the screens and the choice of canvas.
 */
public class RulesTest {
   @Test
   public void optionsStoreWritesAndReadsBackSettingsAndProgress() throws Exception {
      mainMenu();
      OptionsStore store = new OptionsStore( game );
      RaceGame.difficulty = 3;
      RaceGame.trailsOn = 0;
      // Values with four distinct bytes make any swapped or dropped byte in the store's encoding
      // show up as a mismatch.
      game.bestScore1 = 0x01020304;
      game.bestScore3 = 99999;
      store.saveSettings();
      RaceGame.savedLevel = 7;
      RaceGame.totalScore = 0x7f00ff01;
      store.saveProgress();

      RaceGame.difficulty = 1;
      RaceGame.trailsOn = 1;
      game.bestScore1 = game.bestScore3 = 0;
      // Everything is cleared before loading, so each assertion below can only pass from the
      // stored values.
      RaceGame.savedLevel = RaceGame.levelIndex = RaceGame.totalScore = 0;
      store.loadSettings();
      store.loadProgress();
      assertEquals( 3 , RaceGame.difficulty );
      assertEquals( 0 , RaceGame.trailsOn );
      assertEquals( 0x01020304 , game.bestScore1 );
      assertEquals( 99999 , game.bestScore3 );
      assertEquals( 7 , RaceGame.savedLevel );
      // loadProgress sets levelIndex from the saved level as well.
      assertEquals( 7 , RaceGame.levelIndex );
      assertEquals( 0x7f00ff01 , RaceGame.totalScore );
      RaceGame.difficulty = 1;
      RaceGame.trailsOn = 1;
   }

   @Test
   public void textFileReaderSkipsEmptyLinesAndDecodesUtf8() {
      TextFileReader reader = new TextFileReader( "/lines.txt" );
      assertTrue( reader.isOpen() );
      assertEquals( "caf\u00e9" , reader.readLine() );
      assertEquals( "  two \u20ac" , reader.readLine() );
      assertNull( reader.readLine() );
      reader.close();
      // A missing resource leaves the reader closed rather than throwing.
      assertFalse( new TextFileReader( "/missing.txt" ).isOpen() );
   }

   @Test
   public void stringTableHoldsALineForEveryTextTheScreensShow() {
      for( int i = 0 ; i <= 100 ; ++i )
         assertNotNull( "line " + i , StringTable.get( i ) );
      assertEquals( "Overall" , StringTable.get( 100 ) );
   }

   @Test
   public void canvasFactoryTakesFullCanvasOnANokiaAndTheGenericCanvasElsewhere() throws Exception {
      mainMenu();
      assertTrue( GameEngine.canvas instanceof h );
      assertTrue( GameEngine.fullCanvasMode );

      String platform = GameEngine.platform;
      Canvas shown = GameEngine.canvas;
      // With platform null and full-canvas mode off, the factory is expected to build the other
      // canvas and leave the mode off.
      GameEngine.platform = null;
      GameEngine.fullCanvasMode = false;
      Canvas generic = new CanvasFactory().createCanvas();
      try {
         assertTrue( generic instanceof a );
         assertFalse( GameEngine.fullCanvasMode );
         GameEngine.canvas = generic;
         RaceGame.upHeld = false;
         // The key code comes from the canvas's own mapping of the UP game action, so the game
         // must read it as a game action, not as a fixed code.
         key( "keyPressed" , generic.getKeyCode( Canvas.UP ) );
         assertTrue( "the up arrow reaches the game as a game action" , RaceGame.upHeld );
         key( "keyReleased" , generic.getKeyCode( Canvas.UP ) );
         assertFalse( RaceGame.upHeld );
      } finally {
         GameEngine.canvas = shown;
         GameEngine.platform = platform;
         GameEngine.fullCanvasMode = true;
      }
   }
}
