/*
 * Runs the messaging login as a scheduled job. onStartJob stores the job parameters, starts the
 * subclass's messaging service with stored credentials and the parameters, and waits for a local
 * broadcast announcing completion. The receiver then unregisters itself and calls jobFinished with
 * the stored parameters. If the system stops the job first, onStopJob unregisters the receiver
 * instead.
 */
package com.welsanor.messaging.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import unnamed.Logger2;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.ProfileStore;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class FrsipMessagingJobService extends JobService {
    public static final Companion Companion = new Companion();
    /**
     * Set at each start and read by the completion receiver, so it refers to the most recently
     * started job.
     */
    private JobParameters jobParameters;
    protected abstract Class<? extends FrsipMessagingService> getMessagingServiceClass();

    /**
     * This receiver listens to the [FrsipMessagingService] service to broadcast when it's finished.
     */
    private final BroadcastReceiver messagingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("doze", "messaging received broadcast finished");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // Passing false tells the scheduler not to reschedule this job.
            jobFinished(getJobParameters(), false);
        }
    };

    @Override
    public boolean onStartJob(final JobParameters params) {
        jobParameters = params;
        Logger2.log("messaging job started!");
        // If startService throws an IllegalStateException, the receiver is never registered. The
        // job is then reported as finished right away.
        try {
            //start the service
            Intent intent = new Intent(this, getMessagingServiceClass());
            intent.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
            intent.putExtra("com.welsanor.messaging.services.MessagingService.username", ProfileStore.getUsername(this));
            intent.putExtra("com.welsanor.messaging.services.MessagingService.password", ProfileStore.getPassword(this));
            intent.putExtra("com.welsanor.messaging.services.MessagingService.address", ProfileStore.getAddress(this));
            intent.putExtra("com.welsanor.messaging.services.MessagingService.INTENT_EXTRA_JOB_SERVICE", params);
            startService(intent);

            //register the messaging receiver
            LocalBroadcastManager.getInstance(this).registerReceiver(messagingFinishedReceiver,
                    new IntentFilter("com.welsanor.messaging.services.FrsipMessagingJobService.MESSAGING_JOB_SERVICE_FINISHED"));
        } catch (IllegalStateException ex) {
            Logger2.log("messaging experienced crash but just ignore this");
            // Returning false tells the scheduler no work remains, so it does not wait for
            // jobFinished.
            return false;
        }

        // True keeps the job running until the receiver calls jobFinished or the system calls
        // onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("doze","messagingjob finished!");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagingFinishedReceiver);
        // Returning true asks the scheduler to reschedule the job after it was stopped.
        return true;
    }

    public final JobParameters getJobParameters() {
        return this.jobParameters;
    }

    /**
     * Holds no members, and the private constructor means the static field is its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
