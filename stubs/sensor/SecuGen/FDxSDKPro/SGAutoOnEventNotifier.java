// Stand-in for the SecuGen SDK's auto-on notifier: while started, a thread of its own watches the
// sensor and calls SGFingerPresentCallback once a finger lies on it.
package SecuGen.FDxSDKPro;

public class SGAutoOnEventNotifier {
    private final SGFingerPresentEvent listener;
    private volatile Thread watcher;

    public SGAutoOnEventNotifier(JSGFPLib lib, SGFingerPresentEvent listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (watcher != null) {
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (watcher == Thread.currentThread()) {
                    if (JSGFPLib.fingerPresent()) {
                        listener.SGFingerPresentCallback();
                        return;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        watcher = thread;
        thread.start();
    }

    public synchronized void stop() {
        watcher = null;
    }

    public boolean isStarted() {
        return watcher != null;
    }
}
