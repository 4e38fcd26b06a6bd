package io.proton.common.util;

import io.proton.shaded.com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Runs a task for each item, serially or on a pool, and throws the first failure once every
 * started task has finished.
 */
public final class Tasks {

    private Tasks() {
    }

    public static <T> Builder<T> foreach(Iterable<T> items) {
        return new Builder<>(items);
    }

    public static final class Builder<T> {
        private final Iterable<T> items;
        private ExecutorService pool;
        private boolean stopOnFailure;

        private Builder(Iterable<T> items) {
            this.items = items;
        }

        /**
         * Runs the tasks on pool; run still waits for all of them.
         */
        public Builder<T> executeWith(ExecutorService pool) {
            this.pool = pool;
            return this;
        }

        /**
         * Starts no further task after one has failed.
         */
        public Builder<T> stopOnFailure() {
            this.stopOnFailure = true;
            return this;
        }

        /**
         * Runs every task even after a failure; the failure is thrown at the end.
         */
        public Builder<T> throwFailureWhenFinished() {
            this.stopOnFailure = false;
            return this;
        }

        public void run(Consumer<? super T> task) {
            AtomicReference<Throwable> failure = new AtomicReference<>();
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (T item : items) {
                if (stopOnFailure && failure.get() != null) {
                    break;
                }
                Runnable r = () -> {
                    try {
                        task.accept(item);
                    } catch (Throwable t) {
                        if (!failure.compareAndSet(null, t)) {
                            failure.get().addSuppressed(t);
                        }
                    }
                };
                if (pool == null) {
                    r.run();
                } else {
                    futures.add(CompletableFuture.runAsync(r, pool));
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            Throwable t = failure.get();
            if (t != null) {
                Throwables.throwIfUnchecked(t);
                throw new RuntimeException(t);
            }
        }
    }
}
