package com.altelin.connectors.csv;

import altelin.connectors.common.StringUtil;
import altelin.connectors.common.logging.Log;
import altelin.connectors.framework.common.exceptions.ConnectorException;
import altelin.connectors.framework.common.exceptions.ConnectorIOException;
import altelin.connectors.framework.common.objects.AttributeInfo;
import altelin.connectors.framework.common.objects.AttributeInfoBuilder;
import altelin.connectors.framework.common.objects.AttributeUtil;
import altelin.connectors.framework.common.objects.ConnectorObjectBuilder;
import altelin.connectors.framework.common.objects.ObjectClass;
import altelin.connectors.framework.common.objects.ObjectClassInfoBuilder;
import altelin.connectors.framework.common.objects.Schema;
import altelin.connectors.framework.common.objects.SchemaBuilder;
import altelin.connectors.framework.spi.Configuration;
import altelin.connectors.framework.spi.ConnectorClass;

import com.altelin.connectors.common.HandlerWrapper;
import com.altelin.connectors.common.file.AbstractFileConnector;
import com.altelin.connectors.common.file.FilePattern;
import com.altelin.connectors.common.file.FileUtils;
import com.altelin.connectors.common.util.ConnectorUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDouble;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.ParseLong;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

@ConnectorClass(
        displayNameKey = "UI_CONNECTOR_NAME",
        categoryKey = "UI_CONNECTOR_CATEGORY",
        iconFilename = "icon.png",
        configurationClass = CSVConfiguration.class)
public class CSVConnector extends AbstractFileConnector {

    /**
     * Static Logger.
     */
    private static final Log log = Log.getLog(CSVConnector.class);
    /**
     * The extension of data files.
     */
    static final String CSV_SUFFIX = ".csv";
    /**
     * All failed files will have this extension on them.
     */
    static final String FAILED_SUFFIX = ".failed";
    /**
     * All processed files will have this extension on them.
     */
    static final String PROCESSED_SUFFIX = ".processed";
    /**
     * The extension of locked files.
     */
    static final String LOCKED_SUFFIX = ".locked";
    /**
     * The extension of schema files.
     */
    static final String SCHEMA_SUFFIX = ".schema";
    /**
     * The generated unique field name, used when zero or several unique fields are defined.
     */
    private static final String SYS_ID = "SYS ID";
    /**
     * The file name attribute name.
     */
    private static final String FILE_NAME = AttributeUtil.createSpecialName("FILE_NAME");

    /**
     * {@inheritDoc}
     */
    @Override
    public CSVConfiguration getConfiguration() {
        return (CSVConfiguration) super.getConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Configuration cfg) {
        // The base class is initialised first, then the CSV configuration derives its parsed
        // settings.
        super.init(cfg);
        ((CSVConfiguration) cfg).init();
    }

    /**
     * Builds the schema from the headers of the first schema, data or processed file found.
     */
    public Schema schema() {
        ObjectClassInfoBuilder bld = new ObjectClassInfoBuilder();
        // Every file yields a single object class, "Record".
        bld.setType("Record");
        try {
            File f = getSchemaFile();
            if (null == f) {
                // Without any file there are no headers to describe, so building the schema fails.
                throw new ConnectorException("No file found to retrieve schema information");
            }
            // SYS ID is added only when zero or several unique fields are set; a single unique
            // field is itself the id. This test must match the one in processFile, or the schema
            // and the records will disagree.
            if (getConfiguration().getParsedUniqueFields().isEmpty()
                    || getConfiguration().getParsedUniqueFields().size() > 1) {
                bld.addAttributeInfo(AttributeInfoBuilder.build(SYS_ID));
            }
            for (String header : sanitizeHeaders(getHeaders(f))) {
                CellProcessor cp = getConfiguration().getCellProcessorMap().get(header);
                AttributeInfo ai;
                // A multi-value parser carries the element parser; the type comes from that inner
                // parser and the attribute is marked multivalued.
                if (cp instanceof CSVConfiguration.MultiValueParser) {
                    cp = ((CSVConfiguration.MultiValueParser) cp).getCellProcessor();
                    ai = AttributeInfoBuilder.build(header, determineType(cp),
                            EnumSet.of(
                                    AttributeInfo.Flags.MULTIVALUED
                            ));
                } else {
                    ai = AttributeInfoBuilder.build(header, determineType(cp));
                }
                bld.addAttributeInfo(ai);
            }
            // FILE_NAME is appended after the headers and is filled per row with the source file
            // name without its extension.
            bld.addAttributeInfo(AttributeInfoBuilder.build(FILE_NAME));
        } catch (IOException e) {
            throw new ConnectorIOException(e);
        }
        SchemaBuilder sbld = new SchemaBuilder(getClass());
        sbld.defineObjectClass(bld.build());
        return sbld.build();
    }

