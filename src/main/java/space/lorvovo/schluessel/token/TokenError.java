/*
 * Unchecked error carrying a Type that TokenErrorDialogFragment maps to a message; the type field
 * is read only within this package.
 */
package space.lorvovo.schluessel.token;

public final class TokenError extends RuntimeException {

    final Type type;

    TokenError(final Type type) {
        this.type = type;
    }

    public enum Type {
        FILE_NOT_FOUND,
        IO_PROBLEM,
        UNSUPPORTED_ENCODING,
        WRONG_ENCODING,
        WRONG_FORMAT
    }
}
