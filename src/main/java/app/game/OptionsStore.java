package app.game;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages where/how game progress and settings are saved on the device.
 */
final class OptionsStore {
   /** The current state of the game being played by the user */
   private RaceGame gameState = null;

   /** Used to display any errors encountered while attempting to work with the game's storage utility. */
   private Alert alert;

   /**************************************************************************
    * Record store design:
    * 
    * Index Contents
    * 1 difficulty, sound and trail settings, best scores
    * 2 progress in story, total score
    **********************************************************************************/

   /**
    * The RMS repository we are connected to
    */
   private RecordStore recordStore;

   /**
    * Constructor
    */
   OptionsStore( RaceGame gameState ) {
      this.gameState = gameState;
      // One alert is reused for every storage message.
      alert = new Alert( "Warning" );
   }

   /**
    * Opens up the internal RMS and saves the progress of how far the user has progressed through the game.
    */
   public final void saveProgress() {
      // Each public method opens and closes the store once, keeping opens and closes paired.
      openStore();
      writeProgressRecord();
      closeStore();
   }

   /**
    * Opens up the internal RMS and retrieves the progress of how far the user has progressed through the game.
    */
   public final void loadProgress() {
      byte[] status;
      openStore();

      if( recordStore != null ) {
         try {
            // Settings must be added first. RMS hands out record IDs 1, 2, ... in the order
            // records are added, so settings get ID 1 and progress gets ID 2.
            if( recordStore.getNumRecords() == 0 ) writeSettingsRecord();
            // On a fresh store both records are first written from the current in-memory values,
            // so getRecord( 2 ) finds a record.
            if( recordStore.getNumRecords() == 1 ) writeProgressRecord();
            status = recordStore.getRecord( 2 );

            // The level is stored in one signed byte, so only 0 to 127 round-trip.
            RaceGame.savedLevel = RaceGame.levelIndex = status[0];
            // Big-endian. Each byte is masked with 0xff to stop sign extension, so bytes 0, 0, 1,
            // 44 give 256 + 44 = 300.
            RaceGame.totalScore = ( ( status[1] & 0xff ) << 24 ) | ( ( status[2] & 0xff ) << 16 ) | ( ( status[3] & 0xff ) << 8 )
                  | ( status[4] & 0xff );
         } catch( RecordStoreException rse ) {
         }
      }
      closeStore();
   }

   /**
    * Opens up the internal RMS and saves any difficulty, sound, trail, and best-score settings for future game sessions.
    */
   public final void saveSettings() {
      openStore();
      writeSettingsRecord();
      closeStore();
   }

   /**
    * Opens up the internal RMS and loads any difficulty, sound, trail, and best-score settings from a previous game session.
    */
   public final void loadSettings() {
      byte[] settings;

      openStore();
      if( recordStore != null ) {
         try {
            if( recordStore.getNumRecords() == 0 ) writeSettingsRecord();
            settings = recordStore.getRecord( 1 );
            // A record of any other length is ignored, and the current values stay.
            if( settings.length == 15 ) {
               RaceGame.difficulty = settings[0];
               RaceGame.soundOn = settings[1];
               RaceGame.trailsOn = settings[2];

               gameState.bestScore1 = ( ( settings[3] & 0xff ) << 24 ) | ( ( settings[4] & 0xff ) << 16 ) | ( ( settings[5] & 0xff ) << 8 )
                     | ( settings[6] & 0xff );

               gameState.bestScore2 = ( ( settings[7] & 0xff ) << 24 ) | ( ( settings[8] & 0xff ) << 16 ) | ( ( settings[9] & 0xff ) << 8 )
                     | ( settings[10] & 0xff );

               gameState.bestScore3 = ( ( settings[11] & 0xff ) << 24 ) | ( ( settings[12] & 0xff ) << 16 ) | ( ( settings[13] & 0xff ) << 8 )
                     | ( settings[14] & 0xff );
            }
         } catch( RecordStoreException rse ) {
         }
      }
      closeStore();
   }

   /**
    * Opens the RMS repository used for storing options and records.
    */
   private void openStore() {
      try {
         // The true flag creates the store when it does not exist yet.
         recordStore = RecordStore.openRecordStore( "wwr2" , true );
      } catch( RecordStoreException rse ) {
         alert.setString( "Could not access options storage" );
         wwMain.display.setCurrent( alert );
         // A null store makes every following step of the caller skip.
         recordStore = null;
      }
   }

   /**
    * Writes the current progress in the game to the record store.
    */
   private void writeProgressRecord() {
      byte[] status;
      if( recordStore != null ) {
         status = new byte[5];
         status[0] = (byte)RaceGame.savedLevel;
         // Only the low 8 bits survive the byte cast, so >>> and >> give the same byte.
         status[1] = (byte)( RaceGame.totalScore >>> 24 );
         status[2] = (byte)( RaceGame.totalScore >> 16 );
         status[3] = (byte)( RaceGame.totalScore >> 8 );
         status[4] = (byte)( RaceGame.totalScore );
         try {
            // With no records, settings are added first so that progress lands on record ID 2.
            if( recordStore.getNumRecords() == 0 ) {
               writeSettingsRecord();
               recordStore.addRecord( status , 0 , status.length );
            }
            else if( recordStore.getNumRecords() == 1 )
               recordStore.addRecord( status , 0 , status.length );
            else
               recordStore.setRecord( 2 , status , 0 , status.length );
         } catch( RecordStoreException rse ) {
            alert.setString( "Could not save options" );
            wwMain.display.setCurrent( alert );
         }
      }
   }

   /**
    * Writes the current options set by the user into the record store.
    */
   private void writeSettingsRecord() {
      byte[] settings;
      if( recordStore != null ) {
         settings = new byte[15];
         settings[0] = (byte)RaceGame.difficulty;
         settings[1] = (byte)RaceGame.soundOn;
         settings[2] = (byte)RaceGame.trailsOn;

         settings[3] = (byte)( gameState.bestScore1 >>> 24 );
         settings[4] = (byte)( gameState.bestScore1 >> 16 );
         settings[5] = (byte)( gameState.bestScore1 >> 8 );
         settings[6] = (byte)( gameState.bestScore1 );

         settings[7] = (byte)( gameState.bestScore2 >>> 24 );
         settings[8] = (byte)( gameState.bestScore2 >> 16 );
         settings[9] = (byte)( gameState.bestScore2 >> 8 );
         settings[10] = (byte)( gameState.bestScore2 );

         settings[11] = (byte)( gameState.bestScore3 >>> 24 );
         settings[12] = (byte)( gameState.bestScore3 >> 16 );
         settings[13] = (byte)( gameState.bestScore3 >> 8 );
         settings[14] = (byte)( gameState.bestScore3 );
         try {
            if( recordStore.getNumRecords() == 0 )
               recordStore.addRecord( settings , 0 , settings.length );
            else
               recordStore.setRecord( 1 , settings , 0 , settings.length );
         } catch( RecordStoreException rse ) {
            alert.setString( "Could not save options" );
            wwMain.display.setCurrent( alert );
         }
      }
   }

   /**
    * Closes up the record store repository and frees up the memory used for it.
    */
   private void closeStore() {
      if( recordStore != null ) {
         try {
            recordStore.closeRecordStore();
            recordStore = null;
         } catch( RecordStoreException rse ) {
            alert.setString( "Could not close options storage" );
         }
      }
   }
}
