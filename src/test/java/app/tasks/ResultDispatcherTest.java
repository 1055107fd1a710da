/*
 * Checks that a ResultDispatcher scheduled on a source task passes the source's result to a
 * continuation. It then copies the outcome of the task the continuation returns into a separate
 * TaskSink. Each case is traced to what the sink's getResult does: a success returns the value, a
 * failure or a throwing or null-returning continuation throws TaskExecutionException with the
 * cause, and a cancel throws CancellationException.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class ResultDispatcherTest {

    private static TaskSink done(Object result) {
        TaskSink task = new TaskSink();
        task.setResult(result);
        return task;
    }

    private static TaskSink run(Task source, Continuation continuation) {
        TaskSink sink = new TaskSink();
        // The dispatcher is built around the sink it will complete, and schedule then attaches it
        // to the source. run returns that sink, not the continuation's task.
        new ResultDispatcher(TaskExecutors.executor, continuation, sink).schedule(source);
        return sink;
    }

    @Test
    public void continuationResultReachesTheSink() {
        Object[] seen = new Object[1];
        TaskSink later = new TaskSink();
        TaskSink sink = run(done(2), result -> { seen[0] = result; return later; });
        // The returned task completes only here, after schedule. The sink's value of 20 therefore
        // shows that the dispatcher waits on that task, not just on the source.
        later.setResult(20);

        assertEquals(2, seen[0]);
        assertEquals(20, sink.getResult());
    }

    @Test
    public void failuresAndCancelsReachTheSink() {
        IOException cause = new IOException("lost");
        TaskSink failed = new TaskSink();
        failed.setException(cause);
        TaskSink canceled = new TaskSink();
        canceled.setCanceled();

        // a failed source is unwrapped to its own exception
        TaskExecutionException error = assertThrows(TaskExecutionException.class, () -> run(failed, result -> done(1)).getResult());
        assertEquals(cause, error.getCause());
        // a continuation that throws, or returns no task, fails the sink
        assertEquals(cause, assertThrows(TaskExecutionException.class, () -> run(done(1), result -> { throw cause; }).getResult()).getCause());
        assertTrue(assertThrows(TaskExecutionException.class, () -> run(done(1), result -> null).getResult()).getCause() instanceof NullPointerException);
        // a canceled source or returned task cancels the sink
        assertThrows(CancellationException.class, () -> run(canceled, result -> done(1)).getResult());
        assertThrows(CancellationException.class, () -> run(done(1), result -> canceled).getResult());
    }
}
