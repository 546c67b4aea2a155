package unnamed;

/**
 * Retryable modal, transactional task.
 */
public abstract class RetryableTask<R> extends AbstractTask<R> implements TaskListener<R> {
    
    private boolean retryEnabled;
    private ProgressHost state;
    
    public RetryableTask(){
        this(true);
    }
    
    public RetryableTask(boolean retryEnabled){
        this.retryEnabled = retryEnabled;
        // A no-op host by default, so releaseState can always call hide without a null check.
        this.state = NoOpProgressHost.INSTANCE;
    }
    
    @Override
    protected void start() {
        // Show state, based on current listener
        if(listener == null && retryEnabled){
            // Use a built-in progress dialog as default (only if retry is enabled)
            state = new ProgressDialogHost(context.getContext(), retryEnabled);
        }
        state.show();
    }
        
    /**
     * @return true if this task can be retried, false otherwise.
     */
    protected boolean canRetry() {
    	// The base task never retries; subclasses override this to allow it.
    	return false;
    }
    
    @Override
    protected void onFailure() {
        // Runs on the UI thread because it hides progress UI and calls listeners. The lock keeps
        // the cancelled check and the callbacks from interleaving with other code synchronized on
        // this task.
        context.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                synchronized (RetryableTask.this) {
                    // A cancelled task reports nothing.
                    if (cancelled) {
                        return;
                    }
                    
                    // Not retryable and the activity is not finishing: release and notify
                    if (!canRetry() && !context.isFinishing()){
	                    releaseState();
	                    // Notify listeners
	                    if(RetryableTask.this.listener != null) {
	                        RetryableTask.this.listener.onTaskFailed(RetryableTask.this);
	                        RetryableTask.this.listener.onTaskFinished();
	                    }
                    }
                    else if(retryAllowed && !completed){
                        // retryOnFailure restarts with the same data without prompting. Otherwise
                        // the generic failure handler runs.
                        if(retryOnFailure){
                            // Restart, without prompting
                            restart(data);
                            releaseState();
                        }
                        else {
                            // Release the old state and hand over to the generic failure handling
                            releaseState();
                            LOG.warn("Generic failure. " + this);
                            handleGenericFailure();
                        }
                        
                        if(RetryableTask.this.listener != null){
                            RetryableTask.this.listener.onTaskFailed(RetryableTask.this);
                        }
                    }
                    else {
                        // Cannot retry, notify but do not allow retry.
                        if(RetryableTask.this.listener != null) {
                            RetryableTask.this.listener.onTaskFailed(RetryableTask.this, true);
                        }
                        
                        // No retrying... cleanup
                        releaseState();
                        
                        LOG.warn("Network failure. " + this);
                        handleNetworkFailure();
                    }
                }
            }
        });
    }

    @Override
    protected void onSuccess() {
        context.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                synchronized (RetryableTask.this) {
                    if (cancelled) {
                        return;
                    }
                    
                    // Not retryable and the activity is not finishing: release and notify
                    if (!canRetry() && !context.isFinishing()){
	                    releaseState();
	                    // Notify listeners
	                    if(RetryableTask.this.listener != null) {
	                        RetryableTask.this.listener.onTaskFailed(RetryableTask.this);
	                        RetryableTask.this.listener.onTaskFinished();
	                    }
                    }
                    else {
                        // Restart, without prompting
                        restart(data);
                        releaseState();
                        
                        if(RetryableTask.this.listener != null){
                            RetryableTask.this.listener.onTaskFailed(RetryableTask.this);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void stop() {
        // Stopping hides whichever progress host is current.
        releaseState();
    }

    protected void releaseState() {
        state.hide();
    }
}
