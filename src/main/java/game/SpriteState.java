/*
 * Mutable record of per-sprite state: timing, colour channels, a tile grid, a clip box, positions
 * and velocities, animations, counters and flags. Every field is package-visible and is read and
 * written directly by callers.
 */
package game;

final class SpriteState {
   int phase;
   int index;
   /**
    * Only startTime, repeats, duration and delay get explicit initial values: 0, 1, 1000 and 0.
    * Every other field starts at Java's zero, false or null.
    */
   int startTime = 0;
   int repeats = 1;
   int duration = 1000;
   int delay = 0;
   int endTime;
   int red;
   int green;
   int blue;
   int alpha;
   int level;
   int rows;
   int cols;
   boolean visible;
   Bubble[] tiles;
   short tileW;
   int tileH;
   Bubble tileset;
   short clipX;
   short clipY;
   short clipW;
   short clipH;
   int pointX;
   int pointY;
   int targetX;
   int targetY;
   int startX;
   int startY;
   boolean flipped;
   int angle;
   Sprite leftAnim;
   Sprite rightAnim;
   Sprite[] animList;
   int score;
   boolean blinking;
   int hp;
   int mp;
   int gold;
   int lives;
   int timer;
   int counter;
   int[] data;
   boolean active;
   int width;
   int height;
   int state;
   int mode;
   int variant;
   int option;
   int frame;
   int tick;
   int maxTicks;
   int param;
   int speed;
   int spin;
   int spread;
   int stretch;
   int remaining;
   int transition;
   int partnerIndex;
   int extraCount;
   int warningLevel;
   int sideLinks;
   int tileOffset;
   int scrollX;
   int scrollSpeed;
   int angularSpeed;
   int velX;
   int velY;
   int x;
   int y;
   int primaryColor;
   int secondaryColor;
   int level2;
   int altColour1;
   int altColour2;
   int bubblesAdded;
   int bubblesAddedTotal;
   boolean spriteStateBool1;
   Bubble topBubble;
   Sprite overlaySprite;

   /**
    * Sets nothing beyond the field initialisers; callers fill in the rest after construction.
    */
   SpriteState() {}
}