    /**
     * Builds the timestamped name a handled file is renamed to.
     */
    protected String buildProcessedFn(ObjectClass oc, File file, boolean processed) {
        String status = processed ? PROCESSED_SUFFIX : FAILED_SUFFIX;
        // Every occurrence of ".csv" in the name is replaced, not only a trailing one; a name
        // without ".csv" keeps its name and gets no status suffix.
        String fn = file.getName().replace(CSV_SUFFIX, status);
        // A millisecond prefix keeps repeated runs on the same name distinct, e.g.
        // "1700000000000_data.processed".
        return String.format("%d_%s",
                System.currentTimeMillis(), fn);
    }

    /**
     * Reads every row of the file and passes it to the handler; returns false once the
     * handler asks to stop.
     */
    protected boolean processFile(final ObjectClass oc, File f, final HandlerWrapper handler)
            throws IOException {
        boolean cont = true;
        ICsvMapReader mapReader = null;
        try {
            mapReader = newCsvMapReader(f, new Listener() {

                // The failed-row budget is read once per reader, so every file gets a fresh
                // allowance.
                int acceptableFailedRows =
                        getConfiguration().getAcceptableNumberOfFailedRows();

                @Override
                public void warn(int lineNumber, int charIndex) {
                    String msg =
                            String.format("Error on line: %d, column: %d", lineNumber,
                                    charIndex);
                    // Post-decrement: with a budget of N, the first N malformed rows are only
                    // logged and the (N+1)th throws, ending the file. A budget of 0 fails on the
                    // first bad row; a negative budget never reaches 0 and never throws.
                    if (acceptableFailedRows-- == 0) {
                        throw new IllegalStateException(msg);
                    } else {
                        log.error(msg);
                    }
                }
            });
            final String[] headers = mapReader.getHeader(true);
            // Headers are trimmed in place, as in schema(), so names and parsers match the schema.
            for (int i = 0; i < headers.length; i++) {
                headers[i] = null == headers[i] ? null : headers[i].trim();
            }
            CellProcessor[] processors = buildCellProcessors(headers);
            while (true) {
                // The same headers array is passed back so columns map by position. Blank headers
                // are not dropped here, unlike in schema().
                Map<String, Object> map = mapReader.read(headers, processors);
                if (null == map) {
                    break;
                } else {
                    ConnectorObjectBuilder bld = new ConnectorObjectBuilder();
                    bld.setObjectClass(oc);
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof Collection) {
                            bld.addAttribute(key, (Collection) value);
                        } else {
                            bld.addAttribute(key, value);
                        }
                    }
                    String uid = null;
                    // With no unique fields, the uid is an MD5 over all parsed values in map
                    // iteration order, so any change to any cell yields a new uid.
                    if (getConfiguration().getParsedUniqueFields().isEmpty()) {
                        uid = ConnectorUtils.toMD5(Lists.newArrayList(map.values()));
                    } else {
                        // Values are joined with the field delimiter, and a missing value appends
                        // "null"; e.g. "ab","c" gives "ab,c" and "a","bc" gives "a,bc".
                        StringBuilder sbld = new StringBuilder();
                        String delimiter = String.valueOf(getConfiguration().getParsedFieldDelimiter());
                        String separator = "";
                        for (String u : getConfiguration().getParsedUniqueFields()) {
                            sbld.append(separator).append(map.get(u));
                            separator = delimiter;
                        }
                        uid = sbld.toString();
                    }
                    bld.setUid(uid);
                    bld.setName(uid);
                    // Same condition as in schema(), so the SYS ID attribute appears exactly when
                    // the schema declares it.
                    if (getConfiguration().getParsedUniqueFields().isEmpty()
                            || getConfiguration().getParsedUniqueFields().size() > 1) {
                        bld.addAttribute(SYS_ID, uid);
                    }
                    bld.addAttribute(FILE_NAME, getFileNameWithoutExtension(f.getName()));
                    long lastModified = f.lastModified();
                    // The file's modification time goes with every row so the handler can track
                    // progress. A false return stops reading this file and the remaining files.
                    if (!handler.handle(bld.build(), lastModified)) {
                        cont = false;
                        break;
                    }
                }
            }
        } finally {
            // Closing swallows IOException (second argument true), so an error while closing
            // cannot hide one thrown while reading.
            Closeables.close(mapReader, true);
        }
        return cont;
    }

    /**
     * Returns the readable, not yet processed data files modified after the given time, sorted.
     */
    protected List<File> getPatternFiles(Long lm) {
        // Only files modified strictly after lm are returned; Long.MIN_VALUE admits every readable
        // file. Already processed files are always excluded.
        return FileUtils.sortFiles(getConfiguration().getPatternFiles(
                file -> file.canRead()
                        && file.lastModified() > lm
                        && !file
                        .getName()
                        .endsWith(PROCESSED_SUFFIX)));
    }

    /**
     * Returns all processed files below the data directories, oldest first.
     */
    protected List<File> getProcessedFiles() {
        List<File> files = Lists.newArrayList();
        for (FilePattern filePattern : getConfiguration().getDataDirectoryPaths()) {
            files.addAll(FileUtils.getAllFiles(filePattern.getRootDirectory(),
                    PROCESSED_FILTER));
        }
        return FileUtils.sortFiles(files);
    }

    private List<File> getSchemaFiles() {
        List<File> files = Lists.newArrayList();
        for (FilePattern filePattern : getConfiguration().getDataDirectoryPaths()) {
            files.addAll(FileUtils
                    .getAllFiles(filePattern.getRootDirectory(),
                                    SCHEMA_FILTER));
        }
        return files;
    }

    /**
     * Lookup order is .schema files first, then data files, then processed files; the first file
     * of the first non-empty group supplies the headers.
     */
    private File getSchemaFile() {
        File file = null;
        List<File> files = getSchemaFiles();
        if (null == files || files.isEmpty()) {
            // Long.MIN_VALUE turns off the modification-time cutoff.
            files = getPatternFiles(Long.MIN_VALUE);
            if (null == files || files.isEmpty()) {
                files = getProcessedFiles();
            }
        }
        if (null != files && files.size() > 0) {
            file = files.get(0);
        }
        return file;
    }

    /**
     * Sanitizes the headers
     *
     * @param headers
     * @return
     */
    static String[] sanitizeHeaders(String[] headers) {
        // Blank headers are dropped and the rest trimmed, so the result can be shorter than the
        // input, and its positions no longer line up with the file's columns.
        List<String> sanitized = Lists.newArrayList();
        for (String header : headers) {
            if (!StringUtil.isBlank(header)) {
                sanitized.add(header.trim());
            }
        }
        return sanitized.toArray(new String[sanitized.size()]);
    }

    /**
     * Builds a new <code>CsvListReader</code> on the file specified.
     *
     * @param f
     * @return
     * @throws IOException
     */
    ICsvListReader newCsvReader(File f) throws IOException {
        String enc = getConfiguration().getEncoding();
        // An empty or null encoding falls back to the JVM default charset. An unknown name makes
        // Charset.forName throw, before the file is opened.
        Charset charset =
                Strings.emptyToNull(enc) == null ? Charset.defaultCharset() : Charset.forName(enc);
        InputStream ins = new FileInputStream(f);
        Reader rdr = new InputStreamReader(ins, charset);
        return new CsvListReader(rdr, buildCsvPreference());
    }

    /**
     * Builds a new <code>CsvMapReader</code> on the file specified.
     *
     * @param f
     * @return
     * @throws IOException
     */
    ICsvMapReader newCsvMapReader(File f, Listener listener) throws IOException {
        String enc = getConfiguration().getEncoding();
        // Same encoding rule as newCsvReader, so the headers and the rows decode alike.
        Charset charset =
                Strings.emptyToNull(enc) == null ? Charset.defaultCharset() : Charset.forName(enc);
        InputStream ins = new FileInputStream(f);
        Reader rdr = new InputStreamReader(ins, charset);
        CsvPreference csvPreference = buildCsvPreference();
        // The custom tokenizer reports malformed lines to the listener instead of the default
        // reader handling them alone.
        TokenizerExt tokenizerExt = new TokenizerExt(rdr, csvPreference, listener);
        return new CsvMapReader(tokenizerExt, csvPreference);
    }

    /**
     * Returns the mapped <code>CsvPreference</code> based on the configuration supplied.
     *
     * @return
     */
    CsvPreference buildCsvPreference() {
        char quotedChar = getConfiguration().getTextQualifier();
        char delimiterChar = getConfiguration().getParsedFieldDelimiter();
        String endOfLineSymbols = getConfiguration().getParsedEOLSymbols();
        return new CsvPreference.Builder(quotedChar, delimiterChar,
                endOfLineSymbols).build();
    }

    /**
     * Builds the configured cell processors, one per header, without wrapping them.
     *
     * @param headers
     * @return
     */
    CellProcessor[] buildRawCellProcessors(String[] headers) {
        Map<String, CellProcessor> map = getConfiguration().getCellProcessorMap();
        CellProcessor[] ret = new CellProcessor[headers.length];
        int idx = 0;
        for (String hdr : headers) {
            // A null header gets a null processor, which buildCellProcessors turns into a
            // pass-through Optional.
            ret[idx++] = null == hdr ? null : map.get(hdr);
        }
        return ret;
    }

    /**
     * Builds the cell processors and returns them all wrapped in {@link Optional}.
     *
     * @param headers
     * @return
     */
    CellProcessor[] buildCellProcessors(String[] headers) {
        CellProcessor[] raw = buildRawCellProcessors(headers);
        CellProcessor[] ret = new CellProcessor[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Every processor is wrapped in Optional, so empty cells become null instead of
            // failing the parse; columns with no configured processor stay plain strings.
            ret[i] = null == raw[i] ? new Optional() : new Optional(raw[i]);
        }
        return ret;
    }

    /**
     * Returns the headers in the csv file.
     *
     * @param f
     * @return
     * @throws IOException
     */
    String[] getHeaders(File f) throws IOException {
        ICsvListReader listReader = null;
        try {
            listReader = newCsvReader(f);
            // Reads only the header line; the reader is closed right after.
            return listReader.getHeader(true);
        } finally {
            Closeables.close(listReader, true);
        }
    }

    /**
     * Determine the appropriate type based on the {@link
     * org.supercsv.cellprocessor.ift.CellProcessor} specified.
     *
     * @param cp
     * @return
     */
    Class<?> determineType(CellProcessor cp) {
        // Order matters only when a processor is a subclass of several of these classes. Anything
        // unrecognised, including null, maps to String.
        if (cp instanceof ParseInt) {
            return Integer.class;
        } else if (cp instanceof ParseBool) {
            return Boolean.class;
        } else if (cp instanceof ParseDouble) {
            return Double.class;
        } else if (cp instanceof ParseLong) {
            return Long.class;
        } else if (cp instanceof CSVConfiguration.JodaTimeParser) {
            // Parsed date-time values are exposed as Long.
            return Long.class;
        }
        return String.class;
    }

    /**
     * Used to filter through {@literal .processed} files
     */
    private static final FileFilter PROCESSED_FILTER = f -> f.isFile() && f.getName().endsWith(PROCESSED_SUFFIX);
    /**
     * Used to filter through {@literal .schema} files
     */
    private static final FileFilter SCHEMA_FILTER = f -> f.isFile() && f.getName().endsWith(SCHEMA_SUFFIX);

}
