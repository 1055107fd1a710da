/*
 * Transport hands each outgoing frame to it before writing the bytes.
 */
package protocol;

/**
 * Turns a frame into the bytes a transport writes.
 */
public interface FrameCodec {
    byte[] encode(FeatureSpec featureSpec);
}
