package com.lannoren.appmakerstorenative.data.network;

/**
 * Runs its requests one at a time, in the order they came.
 */
public class ApiSpiceSingleThreadService extends ApiSpiceService {

    @Override
    public int getThreadCount() {
        // With a single thread, a request starts only after the one before it has finished.
        return 1;
    }
}
