package com.altelin.connectors.csv;

/**
 * Used to warn about line and char index issues.
 *
 */
public interface Listener {
    /**
     * Issue a warning about a line and char index
     *
     * @param lineNumber
     * @param charIndex
     */
    void warn(int lineNumber, int charIndex);

}
