/*
 * Holds the saved state of TornWebViewClient.cacheRemoteFile across a suspension: invokeSuspend
 * records the delivered result and re-enters that method with this object.
 */
package app.browser;

import coroutines.internal.c_2;

/**
 * Continuation for {@link TornWebViewClient#cacheRemoteFile}.
 */
public final class SuspendContinuation extends c_2 {
    public Object savedArg1;
    public Object savedArg2;
    public Object savedArg3;
    public String tag;
    public TornWebViewClient stateRef;
    public long savedLong1;
    public long savedLong2;
    public Object result;
    public final TornWebViewClient owner;
    public int resumeState;

    public SuspendContinuation(TornWebViewClient webViewClient, c_2 coroutinesContinuation) {
        super(coroutinesContinuation);
        owner = webViewClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of resumeState before re-entry; the call passes nulls and zeros for
        // every other argument, with this object as the continuation.
        resumeState |= 0x80000000;
        Object cacheRemoteFile = owner.cacheRemoteFile(null, null, 0L, 0L, null, null, this);
        return cacheRemoteFile;
    }

}
