/*
 * Job that starts the subclass's RootService and keeps itself running until a local
 * "ROOT_JOB_SERVICE_FINISHED" broadcast arrives. onStartJob saves the parameters, starts the
 * service and registers finishReceiver. That receiver then unregisters itself and calls
 * jobFinished with the saved parameters. If the scheduler stops the job first, onStopJob
 * unregisters the receiver and asks for a reschedule.
 */
package org.linphone;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import unnamed.BroadcastSender;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class RootJobService extends JobService {

    public static final Companion companion = new Companion(null);

    /**
     * Saved in onStartJob so that finishReceiver can pass it to jobFinished.
     */
    private JobParameters jobParameters;
    private final BroadcastReceiver finishReceiver;

    public final JobParameters getJobParameters() {
        return this.jobParameters;
    }

    public RootJobService() {
        this.finishReceiver = (BroadcastReceiver) new BroadcastReceiver() {

            /* to be called when the service is finished */
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                Log.d("doze", "rootservice received broadcast finished");
                // The receiver unregisters itself before finishing, so each registration ends the
                // job at most once.
                BroadcastSender.getInstance(context).unregisterReceiver((BroadcastReceiver) this);
                RootJobService.this.jobFinished(RootJobService.this.getJobParameters(), false);
            }
        };
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        Log.d("doze", "rootservicce job started!");

        try {
            // If startService throws IllegalStateException, the receiver is never registered, and
            // returning false ends the job at once.
            this.startService(new Intent((Context) this, getRootServiceClass()));

            /* register the finish receiver so we can know when the rootservice is finished */
            BroadcastSender.getInstance((Context) this).registerReceiver(this.finishReceiver,
                    new IntentFilter("org.linphone.RootJobService.ROOT_JOB_SERVICE_FINISHED"));
        } catch (IllegalStateException e) {
            Log.d("doze", "rootservice experienced crash but just ignore this");
            return false;
        }
        // Returning true keeps the job running until finishReceiver calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("doze", "rootservice job finished!");
        BroadcastSender.getInstance((Context) this).unregisterReceiver(this.finishReceiver);
        // Returning true asks the scheduler to run the job again later.
        return true;
    }

    protected abstract Class<? extends RootService> getRootServiceClass();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
