/*
 * Holds the CSV connector's settings and turns their string values into parsed forms: a delimiter
 * char, end-of-line symbols, data-file patterns, and Super CSV cell processors keyed by column
 * name. Comma-separated settings are read as one CSV record by parseFieldConfig, and "name=option"
 * entries are split by FIELD_CONFIG_SPLITTER. validate checks the encoding, delimiter and files,
 * then calls init. init refills parsedUniqueFields and cellProcessorMap, which the getters expose,
 * so both are only meaningful after init has run. Two nested processors handle date cells and
 * cells that hold several values.
 */
package com.altelin.connectors.csv;

import altelin.connectors.common.CollectionUtil;
import altelin.connectors.common.StringUtil;
import altelin.connectors.framework.spi.ConfigurationProperty;

import com.altelin.connectors.common.file.AbstractFileConnectorConfiguration;
import com.altelin.connectors.common.file.FilePattern;
import com.altelin.connectors.common.file.FileUtils;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDouble;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.ParseLong;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

public class CSVConfiguration extends AbstractFileConnectorConfiguration {
    /**
     * Must differ from the parsed field delimiter; validate rejects a configuration where the two
     * chars are equal.
     */
    private char textQualifier = '\"';
    private String fieldDelimiter = ",";
    /**
     * Raw token string; getParsedEOLSymbols turns this default into "\r\n".
     */
    private String endOfLineSymbols = "CRLF";
    /**
     * Defaults to the JVM's default charset name, so an unset encoding depends on the host that
     * runs the connector.
     */
    private String encoding = Charset.defaultCharset().name();
    private String dateFields;
    private String numericFields;
    private String uniqueFields;
    private String multiValueFields;
    private int acceptableNumberOfFailedRows = -1;

    public CSVConfiguration() {
    }

    /**
     * Overridden only to attach the property metadata; the value may list several patterns, which
     * getDataDirectoryPaths splits.
     */
    @Override
    @ConfigurationProperty(order = 1, required = true, displayMessageKey = "DATA_DIR_DISPLAY", helpMessageKey = "DATA_DIR_HELP")
    public String getDataDirectory() {
        return super.getDataDirectory();
    }

    /**
     * The directory setting is parsed as one CSV record, so several patterns may be separated by
     * commas, and quoted if a pattern contains one. Blank cells are dropped, and each remaining
     * cell becomes a FilePattern in the order written.
     */
    public List<FilePattern> getDataDirectoryPaths() {
        try {
            List<FilePattern> ret = Lists.newArrayList();
            for (String pattern : parseFieldConfig(getDataDirectory())) {
                // Parse out all the file patterns
                ret.add(new FilePattern(pattern));
            }
            return ret;
        } catch (IOException ioe) {
            // Reader I/O errors surface as IllegalArgumentException, so callers need no checked
            // exception handling.
            throw new IllegalArgumentException(ioe);
        }
    }

