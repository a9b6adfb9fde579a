package io.github.lorrito.libs.xtask;

final class Objects {

    private Objects() {
    }

    /**
     * Returns obj, or throws NullPointerException with the given message when obj is null.
     */
    static <T> T checkNotNull(T obj, String message) {
        if (obj == null)
            throw new NullPointerException(message);
        return obj;
    }
}
