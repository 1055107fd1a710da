package failures;

/**
 * The request could not be sent.
 */
public class SendFailure extends Failure {
}
