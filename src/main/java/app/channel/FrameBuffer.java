/*
 * Collects received bytes in a fixed-size buffer and reads frames shaped as a command byte, an
 * unsigned length byte, then that many payload bytes. Bytes go in through append. parse reads from
 * the start of the buffer and returns null until the whole frame has arrived. clear empties the
 * buffer for the next frame.
 */
package app.channel;

import protocol.FeatureSpec;
import protocol.FrameParser;

import java.util.Arrays;

public class FrameBuffer
  implements 
    FrameParser
{
  protected static final String TAG = "b";


  /**
   * Read only when a buffer is constructed, so changing it later does not resize buffers that
   * already exist.
   */
  public static int maxLength = 1000;


  protected final byte[] buffer;

  protected byte[] scratch;


  protected int length;


  public FrameBuffer() {

    buffer = new byte[maxLength];
    
    scratch = new byte[maxLength];

    clear();
  }



  /**
   * When the buffer is full, the oldest byte is shifted out and the new byte takes the last slot,
   * so length stays at maxLength.
   */
  public void append(byte data) {
    
    if (length == maxLength) {
      shiftBuffer();
    } else {
      this.length += 1;
    }
    
    this.buffer[this.length - 1] = data;
  }



  public FeatureSpec parse() {

    try {
      // the length byte has not arrived yet
      if (this.length < 2)
        return null;

      byte[] command = new byte[]{ buffer[0] };

      byte[] length = new byte[]{ buffer[1] };

      // The length byte is unsigned: 0 to 255 payload bytes.
      int total = length[0] & 0xFF;

      if (total == 0)
        return new FeatureSpec(command, length, null);

      byte[] payload = readBytes(2, total);
      if (payload == null)
        return null;

      return new FeatureSpec(command, length, payload);
    } catch (Exception ex) { return null; }
  }



  /**
   * Returns null unless every requested byte has been received. For example, with 5 bytes
   * received, readBytes(2, 4) needs index 5 and gets null.
   */
  protected byte[] readBytes(int start, int length) {
    
    // only bytes that have been received so far can be read
    boolean invalidIndex = start + length > this.length;
    if (invalidIndex)
      return null;

    byte[] result = new byte[length];
    
    for (int index=0, i=start; ((i<start+length) && (index<length)); index++, i++) {
      result[index] = buffer[i];
    }

    return result;
  }



  public void clear() {
    Arrays.fill(buffer, (byte)0);
    length = 0;
  }



  public void shiftBuffer() {
    for (int a=0;a<length - 1;a++)
      buffer[a] = buffer[a+1];
  }


}
