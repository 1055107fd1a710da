/*
 * Holds two fixed string resource ids as int constants for alert code to share.
 */
package app.res;

/**
 * The strings every alert uses: the default title and the OK button, the same two that
 * app.bytes.DialogUtils shows.
 */
public abstract class ResStrings {
    public static final int DEFAULT_TITLE = 2131755078;
    public static final int OK = 2131755267;
}
