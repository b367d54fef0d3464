package app.game;

final class Actor {
   /** Whether this thing is facing left or right */
   protected byte facing;

   /** Whether this thing is moving currently */
   protected byte moving;

   /** Is this thing currently "hit," ie undergoing damage, etc. */
   protected int timer;

   /** The number of remaining hit points this thing has */
   protected byte hitPoints;

   /** Attack power rating of this thing */
   protected byte attackPower;

   /** How well this thing resists attacks */
   protected byte defense;

   /** How fast this thing moves in any direction */
   protected byte speed;

   /** Whether and how fast this thing is jumping */
   protected byte jumpState;

   /** The frame currently appearing in the sprite/animation */
   protected byte animFrame;

   /** How fast this thing moves when jumping/dropping */
   protected byte animSpeed;

   /** Current weapon type of this thing */
   protected byte weaponType;

   /** Current ammo status of this thing */
   protected byte ammo;

   /** Armor enhancement of this thing */
   protected byte armor;

   /** The team this thing belongs to */
   protected byte team;

   /** How aggressively this thing acts */
   protected byte aiMode;

   /** Whether this thing is still in play/active */
   protected byte alive;

   /** Whether this thing is drawn onscreen */
   protected byte visible;

   /** The direction of this thing */
   protected byte direction;

   protected byte flags;

   /** The onscreen width of this thing */
   protected int widthPx;

   /** The onscreen height of this thing */
   protected int heightPx;

   /** The number of pixels this thing is offset horizontally relative to its x coord */
   protected int offsetX;

   /** The number of pixels this thing is offset vertically relative to its y coord */
   protected int offsetY;

   /** The x coordinate of this thing, and the leftmost coordinate as well */
   protected int x;

   /** The y coordinate of this thing, and the topmost coordinate as well */
   protected int y;

   /** The label that appears near this thing */
   protected String label;

   protected byte state = 0;

   /**
    * Constructor
    */
   Actor( byte index ) {
      facing = 0;
      moving = 0;
   }
}
