package failures;

/**
 * Why a request failed; the subclass tells the reason.
 */
public class Failure extends Exception {
}
