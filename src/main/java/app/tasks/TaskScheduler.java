/*
 * One-method hook for handing over a task; ResultDispatcher implements it by running a
 * continuation.
 */
package app.tasks;

interface TaskScheduler {
    void schedule(Task task);
}
