/*
 * Runs on the ResultDispatcher's executor: it passes the finished task's result to the
 * dispatcher's continuation, then registers the dispatcher on the returned task, so that task's
 * result, error or cancellation reaches the dispatcher's sink. Any failure in the continuation is
 * reported to the dispatcher instead of being thrown from run.
 */
package app.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinuationTask implements Runnable {
    private final ResultDispatcher owner;
    private final Task result;

    ContinuationTask(ResultDispatcher resultDispatcher, Task task) {
        this.owner = resultDispatcher;
        this.result = task;
    }

    // Applies the continuation to the finished task's result and forwards the outcome of the returned task.
    public final void run() {
        Task result;
        try {
            result = this.owner.continuation.then(this.result.getResult());
        } catch (TaskExecutionException e) {
            // The wrapper is unwrapped: its cause is reported when it is an Exception, otherwise
            // the wrapper itself is, so a cause that is an Error arrives still wrapped.
            if (e.getCause() instanceof Exception) {
                this.owner.onError((Exception) e.getCause());
                return;
            } else {
                this.owner.onError(e);
                return;
            }
        } catch (CancellationException e) {
            this.owner.onCancel();
            return;
        } catch (Exception e) {
            this.owner.onError(e);
            return;
        }
        // A null continuation result is reported as an error rather than thrown.
        if (result == null) {
            this.owner.onError(new NullPointerException("Continuation returned null"));
            return;
        }
        // The listeners run on the shared TaskExecutors executor, not on the dispatcher's own
        // executor.
        Executor executor = TaskExecutors.executor;
        result.addResultListener(executor, this.owner);
        result.addErrorListener(executor, this.owner);
        result.addCancelListener(executor, this.owner);
    }
}
