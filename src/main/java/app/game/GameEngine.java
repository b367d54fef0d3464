package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * GameEngine – MIDP 1.0 / Series 40 compatible.
 * Manages the game loop, input handling, and rendering.
 */
final class GameEngine implements Runnable {
   /**
    * Set by paint on every repaint. The draw helpers do nothing until the first paint has
    * happened.
    */
   private static Graphics graphics = null;
   private static Font font = null;
   /** Height of a line of text, as determined for rendering */
   public static int lineHeight = 8;
   /** The MIDlet that instantiated this object, and hence has control over this object */
   public wwMain midlet = null;
   private static RaceGame gameState = null;
   /** Indicates whether the game loop should keep running, or finish and wrap up */
   private volatile boolean stopped = false;
   /** Whether the game is running on a Nokia FullCanvas */
   static boolean fullCanvasMode = false;
   /** Reference to the graphical canvas on which all activities are drawn */
   static Canvas canvas = null;
   /** This will contain the platform on which the game is being run */
   public static String platform = null;
   /**
    * Its parity decides which ticks are drawn when not on a FullCanvas.
    */
   private static long frameCounter = 0L; // global tick counter of the game loop

   /**
    * Constructor
    */
   GameEngine() {
      // Read here, before CanvasFactory is built, because the factory probes for FullCanvas only
      // when this is not null.
      platform = System.getProperty("microedition.platform");
   }

   /**
    * Initializes the game loop and loads basic and global data.
    */
   final void init( wwMain midlet, Canvas canvas ) {
      this.midlet = midlet;

      // Static, so the key handlers, getWidth and getHeight all read it. None of them may run
      // before init.
      this.canvas = canvas;

      // Line height is the bold small system font height less 2, so a 14 px font gives 12.
      lineHeight = ( font = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_BOLD , Font.SIZE_SMALL ) ).getHeight() - 2;

      // Created before the thread starts, so the first tick already updates it.
      gameState = new RaceGame( this );

