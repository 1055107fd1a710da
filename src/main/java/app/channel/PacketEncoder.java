/*
 * Turns a frame spec into one byte array: command bytes, then length bytes, then payload bytes. A
 * null payload adds nothing, so only the header is produced.
 */
package app.channel;

import protocol.FeatureSpec;
import protocol.FrameCodec;

public class PacketEncoder
    implements
    FrameCodec {

  @Override
  public byte[] encode(FeatureSpec featureSpec) {
    byte[] result = new byte[
        featureSpec.getCommand().length +
            featureSpec.getLength().length +
            (featureSpec.getPayload() != null ? featureSpec.getPayload().length : 0)];

    // index is the write position across all three sections, so each copy continues where the
    // previous one stopped.
    int index = 0;
    for (int a = 0; a < featureSpec.getCommand().length; a++) {
      result[index] = featureSpec.getCommand()[a];
      index += 1;
    }
    for (int a = 0; a < featureSpec.getLength().length; a++) {
      result[index] = featureSpec.getLength()[a];
      index += 1;
    }

    if (featureSpec.getPayload() != null) {
      for (int a = 0; a < featureSpec.getPayload().length; a++) {
        result[index] = featureSpec.getPayload()[a];
        index += 1;
      }
    }
    return result;
  }

}
