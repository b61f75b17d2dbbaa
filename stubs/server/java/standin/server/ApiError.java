// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

/** Thrown by a handler to answer with an HTTP error status and {"Message": message}. */
public class ApiError extends RuntimeException {
    public final int status;

    public ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
