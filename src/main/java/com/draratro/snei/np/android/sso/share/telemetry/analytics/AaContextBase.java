/*
 * Tracks one telemetry flow at a time for a caller and sends its events through the delegate that
 * the subclass's getAaLibDelegate returns. An enter method builds a StateEvent, sends it and sets
 * flowState to 1. trackCurrentFlowStarted sends a start action and sets 2.
 * trackCurrentFlowFinished may send an error action, then sends an end action and sets 3.
 * leaveCurrentFlow finishes a started flow, clears currentFlow and resets the state to 0. The
 * guard methods turn calls made out of this order into logged no-ops, and in dry-run mode the
 * state still advances but nothing is sent.
 */
package com.draratro.snei.np.android.sso.share.telemetry.analytics;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.util.NpLog;

public abstract class AaContextBase {
    public static final String MARKER_A = AaContextBase.class.getCanonicalName() + "@Zwb";
    public static final String MARKER_B = AaContextBase.class.getCanonicalName() + "@Mqp";
    public static final String MARKER_C = AaContextBase.class.getCanonicalName() + "@ZKS";
    public static final String MARKER_D = AaContextBase.class.getCanonicalName() + "@mvF";
    public static final String MARKER_E = AaContextBase.class.getCanonicalName() + "@3II";

    public final Context context;
    /**
     * When true, startFlow and sendEventAndSetState only log and update the state, so no event
     * reaches the delegate.
     */
    public final boolean dryRun;
    public final String caller;

    /**
     * The StateEvent of the flow in progress, or null. Its name and storefront feed the start,
     * error and end actions built for the flow.
     */
    public StateEvent currentFlow;
    /**
     * Values used here are 0 for no flow, 1 entered, 2 started and 3 finished.
     */
    public int flowState;

    public AaContextBase(Context context, boolean dryRun, String caller) {
        this.context = context;
        this.dryRun = dryRun;
        this.caller = caller;

        this.currentFlow = null;
        this.flowState = 0;

        NpLog.trace("AA(core)", "caller=%s, dryRun=%b, flowState=%d", this.caller, this.dryRun, this.flowState);
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /**
     * A flow counts as entered only when the state is positive and currentFlow is set, so a
     * positive state with a null flow still reads as not in a flow.
     */
    public boolean isInFlow() {
        if (flowState <= 0) {
            return false;
        } else if (currentFlow == null) {
            return false;
        }
        return true;
    }

    public boolean isFlowStarted() {
        return flowState == 2;
    }

    /**
     * The enter methods differ only in the two name levels they pass. A call made while a flow is
     * active is dropped, so the first flow stays until leaveCurrentFlow. For example, sign-in
     * yields the name "android:ssolib:signin:authorize", because the null third level is skipped
     * by the join.
     */
    public void enterSignInFlow() {
        if (!canEnterFlow()) {
            return;
        }

        StateEvent flow = new StateEvent(context, "signin", "authorize", null, caller);
        startFlow(flow);
    }

    public void enterSignOutFlow() {
        if (!canEnterFlow()) {
            return;
        }

        StateEvent flow = new StateEvent(context, "signout", "signout", null, caller);
        startFlow(flow);
    }

    public void enterRetrievingAuthCodeBySsoCookieFlow() {
        if (!canEnterFlow()) {
            return;
        }

        StateEvent flow = new StateEvent(context, "signin", "ac_by_sc", null, caller);
        startFlow(flow);
    }

    public void enterRetrievingAccessTokenByRefreshTokenFlow() {
        if (!canEnterFlow()) {
            return;
        }

        StateEvent flow = new StateEvent(context, "signin", "at_by_rt", null, caller);
        startFlow(flow);
    }

    public void enterRetrievingAccessTokenBySsoTokenFlow() {
        if (!canEnterFlow()) {
            return;
        }

        StateEvent flow = new StateEvent(context, "signin", "at_by_st", null, caller);
        startFlow(flow);
    }

    public void enterRetrievingAccessTokenByAuthCodeFlow() {
        if (!canEnterFlow()) {
            return;
        }

        StateEvent flow = new StateEvent(context, "signin", "at_by_ac", null, caller);
        startFlow(flow);
    }

    public void enterRetrievingAccessTokenBySsoCookieFlow() {
        if (!canEnterFlow()) {
            return;
        }

        StateEvent flow = new StateEvent(context, "signin", "at_by_sc", null, caller);
        startFlow(flow);
    }

    /**
     * Acts only from state 1, so a repeat call or a call before any enter method is ignored.
     */
    public void trackCurrentFlowStarted() {
        if (!isFlowNotStarted()) {
            return;
        }

        StateStartEvent event = new StateStartEvent(context, currentFlow);
        sendEventAndSetState(event, 2);
    }

    /**
     * Runs from state 1 or 2 and reads the outcome from resultData. On failure it first sends an
     * error action, unless the bundle holds an AccountManager intent or the error code is 0. The
     * error action keeps the current state, so the end action that follows is what moves the state
     * to 3.
     */
    public void trackCurrentFlowFinished(Bundle resultData) {
        if (!isFlowNotFinished()) {
            return;
        }

        AaConstants.FlowEndReason result = ResultDataHelper.getFlowEndReason(resultData);

        if (AaConstants.FlowEndReason.FAILURE.equals(result)) {
            if (ResultDataHelper.hasIntentExtra(resultData)) {
                NpLog.trace("AA(core)", "Since resultData contains an Intent, it does not send the error action.");
            } else {
                int errorCode = ResultDataHelper.getErrorCode(resultData);
                if (errorCode != 0) {
                    ErrorEvent errorEvent = new ErrorEvent(context, currentFlow, errorCode);
                    sendEventAndSetState(errorEvent, flowState);
                }
            }
        }

        StateEndEvent event = new StateEndEvent(context, currentFlow, result);
        sendEventAndSetState(event, 3);
    }

    /**
     * A flow that was entered but never started is dropped without sending a start or end action.
     * Clearing currentFlow and resetting to 0 is what lets the next enter call pass canEnterFlow.
     */
    public void leaveCurrentFlow(Bundle resultData) {
        if (!isInFlow()) {
            NpLog.trace("AA(core)", "Flow is not entered. mFlowState=%d", flowState);
            return;
        }

        if (isFlowStarted()) {
            trackCurrentFlowFinished(resultData);
        }

        NpLog.trace("AA(core)", "%s", currentFlow);
        currentFlow = null;
        setFlowState(0);
    }

    /**
     * Builds a failure bundle in the shape ResultDataHelper reads, with booleanResult set to
     * false. The "9qz" value is the one getFlowEndReason maps to CANCEL for an
     * OperationCanceledException, and the one it maps to FAILURE for any other throwable.
     */
    public Bundle createFlowResultDataFromThrowable(Throwable t) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("booleanResult", false);
        if (t instanceof OperationCanceledException) {
            bundle.putInt("9qz", -2146500607);
        } else {
            bundle.putInt("9qz", -1895825153);
        }
        return bundle;
    }

