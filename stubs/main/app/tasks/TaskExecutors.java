package app.tasks;

import java.util.concurrent.Executor;

/** Stand-in for Play services' internal TaskExecutors: the executor that runs a listener at once. */
public final class TaskExecutors {
    public static final Executor executor = Runnable::run;
}
