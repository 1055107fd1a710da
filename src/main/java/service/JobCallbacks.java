/*
 * Declares callbacks to handle a service intent, stop work by start id, and report a job finished.
 */
package service;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallbacks {
    void handleServiceIntent(Intent intent);

    boolean stopJobIfNeeded(int startId);

    void scheduleJobFinished(JobParameters jobParameters, boolean needsReschedule);
}
