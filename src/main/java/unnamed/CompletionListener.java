package unnamed;

/**
 * A callback with no arguments, invoked once some piece of work has finished.
 */
public interface CompletionListener
{
    void onComplete();
}
