/*
 * Checked exception with no fields or message; only its type carries meaning.
 */
package app.archive2;

public final class CompressionException extends Exception {}
