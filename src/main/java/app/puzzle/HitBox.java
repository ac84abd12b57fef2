/*
 * Holds a rectangle and a mode value, and tests points against it with strict bounds. Static
 * helpers read a resource at the path built by GameScreen.resourcePath. They skip offset bytes,
 * then return either count raw bytes or count big-endian shorts.
 */
package app.puzzle;

import java.io.IOException;
import java.io.InputStream;

public class HitBox {
  public int x;
  
  public int y;
  
  public int height;
  
  public int width;
  
  public int mode;
  
  public HitBox() {}
  
  static byte[] readBytes(String name, int offset, int count) throws IOException {
    InputStream inputStream = "".getClass().getResourceAsStream(GameScreen.resourcePath(name));
    byte[] bytes = new byte[count];
    try {
      inputStream.skip(offset);
      inputStream.read(bytes, 0, count);
    } finally {
      inputStream.close();
    }
    return bytes;
  }
  
  static short[] readShorts(String name, int offset, int count) throws IOException {
    InputStream inputStream = "".getClass().getResourceAsStream(GameScreen.resourcePath(name));
    // The offset is counted in bytes, and count shorts need twice as many bytes.
    byte[] bytes = new byte[count << 1];
    try {
      inputStream.skip(offset);
      inputStream.read(bytes, 0, count << 1);
    } finally {
      inputStream.close();
    }
    // Short i comes from bytes 2i (high) and 2i+1 (low), so 0x01,0x02 gives 258. The offset
    // parameter is reused as the loop index.
    short[] shorts = new short[count];
    // Combine byte pairs into big-endian shorts.
    for (offset = 0; offset < count; offset++)
      shorts[offset] = (short)((short)((bytes[offset << 1] & 0xFF) << 8) + (short)(bytes[(offset << 1) + 1] & 0xFF)); 
    return shorts;
  }
  
  HitBox(GameCanvas canvas, int x, int y, int width, int height, int mode) {
    this.x = x;
    this.y = y;
    this.height = height;
    this.width = width;
    this.mode = mode;
  }
  
  /**
   * Edges are excluded: with x=10 and width=20, only px from 11 to 29 hits.
   */
  public boolean contains(int px, int py) {
    return (px > this.x && px < this.x + this.width && py > this.y && py < this.y + this.height);
  }
}
