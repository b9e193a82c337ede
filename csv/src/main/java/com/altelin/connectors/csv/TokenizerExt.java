package com.altelin.connectors.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.Tokenizer;
import org.supercsv.prefs.CsvPreference;

/**
 * Tokenizer that skips malformed rows instead of handing them to the reader: a row that cannot be
 * read, or whose column count differs from the first row's (the header), is reported to the
 * listener, which decides whether to throw.
 */
public class TokenizerExt extends Tokenizer {

    private final Listener listener;
    /**
     * Column count of the first row read; -1 until then.
     */
    private int expectedColumns = -1;

    public TokenizerExt(Reader reader, CsvPreference preferences, Listener listener) {
        super(reader, preferences);
        this.listener = listener;
    }

    @Override
    public boolean readColumns(List<String> columns) throws IOException {
        // Each rejected row is reported and the next one read, so the caller only ever gets rows
        // as wide as the first good row. End of input returns false.
        while (true) {
            try {
                if (!super.readColumns(columns)) {
                    return false;
                }
            } catch (SuperCsvException e) {
                // A row the base tokenizer cannot parse counts as a failure. If the very first row
                // fails this way, the width is not fixed yet and the next good row sets it.
                listener.warn(getLineNumber(), getUntokenizedRow().length());
                continue;
            }
            // Only the first successfully read row (the header) fixes the width. Rows after it
            // never change it.
            if (expectedColumns < 0) {
                expectedColumns = columns.size();
            }
            if (columns.size() == expectedColumns) {
                return true;
            }
            listener.warn(getLineNumber(), getUntokenizedRow().length());
        }
    }
}
