/*
 * Holds the two frames a feature read or a machine state reply carries; each Frame keeps its hex
 * text in data, and each field stays null until set.
 */
package responses;

/**
 * Reply of the feature reads and of the machine state: a device frame as hex text.
 */
public class FeatureListResponse {
    private Frame state;
    private Frame features;

    public Frame getState() {
        return state;
    }

    public Frame getFeatures() {
        return features;
    }

    public static class Frame {
        private String data;

        public String getData() {
            return data;
        }
    }
}
