/*
 * Carries the single Feature of the reply in value, null until set.
 */
package responses;

import model.Feature;

/**
 * Reply of POST feature.
 */
public class FeatureResponse {
    public Feature value;
}
