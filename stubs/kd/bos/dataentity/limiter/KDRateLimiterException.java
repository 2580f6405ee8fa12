// Stands in for the host platform's rate-limit rejection; not part of the library.
package kd.bos.dataentity.limiter;

public class KDRateLimiterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDRateLimiterException(String message) {
        super(message);
    }
}
