package app.tasks;

/** Stand-in for Play services' RuntimeExecutionException: a failed task's exception as the cause. */
public class TaskExecutionException extends RuntimeException {
    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
