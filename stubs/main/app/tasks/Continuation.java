package app.tasks;

/** Stand-in for Play services' SuccessContinuation: the task that follows a successful result. */
public interface Continuation {
    Task then(Object result) throws Exception;
}
