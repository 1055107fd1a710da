package app.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Stand-in for Play services' task implementation: completed once with a result, an exception or a
 * cancel; each listener runs on its executor once the task is complete.
 */
public class TaskSink extends Task {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private Object result;
    private Exception exception;

    @Override
    public synchronized Object getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (canceled) throw new CancellationException("Task is already canceled.");
        if (exception != null) throw new TaskExecutionException(exception);
        return result;
    }

    @Override
    public void addResultListener(Executor executor, ResultListener listener) {
        whenComplete(executor, () -> {
            if (!canceled && exception == null) listener.onResult(result);
        });
    }

    @Override
    public void addErrorListener(Executor executor, ErrorListener listener) {
        whenComplete(executor, () -> {
            if (exception != null) listener.onError(exception);
        });
    }

    @Override
    public void addCancelListener(Executor executor, CancelListener listener) {
        whenComplete(executor, () -> {
            if (canceled) listener.onCancel();
        });
    }

    public void setResult(Object result) {
        complete(result, null, false);
    }

    /**
     * A null exception is accepted here, and the task then counts as succeeded with a null result;
     * Play services instead rejects a null exception.
     */
    public void setException(Exception exception) {
        complete(null, exception, false);
    }

    public void setCanceled() {
        complete(null, null, true);
    }

    private void whenComplete(Executor executor, Runnable listener) {
        Runnable run = () -> executor.execute(listener);
        synchronized (this) {
            if (!complete) {
                waiting.add(run);
                return;
            }
        }
        run.run();
    }

    private void complete(Object result, Exception exception, boolean canceled) {
        List<Runnable> listeners;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable listener : listeners) listener.run();
    }
}
