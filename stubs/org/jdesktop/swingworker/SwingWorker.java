// Stand-in for the maker's SwingWorker variant (no registry serves it): javax.swing.SwingWorker
// with a public publish, so a helper can report progress to a worker it is handed.
package org.jdesktop.swingworker;

import java.util.List;

public abstract class SwingWorker<T, V> {

    private class Interno extends javax.swing.SwingWorker<T, V> {

        @Override
        protected T doInBackground() throws Exception {
            return SwingWorker.this.doInBackground();
        }

        @Override
        protected void process(List<V> chunks) {
            SwingWorker.this.process(chunks);
        }

        @Override
        protected void done() {
            SwingWorker.this.done();
        }

        void invia(V[] chunks) {
            publish(chunks);
        }
    }

    private final Interno worker = new Interno();

    protected abstract T doInBackground() throws Exception;

    /** Runs on the event thread with the values published since the last call. */
    protected void process(List<V> chunks) {
    }

    /** Runs on the event thread once doInBackground has ended. */
    protected void done() {
    }

    @SafeVarargs
    public final void publish(V... chunks) {
        worker.invia(chunks);
    }

    /**
     * Unlike the library class, this stub has no get, cancel or progress methods.
     */
    public final void execute() {
        worker.execute();
    }
}
