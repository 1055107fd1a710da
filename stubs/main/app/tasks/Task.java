package app.tasks;

import java.util.concurrent.Executor;

/** Stand-in for Play services' Task: an operation's outcome and the listeners told of it. */
public abstract class Task {
    /** The result; throws TaskExecutionException when the task failed, CancellationException when canceled. */
    public abstract Object getResult();

    public abstract void addResultListener(Executor executor, ResultListener listener);

    public abstract void addErrorListener(Executor executor, ErrorListener listener);

    public abstract void addCancelListener(Executor executor, CancelListener listener);
}
