package failures;

/**
 * The device answered with a status the app does not know.
 */
public class UnknownFailure extends Failure {
}
