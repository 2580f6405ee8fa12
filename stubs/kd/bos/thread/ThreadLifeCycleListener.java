// Stands in for the host platform's task life-cycle listener; not part of the library.
package kd.bos.thread;

public interface ThreadLifeCycleListener {

    void start();

    void end();
}