    public abstract AaLibDelegate getAaLibDelegate();

    public final boolean canEnterFlow() {
        if (isInFlow()) {
            NpLog.trace("AA(core)", "Flow is already entered. mFlowState=%d", flowState);
            return false;
        }
        return true;
    }

    /**
     * True only in state 1 with a current flow.
     */
    public final boolean isFlowNotStarted() {
        if (!isInFlow()) {
            NpLog.trace("AA(core)", "Flow is not entered. mFlowState=%d", flowState);
            return false;
        } else if (flowState >= 2) {
            NpLog.trace("AA(core)", "Flow is already started. mFlowState=%d", flowState);
            return false;
        }
        return true;
    }

    /**
     * True in state 1 or 2 with a current flow, so a flow can be finished without having been
     * started.
     */
    public final boolean isFlowNotFinished() {
        if (!isInFlow()) {
            NpLog.trace("AA(core)", "Flow is not entered. mFlowState=%d", flowState);
            return false;
        } else if (flowState >= 3) {
            NpLog.trace("AA(core)", "Flow is already finished. mFlowState=%d", flowState);
            return false;
        }
        return true;
    }

    /**
     * Skipping same-value writes keeps the log limited to real transitions.
     */
    public final void setFlowState(int newState) {
        if (flowState == newState) {
            return;
        }

        NpLog.trace("AA(core)", "Flow state changed. (%d -> %d)", flowState, newState);
        flowState = newState;
    }

    /**
     * The state event is sent before it becomes currentFlow. sendOnce stops the same StateEvent
     * from being sent twice.
     */
    public final void startFlow(StateEvent flow) {
        NpLog.trace("AA(core)", "%s", flow);

        if (!isDryRun()) {
            flow.sendOnce(getAaLibDelegate());
        }

        currentFlow = flow;
        setFlowState(1);
    }

    /**
     * Passing the current flowState, as the error action does, sends the event but leaves the
     * state unchanged.
     */
    public final void sendEventAndSetState(ActionEvent event, int eventState) {
        NpLog.trace("AA(core)", "%s", event);

        if (!isDryRun()) {
            event.sendOnce(getAaLibDelegate());
        }

        setFlowState(eventState);
    }

    /**
     * Reads the result bundle through its "booleanResult" flag and its "9qz" code.
     */
    private static class ResultDataHelper {

        public static boolean hasIntentExtra(Bundle resultData) {
            if (resultData == null) {
                return false;
            } else if (resultData.containsKey(AccountManager.KEY_INTENT)) {
                return true;
            }
            return false;
        }

        /**
         * A null bundle or a missing "9qz" key gives the general failure value. A present key
         * returns whatever is stored there, and a stored 0 means the caller sends no error action.
         */
        public static int getErrorCode(Bundle resultData) {
            if (resultData == null) {
                return -1895825153;
            } else if (!resultData.containsKey("9qz")) {
                return -1895825153;
            }

            return resultData.getInt("9qz");
        }

        /**
         * A null bundle gives FAILURE, and a true "booleanResult" gives SUCCESS whatever the code.
         * Otherwise only the cancel value gives CANCEL. A missing "9qz" reads as 0 through
         * Bundle.getInt and so gives FAILURE.
         */
        public static AaConstants.FlowEndReason getFlowEndReason(Bundle resultData) {
            if (resultData == null) {
                return AaConstants.FlowEndReason.FAILURE;
            }

            if (resultData.getBoolean("booleanResult")) {
                return AaConstants.FlowEndReason.SUCCESS;
            }

            int errorCode = resultData.getInt("9qz");
            return (errorCode == -2146500607) ? AaConstants.FlowEndReason.CANCEL : AaConstants.FlowEndReason.FAILURE;
        }
    }
}
