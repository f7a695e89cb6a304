/*
 * Lazily created singleton that decides, from its mode, whether calls may use video, and sets call
 * parameters to match.
 */
package unnamed;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

public class CallMediaPolicy {
    private static CallMediaPolicy instance;

    private CallMediaPolicy(){}
    /**
     * The synchronized accessor keeps concurrent first calls from creating two instances.
     */
    public static final synchronized CallMediaPolicy getInstance(){
        if(instance==null){
            instance = new CallMediaPolicy();
        }
        return instance;
    }
    private int mode = 0;

    private static final int[][] resolutions=new int[][]{
            {256,256},{128,128},{80,80}};
    public void applyMediaParams(LinphoneCore lc, LinphoneCallParams p) {
        // Null parameters are left alone; otherwise video and audio bandwidth are always set
        // together.
        if (p != null) {
            if(!isVideoAllowed()){
                p.setVideoEnabled(false);
                p.setAudioBandwidth(40);  //limit audio bandwidth

            }else{
                p.setVideoEnabled(true);
                p.setAudioBandwidth(0);  //unlimited
            }
        }
    }

    public boolean isVideoAllowed(){
        return mode!=2; //video is allowed unless in mode 2
    }
}
