package failures;

/**
 * The reply could not be parsed.
 */
public class ResponseFailure extends Failure {
}
