package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Plain stand-in for Nokia's FullCanvas, which no registry serves: a Canvas that fills the whole
 * screen, with Nokia's key codes (the emulator's too).
 */
public abstract class FullCanvas extends Canvas {
   public static final int KEY_UP_ARROW = -1;
   public static final int KEY_DOWN_ARROW = -2;
   public static final int KEY_LEFT_ARROW = -3;
   public static final int KEY_RIGHT_ARROW = -4;
   public static final int KEY_SOFTKEY1 = -6;

   /**
    * Constructor. Takes the whole screen.
    */
   protected FullCanvas() {
      setFullScreenMode( true );
   }
}
