package app.game;

/**
 * One slot for a car, a particle or a floating label. Slots are reused: a life of 0 marks the slot
 * free, and -1 means the thing never expires.
 */
final class Actor {
   /** What this thing is: the car's type for a car; 0 dust, 1 sparks, 2 splash, 3 cone or 10 label otherwise */
   protected byte kind;

   /** Whether this thing may move along x this frame */
   protected byte canMoveX;

   /** Frames this thing has left: 0 for a free slot, -1 for ever */
   protected int life;

   /** How much the speed changes each frame under throttle */
   protected byte acceleration;

   /** The highest speed along either axis */
   protected byte maxSpeed;

   /** How well this thing resists attacks */
   protected byte defense;

   /** Whether this thing may move along y this frame */
   protected byte canMoveY;

   /** 1 to speed up along the heading, -1 to slow down, 0 to roll */
   protected byte throttle;

   /** Speed along x */
   protected byte xSpeed;

   /** Speed along y */
   protected byte ySpeed;

   /** Speed up off the ground */
   protected byte zSpeed;

   /** How fast the heading turns by itself, after a knock */
   protected byte spin;

   /** How much speed the surface takes off every fourth frame */
   protected byte friction;

   /** The direction this thing faces, 0 to 15 clockwise from north */
   protected byte heading;

   /** How aggressively this thing acts */
   protected byte aiMode;

   /** The number of frames in this thing's animation */
   protected byte frameCount;

   /** The number of game frames each animation frame lasts */
   protected byte frameDelay;

   /** The direction of this thing */
   protected byte direction;

   /** How much zSpeed falls each frame */
   protected byte gravity;

   /** The current animation frame */
   protected int frame;

   /** The x coordinate of this thing's centre */
   protected int x;

   /** The y coordinate of this thing's bottom */
   protected int y;

   /** How high this thing is off the ground */
   protected int z;

   /** The width of this thing */
   protected int width;

   /** The height of this thing */
   protected int height;

   /** The label that appears near this thing */
   protected String label;

   protected byte state = 0;

   /**
    * Constructor
    */
   Actor( byte index ) {
      // A new actor is kind 0 with x movement off. Every field not set here keeps Java's zero
      // default, so life is 0 and the slot starts out free.
      kind = 0;
      canMoveX = 0;
   }
}
