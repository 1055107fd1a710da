/*
 * Fed one byte at a time; clear drops any partly collected frame.
 */
package protocol;

/**
 * Collects received bytes and parses them into a frame, or null while none is complete.
 */
public interface FrameParser {
    void append(byte data);

    FeatureSpec parse();

    void clear();
}
