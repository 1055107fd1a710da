/*
 * Declares one call that returns a user-agent string; UserAgentPublisher implements it.
 */
package component;

public interface UserAgentProvider {
    String getUserAgent();
}
