/*
 * Shows a call-state image on an in-call screen and refreshes it once a second through a chain of
 * AsyncTasks. onResume starts a CallWatcherTask whose background half sleeps one second. Its
 * UI-thread onPostExecute then calls updateCallIndicator and starts the next watcher, as long as
 * the current call is not paused. updateCallIndicator hides the image when there are more calls
 * than the screen height allows. Otherwise it plays an animation while any outgoing call is being
 * set up, and shows a static image once none is. onPause cancels the chain, and onDestroyView also
 * releases drawable callbacks and empties the view tree.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.linphone.InCallActivity;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class CallInProgressFragment extends BaseFragment2 {

    /**
     * Set in onAttach from the host activity; every use checks it for null first.
     */
    private InCallActivity callActivity;
    public ImageView progressView;
    public AnimationDrawable progressAnimation;
    CallWatcherTask watcherTask;
    /**
     * Static, so it is shared by every instance. A watcher that sees it when its one-second wait
     * ends resets it.
     */
    public static boolean stopRequested;
	private View rootView;
    /**
     * Reset to true by onResume, so the first indicator update after resuming always sets the
     * image, even when animationState already matches.
     */
    public boolean firstUpdate=true;
    public int animationState=0; //0=never set 1=animate 2=static image
	
    class CallWatcherTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
        	// A detached fragment has no activity, so the task returns at once without waiting.
        	if (getActivity()==null){
        		return null;
        	}
            // Waits one second and returns, so onPostExecute can update and reschedule. A
            // cancelled task skips the wait.
            if (!isCancelled()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts this sleep and the exception is only printed; a
                    // cancelled AsyncTask then gets onCancelled instead of onPostExecute, so it
                    // schedules no successor.
                    e.printStackTrace();
                }
                if (stopRequested) {
                    stopRequested = false;
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
           // Once the fragment is detached there is nothing to update, and returning here ends the
           // chain.
           if (getActivity()==null){
        		return;
        	}
            // A fresh watcher is scheduled only while the current call is active. A paused,
            // pausing or remotely paused call ends the polling, and onDestroyView() does too by nulling
            // watcherTask.
            LinphoneCore lc = LinphoneManager.clearCallHistoryTimer();
            if (lc != null && watcherTask != null && !watcherTask.isCancelled()) {
                if (lc.getCurrentCall() != null && lc.getCurrentCall().getState() != LinphoneCall.State.Paused &&  lc.getCurrentCall().getState() != LinphoneCall.State.Pausing && lc.getCurrentCall().getState() != LinphoneCall.State.PausedByRemote) {
                    updateCallIndicator();
                    watcherTask = new CallWatcherTask();
                    // From API 11 on, execute runs tasks one at a time on a serial executor, so
                    // the thread pool is chosen explicitly; older releases fall back to execute.
                    if(Build.VERSION.SDK_INT >= 11) {
                        watcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        watcherTask.execute();
                    }
                }
            }
        }
    };
	@Override
	public void onDestroyView() {
        super.onDestroyView();
        watcherTask = null;
        // Clears drawable callbacks and removes child views across the whole inflated tree, so the
        // drawables no longer point back at views that are being destroyed.
        detachViews(rootView);
		
	}
	
	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    rootView =  inflater.inflate(AppResources3.LayoutRes.audio,  container,false);
    progressView = (ImageView) rootView.findViewById(AppResources3.IdRes.call_in_progress);
    	return rootView;
  }

    @Override
  public void onResume() {
        super.onResume();
        // The activity refreshes its call controls both here and in onStart.
        if (callActivity!=null) callActivity.refreshCallControls();
        if(watcherTask != null) {
            watcherTask.cancel(true);
        }

        // A watcher still waiting resets it when its wait ends; each watcher waits only once.
        stopRequested = true;
        firstUpdate=true;
        watcherTask = new CallWatcherTask();
        if(Build.VERSION.SDK_INT >= 11) {
            watcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            watcherTask.execute();
        }
	}
	
	/**
	 * Runs on the UI thread from onPostExecute and leaves the image in one of three states:
	 * hidden, animating or static.
	 */
	public void updateCallIndicator(){
  	    try {
  	       LinphoneCore lc = LinphoneManager.clearCallHistoryTimer();

  	    	if (lc == null) return;
  	    	LinphoneCall[] calls = lc.getCalls();
  	    	
  	    	DisplayMetrics metrics = new DisplayMetrics();
  	    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
  	        int heightPixels = metrics.heightPixels;
  	        // Taller screens allow more calls. For example 480 px gives 2 and 320 px gives 1.
  	        int maxVisibleCalls = heightPixels >= 800 ? 4 : heightPixels > 600 ? 3 : heightPixels > 400 ? 2 : 1;
  	    	
  	    	// For example, 3 calls on a 480 px screen (limit 2) hide the indicator, while 3 calls
  	    	// at 700 px (limit 3) do not.
  	    	boolean tooManyCalls = calls.length > maxVisibleCalls;

        if (tooManyCalls) {
            progressView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.VISIBLE);

            // look for an outgoing call that is still being set up
            boolean inProgress = false;
            // Stops at the first call found in any of the four outgoing set-up states.
            for (int i = 0; i < calls.length; i++) {
            if (calls[i].getState() == LinphoneCall.State.OutgoingProgress || calls[i].getState() == LinphoneCall.State.OutgoingInit || calls[i].getState() == LinphoneCall.State.OutgoingRinging || calls[i].getState() == LinphoneCall.State.OutgoingEarlyMedia){
            	inProgress= true;
            	break;
            } }

                
        if (inProgress) {
            // For example, while a call keeps ringing, the first tick loads and starts the
            // animation and sets animationState to 1, and each later tick returns here.
            if (!firstUpdate && animationState==1) return; //already set
            firstUpdate=false;

				// A fresh drawable is loaded each time the state switches to animating; the cast
				// needs the resource to be an AnimationDrawable.
				Drawable     drawable = getResources().getDrawable(AppResources3.DrawableRes.call_in_progress);
             progressView.setImageDrawable(drawable);
                progressAnimation = (AnimationDrawable) drawable;
                progressAnimation.start();
                animationState=1;
             return;

        } else {
            if (!firstUpdate && animationState==2) return; //already set
            firstUpdate=false;
            
            // progressAnimation stays null until the animated state has been shown once.
            if (progressAnimation!=null) {
        	progressAnimation.stop();
            }
            progressView.setBackgroundColor(0); // transparent
              progressView.setImageResource(AppResources3.DrawableRes.outgoing_received);

               	animationState=2;
            
        }
          
  	    	   
        } } catch (Throwable e) {
					// Any throwable is caught here, so a failed refresh does not stop
					// onPostExecute from starting the next watcher.
					String msg = "";
					for (StackTraceElement elem : e.getStackTrace())
						msg += elem.toString() + "\n";
			}
    
  }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // The host must be an InCallActivity, or this cast throws ClassCastException; the fragment
        // is then passed to the activity through bindCallFragment.
        callActivity = (InCallActivity) activity;
        if(callActivity != null) {
            callActivity.bindCallFragment(this);
        }
	}
	@Override
	public void onStart() {
		super.onStart();
        if(callActivity != null) {
            callActivity.refreshCallControls();
        }
        
        
	}
	
	@Override
	public void onPause() {
		super.onPause();
		watcherTask.cancel(true);
        // Nulling the field makes the watcherTask check in onPostExecute fail, so no new watcher
        // is started.
        watcherTask=null;
	}
	

    /**
     * Walks the tree depth-first, clearing each background's callback. Each group's children are
     * visited before removeAllViews detaches them.
     */
    private void detachViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                detachViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