      new Thread( this ).start();
   }

   /**
    * Signals the running thread to stop running its loop.
    */
   public final void stop() {
      // Volatile so the loop thread sees the change. The loop checks it about every 10 ms.
      stopped = true;
   }

   /**
    * Returns the current width of the game's display canvas.
    */
   public static int getWidth() {
      return canvas.getWidth();
   }

   /**
    * Returns the current height of the game's display canvas.
    */
   public static int getHeight() {
      return canvas.getHeight();
   }

   /**
    * Where the actual game loop lives. The game ticks every 100 ms; on a FullCanvas every tick is
    * repainted, otherwise only every other tick.
    */
   public final void run() {
      long nextTick = System.currentTimeMillis();

      while( !stopped ) {
         long currentTime = 0L;

         // Late ticks are not made up. The next tick is 100 ms after this one actually ran, so a
         // tick run at 1105 instead of 1100 moves the next one to 1205.
         if( ( currentTime = System.currentTimeMillis() ) >= nextTick ) {
            // Counting before update makes the first tick odd, so on a plain Canvas it is not
            // drawn.
            ++frameCounter;

            if( null != gameState ) gameState.update();

            // Without a FullCanvas only every other tick is drawn.
            boolean shouldRepaint = fullCanvasMode || (frameCounter & 1) == 0;
            if( shouldRepaint ) {
               canvas.repaint();
               // serviceRepaints waits for the pending paint, so update and render never overlap
               // from this thread.
               canvas.serviceRepaints();
            }

            // Next tick in 100 ms.
            nextTick = currentTime + 100;
         }

         try {
            // The 10 ms sleep sets how late a tick can start.
            Thread.sleep( 10L );
         } catch( InterruptedException ie ) {
         }
      }
   }

   /**
    * Callback mechanism that passes key-released events to the proper fields and methods of the game.
    */
   static void handleKeyReleased( int keyCode ) {
      // Both switches run for every key. Where 2, 4, 6 or 8 map to game actions, one key sets both
      // a digit flag and a direction flag.
      int keyAction = canvas.getGameAction( keyCode );

      switch( keyCode ) {
         case Canvas.KEY_POUND: // 35
            RaceGame.poundHeld = false;
            // Only release flags are set for # and 0. Key 0 has no press handling at all.
            RaceGame.poundReleased = true;
            break;
         case Canvas.KEY_NUM0: // 48
            RaceGame.key0Released = true;
            break;
         case Canvas.KEY_NUM2: // 50
            RaceGame.key2Held = false;
            break;
         case Canvas.KEY_NUM4: // 52
            RaceGame.key4Held = false;
            break;
         case Canvas.KEY_NUM6: // 54
            RaceGame.key6Held = false;
            break;
         case Canvas.KEY_STAR: // 42
            RaceGame.starHeld = false;
            break;
         case Canvas.KEY_NUM8: // 56
            RaceGame.key8Held = false;
            break;
      }

      switch( keyAction ) {
         case Canvas.UP:
            // On a FullCanvas the h class tracks arrows from raw key codes, so direction game
            // actions are ignored here.
            if( !fullCanvasMode ) RaceGame.upHeld = false;
            break;
         case Canvas.DOWN:
            if( !fullCanvasMode ) RaceGame.downHeld = false;
            break;
         case Canvas.LEFT:
            if( !fullCanvasMode ) RaceGame.leftHeld = false;
            break;
         case Canvas.RIGHT:
            if( !fullCanvasMode ) RaceGame.rightHeld = false;
            break;
         case Canvas.FIRE:
            // Fire is tracked in both canvas modes.
            RaceGame.selectHeld = false;
            break;
      }
   }

   /**
    * Callback mechanism that passes key-pressed events to the proper fields and methods of the game.
    */
   static void handleKeyPressed( int keyCode ) {
      int keyAction = canvas.getGameAction( keyCode );

      switch( keyCode ) {
         case Canvas.KEY_POUND: // 35
            RaceGame.poundHeld = true;
            RaceGame.poundPressed = true;
            break;
         case Canvas.KEY_NUM2: // 50
            RaceGame.key2Held = true;
            RaceGame.key2Pressed = true;
            break;
         case Canvas.KEY_NUM4: // 52
            RaceGame.key4Held = true;
            RaceGame.key4Pressed = true;
            break;
         case Canvas.KEY_NUM6: // 54
            RaceGame.key6Held = true;
            RaceGame.key6Pressed = true;
            break;
         case Canvas.KEY_STAR: // 42
            RaceGame.starHeld = true;
            RaceGame.starPressed = true;
            break;
         case Canvas.KEY_NUM8: // 56
            RaceGame.key8Held = true;
            RaceGame.key8Pressed = true;
            break;
      }

      switch( keyAction ) {
         case Canvas.UP:
            if( !fullCanvasMode ) {
               RaceGame.upHeld = true;
               RaceGame.upPressed = true;
            }
            break;
         case Canvas.DOWN:
            if( !fullCanvasMode ) {
               RaceGame.downHeld = true;
               RaceGame.downPressed = true;
            }
            break;
         case Canvas.LEFT:
            // The key-code switch above has already set key4Held, so where 4 maps to LEFT the same
            // press does not also steer left.
            if( !fullCanvasMode && !RaceGame.key4Held && !RaceGame.key4Pressed ) {
               RaceGame.leftHeld = true;
               RaceGame.leftPressed = true;
            }
            break;
         case Canvas.RIGHT:
            if( !fullCanvasMode ) {
               RaceGame.rightHeld = true;
               RaceGame.rightPressed = true;
            }
            break;
         case Canvas.FIRE:
            RaceGame.selectHeld = true;
            break;
      }

      // Called on the thread that delivers key events, not on the game loop thread.
      if( null != gameState ) gameState.tick();
   }

   /**
    * Draws the game's graphics to the game's display canvas.
    */
   static void paint( Graphics graphics ) {
      // Kept for the draw helpers, which draw correctly only while render runs inside this paint.
      GameEngine.graphics = graphics;
      graphics.setFont( font );
      if( null != gameState ) gameState.render( graphics );
   }

   /**
    * Draws the given text in color1, with a drop shadow in color2, at the specified location. The provided
    * anchor governs how this text appears relative to the specified x and y.
    */
   static void drawShadowedTextAt( String text , int x , int y , int color1 , int color2 , int anchor ) {
      if( null != graphics ) {
         graphics.setColor( color2 );
         // The shadow is drawn first, one pixel down and right, so the text lands on top of it.
         graphics.drawString( text , x + 1 , y + 1 , anchor ); // Draw the drop shadow
         graphics.setColor( color1 );
         graphics.drawString( text , x , y , anchor ); // Draw the actual text
      }
   }

   /**
    * Draws the given text in color1, with a drop shadow in color2, with its top left corner at the given location.
    */
   static void drawShadowedText( String text , int x , int y , int color1 , int color2 ) {
      if( null != graphics ) {
         graphics.setColor( color2 );
         graphics.drawString( text , x + 1 , y + 1 , Graphics.TOP | Graphics.LEFT ); // Draw the drop shadow
         graphics.setColor( color1 );
         graphics.drawString( text , x , y , Graphics.TOP | Graphics.LEFT ); // Draw the actual text
      }
   }

   /**
    * Draws the given text with a drop shadow in color1. When swapped, the text is drawn one pixel lower in
    * color2; otherwise it is drawn in color3.
    */
   static void drawOutlinedText( String text , int x , int y , int color1 , int color2 , int color3 , boolean swap ) {
      // Swap moves the text down one pixel and colours it color2. The shadow is color1 either way.
      if( swap )
         drawShadowedTextAt( text , x , y + 1 , color2 , color1 , Graphics.TOP | Graphics.LEFT );
      else
         drawShadowedTextAt( text , x , y , color3 , color1 , Graphics.TOP | Graphics.LEFT );
   }

   /**
    * Draws the given text in color1, with a drop shadow in color2, horizontally centered at the given y coordinate.
    */
   static void drawCenteredText( String text , int y , int color1 , int color2 ) {
      if( null != graphics ) {
         if( null != font ) {
            // Centred on RaceGame.viewWidth, not the canvas width. A view 128 wide with 40 px of
            // text gives x 44.
            final int x = ( RaceGame.viewWidth - font.stringWidth( text ) ) >> 1;
            graphics.setColor( color2 );
            graphics.drawString( text , x + 1 , y + 1 , Graphics.TOP | Graphics.LEFT ); // Draw the drop shadow
            graphics.setColor( color1 );
            graphics.drawString( text , x , y , Graphics.TOP | Graphics.LEFT ); // Draw the actual text
         }
      }
   }

   /**
    * Draws a gauge bar of the given height whose length is the given value scaled from maxValue to the given width.
    */
   public static void drawGauge( int posX , int posY , int width , int height , int value , int maxValue , int color ) {
      // A value of 0 or less draws nothing.
      if( value > 0 ) {
         // Fixed point: width is scaled by a million before dividing, so the ratio keeps its
         // precision. For width 50, max 200 and value 30: 50,000,000 / 200 = 250,000, times 30 =
         // 7,500,000, divided by a million = 7 px.
         int w = 1000000;
         // maxValue must not be 0, and width times a million must fit in an int, so width must
         // stay under 2148.
         int x = ( value * ( ( width * w ) / maxValue ) ) / w;
         // A value above maxValue gives more than width pixels, and then nothing is drawn.
         if( x > 0 && x <= width ) fillRectColor( posX , posY , x , height , color );
      }
   }

   /**
    * Fills a rectangle at the given location with the given dimensions and color.
    */
   static void fillRectColor( int x , int y , int width , int height , int color ) {
      if( null != graphics ) {
         graphics.setColor( color );
         graphics.fillRect( x , y , width , height );
      }
   }
}
