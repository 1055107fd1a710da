package failures;

/**
 * The device answered with an error status.
 */
public class ErrorFailure extends Failure {
}
