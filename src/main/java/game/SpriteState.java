package game;

final class SpriteState {
   int phase;
   int index;
   /**
    * The defaults mean one repeat of 1000 with no delay; every other field starts at zero, false
    * or null.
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
   Tile[] tiles;
   short tileW;
   short tileH;
   Tile tileset;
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
   Anim leftAnim;
   Anim rightAnim;
   Anim[] animList;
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
   int posX;
   int posY;
   int width;
   int height;

   SpriteState() {}
}
