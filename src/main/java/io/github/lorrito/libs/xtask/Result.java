package io.github.lorrito.libs.xtask;

/**
 * The outcome of one step: either its value, which may be null (an Xtask<Void> completes with
 * null), or the Throwable that the step threw.
 */
public final class Result<T> {

    private final T result;
    private final Throwable error;

    private Result(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Result<T> result(T result) {
        return new Result<T>(result, null);
    }

    public static <T> Result<T> error(Throwable error) {
        return new Result<T>(null, error);
    }

    public T getResult() {
        return result;
    }

    /**
     * Null on success.
     */
    public Throwable getError() {
        return error;
    }
}
