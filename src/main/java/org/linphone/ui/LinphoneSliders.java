package org.linphone.ui;

/**
 * The answer/decline control of the incoming call screen: the left handle answers the call, the
 * right one declines it. Screens that take these actions (also from the hardware keys, see
 * CallKeyHelper) implement SliderListener.
 */
public final class LinphoneSliders {

    private LinphoneSliders() {
    }

    public interface SliderListener {
        /** The left handle was pulled across: answer the call. */
        void onLeftHandleTriggered();

        /** The right handle was pulled across: decline the call. */
        void onRightHandleTriggered();
    }
}
