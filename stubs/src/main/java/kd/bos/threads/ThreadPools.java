// Stand-in of the host platform: makes fixed pools of daemon threads.
package kd.bos.threads;

import java.util.concurrent.Executors;

public class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
