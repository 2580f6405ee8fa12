// Stands in for the host platform's logging API; not part of the library.
package kd.bos.logging;

public interface Log {

    void info(String message);
}
