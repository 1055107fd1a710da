/*
 * Links a continuation to a TaskSink: schedule runs a ContinuationTask for the finished task on
 * the given executor, and the result, error and cancel callbacks copy the outcome of the
 * continuation's returned task into the sink.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ResultDispatcher implements ResultListener, ErrorListener, CancelListener, TaskScheduler {
    private final Executor executor;
    /**
     * Package-private so that ContinuationTask can call the continuation directly.
     */
    final Continuation continuation;
    private final TaskSink sink;

    public ResultDispatcher(Executor executor, Continuation continuation, TaskSink taskSink) {
        this.executor = executor;
        this.continuation = continuation;
        this.sink = taskSink;
    }

    @Override
    public final void onResult(Object data) {
        this.sink.setResult(data);
    }

    @Override
    public final void schedule(Task next) {
        this.executor.execute(new ContinuationTask(this, next));
    }

    @Override
    public final void onCancel() {
        this.sink.setCanceled();
    }

    @Override
    public final void onError(Exception error) {
        this.sink.setException(error);
    }
}