    @ConfigurationProperty(order = 2, required = true, displayMessageKey = "ENCODING_DISPLAY", helpMessageKey = "ENCODING_HELP")
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String value) {
        encoding = value;
    }

    @ConfigurationProperty(order = 3, required = true, displayMessageKey = "TEXT_QUALIFIER_DISPLAY", helpMessageKey = "TEXT_QUALIFIER_HELP")
    public char getTextQualifier() {
        return textQualifier;
    }

    public void setTextQualifier(char value) {
        textQualifier = value;
    }

    @ConfigurationProperty(order = 4, required = true, displayMessageKey = "FIELD_DELIMITER_DISPLAY", helpMessageKey = "FIELD_DELIMITER_HELP")
    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public void setFieldDelimiter(String value) {
        fieldDelimiter = value;
    }

    /**
     * The check is case-insensitive and matches anywhere: "tab" or "Tabs" give '\t', ";" gives
     * ';', and "||" gives only '|', because later characters are ignored.
     */
    public char getParsedFieldDelimiter() {
        if (StringUtil.isEmpty(fieldDelimiter)) {
            throw new IllegalArgumentException("Must have a field delimiter.");
        }

        if (fieldDelimiter.toUpperCase().contains("TAB")) {
            return '\t';
        }

        return fieldDelimiter.charAt(0);
    }

    @ConfigurationProperty(order = 5, required = true, displayMessageKey = "END_OF_LINE_SYMBOLS_DISPLAY", helpMessageKey = "END_OF_LINE_SYMBOLS_HELP")
    public String getEndOfLineSymbols() {
        return endOfLineSymbols;
    }

    public void setEndOfLineSymbols(String endOfLineSymbols) {
        this.endOfLineSymbols = endOfLineSymbols;
    }

    /**
     * Token-to-character table read by getParsedEOLSymbols; it has no entry for "CRLF", which is
     * produced by finding CR and LF separately.
     */
    final Map<String, String> EOLMap = CollectionUtil.newMap("CR", "\r", "LF", "\n");

    /**
     * Blank input falls back to "\r\n". Otherwise the tokens found in the uppercased text are
     * emitted in the order they appear: "crlf" gives "\r\n", "LFCR" gives "\n\r", and "LF" gives
     * "\n".
     */
    public String getParsedEOLSymbols() {
        if (StringUtil.isBlank(getEndOfLineSymbols())) {
            return "\r\n";
        }

        String eols = getEndOfLineSymbols().toUpperCase();
        // Keying by match position makes the output follow the written order, whatever order
        // EOLMap iterates in.
        Map<Integer, String> sortedMap = Maps.newTreeMap();
        for (Map.Entry<String, String> entry : EOLMap.entrySet()) {
            // indexOf sees only the first occurrence, so "CRLFCR" still gives "\r\n". Text with
            // neither token, such as "NONE", yields an empty string rather than the default.
            int idx = eols.indexOf(entry.getKey());
            if (idx == -1) {
                continue;
            }

            sortedMap.put(idx, entry.getValue());
        }

        StringBuilder bld = new StringBuilder();
        for (Integer idx : sortedMap.keySet()) {
            bld.append(sortedMap.get(idx));
        }

        return bld.toString();
    }

    /**
     * Overridden, like getMaxNumberOfFiles, only to attach ordering and message keys; the value is
     * kept by the superclass.
     */
    @Override
    @ConfigurationProperty(order = 6, required = true, displayMessageKey = "MAX_AGE_IN_DAYS_DISPLAY", helpMessageKey = "MAX_AGE_IN_DAYS_HELP")
    public int getMaxAgeInDays() {
        return super.getMaxAgeInDays();
    }

    @Override
    @ConfigurationProperty(order = 7, required = true, displayMessageKey = "MAX_NUM_FILES_DISPLAY", helpMessageKey = "MAX_NUM_FILES_HELP")
    public int getMaxNumberOfFiles() {
        return super.getMaxNumberOfFiles();
    }

    @ConfigurationProperty(order = 8, displayMessageKey = "DATE_FIELDS_DISPLAY", helpMessageKey = "DATE_FIELDS_HELP")
    public String getDateFields() {
        return dateFields;
    }

    public void setDateFields(String value) {
        dateFields = value;
    }

    @ConfigurationProperty(order = 9, displayMessageKey = "NUMERIC_FIELDS_DISPLAY", helpMessageKey = "NUMERIC_FIELDS_HELP")
    public String getNumericFields() {
        return numericFields;
    }

    public void setNumericFields(String value) {
        numericFields = value;
    }

    @ConfigurationProperty(order = 10, displayMessageKey = "UNIQUE_FIELDS_DISPLAY", helpMessageKey = "UNIQUE_FIELDS_HELP")
    public String getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(String uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    @ConfigurationProperty(order = 11, displayMessageKey = "MULTIVALUE_FIELDS_DISPLAY", helpMessageKey = "MULTIVALUE_FIELDS_HELP")
    public String getMultiValueFields() {
        return multiValueFields;
    }

    public void setMultiValueFields(String multiValueFields) {
        this.multiValueFields = multiValueFields;
    }

    @ConfigurationProperty(order = 12, displayMessageKey = "FAILEDROWS_FIELDS_DISPLAY", helpMessageKey = "FAILEDROWS_FIELDS_HELP")
    public int getAcceptableNumberOfFailedRows() {
        return acceptableNumberOfFailedRows;
    }

    public void setAcceptableNumberOfFailedRows(int acceptableNumberOfFailedRows) {
        this.acceptableNumberOfFailedRows = acceptableNumberOfFailedRows;
    }

    /**
     * Checks run cheapest first: encoding, then delimiter against qualifier, then the file-system
     * scan. Any failure throws before init rebuilds the processors.
     */
    public void validate() {
        if (encoding == null) {
            throw new IllegalArgumentException("File encoding must not be null!");
        }

        // The returned Charset is discarded; the call exists so that an illegal or unsupported
        // name throws here.
        Charset.forName(encoding);

        // getParsedFieldDelimiter throws for an empty delimiter, so that error appears before any
        // file is looked at.
        if (textQualifier == getParsedFieldDelimiter()) {
            throw new IllegalStateException("Field delimiter and text qualifier can not be equal!");
        }

        // Only regular, readable files count; directories and unreadable entries matched by a
        // pattern are ignored.
        List<File> files = getPatternFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.canRead();
            }
        });
        if (files.isEmpty()) {
            throw new IllegalStateException("There must be at least one readable file.");
        }

        // Runs only after every check above has passed. It rebuilds the unique-field list and the
        // cell processors, so calling it again gives the same result.
        init();
    }

    /**
     * Files are gathered pattern by pattern in configured order. Nothing here removes duplicates,
     * so a file matched by two patterns can appear twice.
     */
    public List<File> getPatternFiles(FileFilter fileFilter) {
        List<File> files = Lists.newArrayList();
        for (FilePattern filePattern : getDataDirectoryPaths()) {
            List<File> list = FileUtils.getAllFiles(filePattern.getRootDirectory(), filePattern);
            for (File f : list) {
                if (fileFilter.accept(f)) {
                    files.add(f);
                }
            }
        }

        return files;
    }

    public void init() {
        try {
            // A fresh list replaces the old one, while the map is cleared in place, so a map
            // obtained earlier from getCellProcessorMap sees the new contents.
            parsedUniqueFields = Lists.newArrayList();
            cellProcessorMap.clear();

            if (StringUtil.isNotBlank(getUniqueFields())) {
                for (String name : parseFieldConfig(getUniqueFields())) {
                    String trm = name.trim();

                    if (StringUtil.isBlank(trm)) {
                        continue;
                    }

                    parsedUniqueFields.add(trm);
                }
            }

            if (StringUtil.isNotBlank(getNumericFields())) {
                for (String field : parseFieldConfig(getNumericFields())) {
                    Iterable<String> splits = FIELD_CONFIG_SPLITTER.split(field);
                    String key = Iterables.get(splits, 0).trim();
                    // The type is optional; "salary" alone keeps ParseDouble.
                    String type = Iterables.get(splits, 1, null);


                    CellProcessor processor = new ParseDouble();
                    if (type != null) {
                        // Prefix matching is case-sensitive: "age=int" gives ParseInt and
                        // "id=long" gives ParseLong, but "age=Int" or an unknown type falls back
                        // to ParseDouble.
                        if (type.startsWith("i")) {
                            processor = new ParseInt();
                        } else if (type.startsWith("l")) {
                            processor = new ParseLong();
                        } else if (type.startsWith("b")) {
                            processor = new ParseBool();
                        }
                    }

                    cellProcessorMap.put(key, processor);
                }
            }

            // Runs after the numeric pass, so a column listed in both ends up with the date
            // parser.
            if (StringUtil.isNotBlank(getDateFields())) {
                for (String field : parseFieldConfig(getDateFields())) {
                    Iterable<String> splits = FIELD_CONFIG_SPLITTER.split(field);
                    String key = Iterables.get(splits, 0);
                    String format = Iterables.get(splits, 1, null);

                    CellProcessor cp = new JodaTimeParser(format);
                    cellProcessorMap.put(key, cp);
                }
            }

            // Runs last so it can wrap whatever numeric or date processor the column already has.
            if (StringUtil.isNotBlank(getMultiValueFields())) {
                for (String field : parseFieldConfig(getMultiValueFields())) {
                    Iterable<String> parts = FIELD_CONFIG_SPLITTER.split(field);
                    String key = Iterables.get(parts, 0).trim();
                    // Each character of the option is a separator: "tags=;|" splits on ';' or '|'.
                    // Without an option, a comma is used.
                    String separatorMatcher = Iterables.get(parts, 1, ",");

                    // Null when the column has no other processor; MultiValueParser then passes
                    // the split strings on unchanged.
                    CellProcessor cp = cellProcessorMap.get(key);

                    cp = new MultiValueParser(separatorMatcher, cp);
                    cellProcessorMap.put(key, cp);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the non-blank cells of the first CSV record in line, in order.
     */
    Iterable<String> parseFieldConfig(String line) throws IOException {
        // The newline terminates the record so the reader sees one complete line.
        CsvListReader rdr = new CsvListReader(new StringReader(line + "\n"), CsvPreference.STANDARD_PREFERENCE);

        try {
            List<String> ret = rdr.read();
            return ret.stream().filter(StringUtil::isNotBlank).collect(Collectors.toList());
        } finally {
            // Passing true makes Guava swallow an IOException from close, so it cannot hide the
            // parse result or an earlier exception.
            Closeables.close(rdr, true);
        }
    }

    /**
     * Shared with callers through getCellProcessorMap without copying; init mutates this same map.
     */
    Map<String, CellProcessor> cellProcessorMap = Maps.newHashMap();

    public List<String> getParsedUniqueFields() {
        return parsedUniqueFields;
    }

    public Map<String, CellProcessor> getCellProcessorMap() {
        return cellProcessorMap;
    }

    /**
     * Has no initial value, so getParsedUniqueFields returns null until init has run.
     */
    List<String> parsedUniqueFields;

    /**
     * Parses a date into epoch millis; when the parsed instant does not exist (e.g. a DST gap),
     * it falls back to parsing a local date-time.
     */
    static class JodaTimeParser extends CellProcessorAdaptor implements StringCellProcessor {

        final DateTimeFormatter dateTimeFormatter;

        /**
         * A blank or null pattern selects the ISO parser, which accepts a date with an optional
         * time part; otherwise fmt is a Joda pattern such as "yyyy-MM-dd HH:mm".
         */
        public JodaTimeParser(String fmt) {
            DateTimeFormatter formatter = ISODateTimeFormat.dateOptionalTimeParser();

            if (StringUtil.isNotBlank(fmt)) {
                formatter = DateTimeFormat.forPattern(fmt);
            }

            this.dateTimeFormatter = formatter;
        }

        public DateTimeFormatter getDateTimeFormatter() {
            return dateTimeFormatter;
        }

        @Override
        public Object execute(Object value, CsvContext context) {
            this.validateInputNotNull(value, context);
            if (!(value instanceof String)) {
                throw new SuperCsvCellProcessorException(String.class, value, context, this);
            } else {
                try {
                    // No zone is set on the formatter, so text without an offset is read in the
                    // JVM default zone. The cell becomes epoch milliseconds, and that long is
                    // passed down the chain.
                    long result = getDateTimeFormatter().parseDateTime(value.toString()).getMillis();
                    return this.next.execute(result, context);
                } catch (IllegalInstantException e) {
                    try {
                        long result = getDateTimeFormatter().parseLocalDateTime(value.toString()).toDate().getTime();
                        return this.next.execute(result, context);
                    } catch (Exception ex) {
                        String fmt = "'%s' could not be parsed as a long";
                        String msg = String.format(fmt, value);
                        throw new SuperCsvCellProcessorException(msg, context, this, ex);
                    }
                } catch (Exception e) {
                    String fmt = "'%s' could not be parsed as a long";
                    String msg = String.format(fmt, value);
                    throw new SuperCsvCellProcessorException(msg, context, this, e);
                }
            }
        }
    }

    /**
     * Splits one cell into a list and applies the optional inner processor to each element, so
     * "1;2" with a ParseInt inner processor becomes [1, 2].
     */
    static class MultiValueParser extends CellProcessorAdaptor implements StringCellProcessor {

        private final Splitter splitter;
        private final CellProcessor cellProcessor;

        public MultiValueParser(String separatorMatcher, CellProcessor processor) {
            this.cellProcessor = processor;
            // anyOf treats each character of separatorMatcher as its own separator; results are
            // trimmed but empty pieces are kept.
            this.splitter = Splitter.on(CharMatcher.anyOf(separatorMatcher)).trimResults();
        }

        public CellProcessor getCellProcessor() {
            return cellProcessor;
        }

        @Override
        public Object execute(Object value, CsvContext context) {
            this.validateInputNotNull(value, context);
            if (!(value instanceof String)) {
                throw new SuperCsvCellProcessorException(String.class, value, context, this);
            } else {
                try {
                    // Empty pieces remain, so "a,,b" gives ["a", "", "b"]; with a numeric inner
                    // processor the empty element fails and the whole cell is rejected.
                    List<String> result = Lists.newArrayList(splitter.split(value.toString()));

                    if (cellProcessor == null) {
                        return this.next.execute(result, context);
                    }

                    List<Object> processedResult = Lists.newArrayList();
                    for (String s : result) {
                        // The inner processor gets no row context; any failure is rewrapped below
                        // with this cell's context.
                        processedResult.add(cellProcessor.execute(s, null));
                    }

                    return this.next.execute(processedResult, context);
                } catch (Exception e) {
                    String msg = String.format("'%s' could not be parsed.", value);
                    throw new SuperCsvCellProcessorException(msg, context, this, e);
                }
            }
        }
    }

    /**
     * Splits "name=option" entries, dropping empty pieces and trimming the rest: " age = int "
     * gives ["age", "int"], and "=int" gives only ["int"], which is then treated as the column
     * name.
     */
    static Splitter FIELD_CONFIG_SPLITTER = Splitter.on('=').omitEmptyStrings().trimResults();
}
