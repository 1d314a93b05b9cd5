package concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A Future that can also run listeners; each listener is given an Executor to run on.
 */
public interface ListenableFuture<V>  extends Future<V> {


    /**
     * Registers a listener to be run on the given executor.
     *
     * @param listener the listener to run
     * @param executor the executor with which to run the listener
     */
    void execute(Runnable listener , Executor executor);
}
