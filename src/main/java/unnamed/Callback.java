package unnamed;

/**
 * onResult receives a Result; onComplete signals completion without one.
 */
public abstract interface Callback
{
  public abstract void onResult(Result result);

  public abstract void onComplete();
}
