package com.nokia.mid.sound;

/**
 * Plain stand-in for Nokia's tone player, a device that no registry serves: it takes the tunes
 * and plays nothing.
 */
public class Sound {
   public static final int FORMAT_TONE = 1;
   public static final int SOUND_PLAYING = 0;

   /** The state of a player that plays nothing */
   private static final int SOUND_STOPPED = 1;

   public Sound( byte[] data , int type ) {
   }

   public void init( byte[] data , int type ) {
   }

   public void play( int loop ) {
   }

   public int getState() {
      return SOUND_STOPPED;
   }

   /**
    * One tone at a time.
    */
   public static int getConcurrentSoundCount( int type ) {
      return 1;
   }
}
