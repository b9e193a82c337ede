/*
 * Drives CSVConnector end to end over CSV files written into a temporary folder, setting each
 * file's last-modified time some hours back to control the order in which files are taken. The
 * helpers build a configuration with a unique id column, an int age, a dated born column and
 * pipe-separated tags. They then run search through the filter translator's queries, or run sync
 * and ask for the latest token. The tests cover validation, schema typing, row conversion,
 * renaming read files to .processed or .failed, and removal of old processed files by count and by
 * age.
 */
package com.altelin.connectors.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import altelin.connectors.framework.common.exceptions.ConnectorException;
import altelin.connectors.framework.common.objects.AttributeInfo;
import altelin.connectors.framework.common.objects.ConnectorObject;
import altelin.connectors.framework.common.objects.ObjectClass;
import altelin.connectors.framework.common.objects.SyncDelta;
import altelin.connectors.framework.common.objects.SyncToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVConnectorTest {

    private static final ObjectClass RECORD = new ObjectClass("Record");
    private static final long HOUR = 3600000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a file whose last-modified time lies the given hours back. */
    private File write(String name, double hoursAgo, String... lines) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // Every line ends in a newline, the last one included.
        Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
        // The current time is rounded down to a whole second before subtracting, so the time read
        // back by lastModified, which the sync test compares with tokens, equals the time that was
        // set on file systems that keep whole seconds.
        f.setLastModified((System.currentTimeMillis() / 1000) * 1000 - (long) (hoursAgo * HOUR));
        return f;
    }

    private File people(String name, double hoursAgo, String... rows) throws IOException {
        // Every people file gets the same five-column header, whose columns config() types.
        List<String> lines = new ArrayList<>(Arrays.asList("id,name,age,born,tags"));
        lines.addAll(Arrays.asList(rows));
        return write(name, hoursAgo, lines.toArray(new String[0]));
    }

    /** Set up as the example sets it up. */
    private CSVConfiguration config() {
        CSVConfiguration cfg = new CSVConfiguration();
        // The data directory setting is a glob, so once files are renamed .processed or .failed
        // they no longer match it.
        cfg.setDataDirectory(tmp.getRoot() + "/*.csv");
        cfg.setUniqueFields("id");
        // Each setting holds name=spec pairs: age is parsed as an int, born with a date pattern,
        // and tags are split on the pipe character.
        cfg.setNumericFields("age=int");
        cfg.setDateFields("born=yyyy-MM-dd");
        cfg.setMultiValueFields("tags=|");
        return cfg;
    }

    private CSVConnector connector(CSVConfiguration cfg) {
        CSVConnector connector = new CSVConnector();
        connector.init(cfg);
        return connector;
    }

    private List<ConnectorObject> search(CSVConnector connector, boolean onlyOne) {
        List<ConnectorObject> found = new ArrayList<>();
        // translate(null) gives the queries for an unfiltered search, and each query's results go
        // into the same list.
        for (String query : connector.createFilterTranslator(RECORD, null).translate(null)) {
            // found.add always returns true, so the handler continues unless onlyOne is set; in
            // that case it returns false after the first object, which stops the search.
            connector.executeQuery(RECORD, query, obj -> found.add(obj) && !onlyOne, null);
        }
        return found;
    }

    private List<String> uids(List<ConnectorObject> objects) {
        return objects.stream().map(ConnectorObject::getUid).collect(Collectors.toList());
    }

    private List<String> fileNames() {
        // The names are sorted so the assertions see a fixed order.
        return Arrays.stream(tmp.getRoot().list()).sorted().collect(Collectors.toList());
    }

    @Test
    public void validateNeedsKnownEncodingDistinctDelimiterAndAReadableFile() throws IOException {
        people("a.csv", 1, "1,Ann,34,1990-05-01,red");
        CSVConfiguration cfg = config();
        // Each failing setting is tried alone, after restoring the previous one, so the exception
        // type shows which rule fired: an unknown charset gives IllegalArgumentException, and a
        // quote used as delimiter or a pattern that matches no file gives IllegalStateException.
        cfg.validate();

        cfg.setEncoding("no-such-charset");
        assertThrows(IllegalArgumentException.class, cfg::validate);
        cfg.setEncoding("UTF-8");
        cfg.setFieldDelimiter("\"");
        assertThrows(IllegalStateException.class, cfg::validate);
        cfg.setFieldDelimiter(",");
        cfg.setDataDirectory(tmp.getRoot() + "/*.txt");
        assertThrows(IllegalStateException.class, cfg::validate);
    }

    @Test
    public void schemaTypesTheHeadersOfTheFirstFile() throws IOException {
        CSVConfiguration cfg = config();
        // With no data file yet there is no header to read, so schema fails.
        assertThrows(ConnectorException.class, () -> connector(cfg).schema());

        people("a.csv", 1, "1,Ann,34,1990-05-01,red");
        List<AttributeInfo> infos = connector(cfg).schema().getObjectClassInfo().get(0).getAttributeInfo();
        // Columns keep header order, and the file-name attribute comes last.
        assertEquals(Arrays.asList("id", "name", "age", "born", "tags", "__FILE_NAME__"),
                infos.stream().map(AttributeInfo::getName).collect(Collectors.toList()));
        // born is typed Long because dates are stored as epoch milliseconds, as the search test
        // confirms.
        assertEquals(Arrays.asList(String.class, String.class, Integer.class, Long.class, String.class, String.class),
                infos.stream().map(AttributeInfo::getType).collect(Collectors.toList()));
        assertTrue(infos.get(4).isMultiValued());
        assertFalse(infos.get(2).isMultiValued());

        cfg.setUniqueFields(null);
        // Without a unique field, a generated "SYS ID" attribute is put first.
        assertEquals("SYS ID", connector(cfg).schema().getObjectClassInfo().get(0).getAttributeInfo().get(0).getName());

        // Once people.schema exists, the expected attribute names come from its header rather than
        // from the data file's.
        write("people.schema", 1, "key,value");
        infos = connector(cfg).schema().getObjectClassInfo().get(0).getAttributeInfo();
        assertEquals(Arrays.asList("SYS ID", "key", "value", "__FILE_NAME__"),
                infos.stream().map(AttributeInfo::getName).collect(Collectors.toList()));
    }

    @Test
    public void searchReadsEveryRowOldestFileFirstAndRenamesTheFiles() throws IOException {
        people("b.csv", 1, "3,Cid,29,1995-02-14,a");
        // a.csv is written second but is older, so reading it first shows that files are ordered
        // by modified time, not by name.
        people("a.csv", 2, "1,Ann,34,1990-05-01,red|blue", "2,Bob,41,1983-11-20,green");
        CSVConfiguration cfg = config();
        // validate() and init() both build the cell processors; multi-values must stay flat.
        cfg.validate();

        List<ConnectorObject> found = search(connector(cfg), false);
        assertEquals(Arrays.asList("1", "2", "3"), uids(found));
        ConnectorObject ann = found.get(0);
        assertEquals("1", ann.getName());
        assertEquals(Arrays.asList(34), ann.getAttributes().get("age"));
        // The expected date is the start of that day in the default time zone, which is what
        // toDateTimeAtStartOfDay gives.
        assertEquals(Arrays.asList(new LocalDate(1990, 5, 1).toDateTimeAtStartOfDay().getMillis()),
                ann.getAttributes().get("born"));
        assertEquals(Arrays.asList("red", "blue"), ann.getAttributes().get("tags"));
        // The file-name attribute holds the base name, without the extension.
        assertEquals(Arrays.asList("a"), ann.getAttributes().get("__FILE_NAME__"));
        assertFalse(ann.getAttributes().containsKey("SYS ID"));
        List<String> names = fileNames();
        // Both files that were read are renamed with a numeric prefix and the .processed
        // extension.
        assertTrue(names.toString(), names.get(0).matches("\\d+_a\\.processed"));
        assertTrue(names.toString(), names.get(1).matches("\\d+_b\\.processed"));

        people("c.csv", 2, "4,Dee,50,1970-01-01,x", "5,Eve,22,2000-01-01,y");
        people("d.csv", 1, "6,Fay,33,1991-03-03,z");
        // The search stops after the first row of c.csv, the older of the two new files, so d.csv
        // is never opened and keeps its name.
        assertEquals(Arrays.asList("4"), uids(search(connector(cfg), true)));
        assertTrue(new File(tmp.getRoot(), "d.csv").exists());

        // Header cells are trimmed, as in the schema, so names and parsers match it.
        write("e.csv", 0.5, " id , age ", "7,40");
        found = search(connector(cfg), false);
        // d.csv, left over by the stopped search, comes before the newer e.csv, and e's padded
        // headers still put 40 under age as an Integer.
        assertEquals(Arrays.asList("6", "7"), uids(found));
        assertEquals(Arrays.asList(40), found.get(1).getAttributes().get("age"));
    }

    @Test
    public void syncTakesFilesNewerThanTheTokenThenCleansUp() throws IOException {
        File a = people("a.csv", 3, "1,Ann,34,1990-05-01,red");
        File b = people("b.csv", 2, "2,Bob,41,1983-11-20,green");
        File c = people("c.csv", 1, "3,Cid,29,1995-02-14,a", "4,Dee,50,1970-01-01,x");
        long aTime = a.lastModified();
        long bTime = b.lastModified();
        long cTime = c.lastModified();
        // These processed files are older than every data file, which lets the count limit set
        // below remove them.
        write("1_x.processed", 5, "id");
        write("2_y.processed", 4, "id");
        write("3_z.processed", 2.5, "id");
        CSVConfiguration cfg = config();
        cfg.setMaxNumberOfFiles(2);
        // The latest token is the newest data file's modified time.
        assertEquals(cTime, connector(cfg).getLatestSyncToken(RECORD).getValue());

        List<SyncDelta> deltas = new ArrayList<>();
        // Only files modified after the token's time are synced, so a.csv is neither read nor
        // renamed.
        connector(cfg).sync(RECORD, new SyncToken(aTime), deltas::add, null);
        assertEquals(Arrays.asList("2", "3", "4"),
                uids(deltas.stream().map(SyncDelta::getObject).collect(Collectors.toList())));
        // Each delta carries its own file's modified time as its token, so both rows of c.csv
        // share cTime.
        assertEquals(Arrays.asList(bTime, cTime, cTime),
                deltas.stream().map(d -> d.getToken().getValue()).collect(Collectors.toList()));
        List<String> names = fileNames();
        // The three old processed files are gone, and only b and c, the two newest processed
        // files, are kept; names starting with digits sort before letters, which puts a.csv last.
        assertEquals(3, names.size());
        assertEquals("a.csv", names.get(2));
        assertTrue(names.toString(), names.get(0).matches("\\d+_b\\.processed"));
        assertTrue(names.toString(), names.get(1).matches("\\d+_c\\.processed"));

        write("old.processed", 72, "id");
        cfg.setMaxNumberOfFiles(-1);
        cfg.setMaxAgeInDays(1);
        // A token above every file time syncs nothing, yet the 72-hour-old file is removed under
        // the one-day age limit; with the count limit set to -1, b and c stay, so the listing is
        // as before.
        connector(cfg).sync(RECORD, new SyncToken(Long.MAX_VALUE), deltas::add, null);
        assertEquals(names, fileNames());
    }

    @Test
    public void malformedRowsAreSkippedWithinTheBudget() throws IOException {
        // The second row has three of five columns; with a budget of one failed row it is skipped
        // and the other rows are kept.
        people("a.csv", 2, "1,Ann,34,1990-05-01,red", "2,Bob,41", "3,Cid,29,1995-02-14,a");
        CSVConfiguration cfg = config();
        cfg.setAcceptableNumberOfFailedRows(1);
        assertEquals(Arrays.asList("1", "3"), uids(search(connector(cfg), false)));

        // This file has two bad rows, a short one and one with an unclosed quote, which is more
        // than the budget of one.
        people("b.csv", 1, "4,Dee,50,1970-01-01,x", "5,Eve", "6,\"Fay,33,1991-03-03,z");
        assertThrows(IllegalStateException.class, () -> search(connector(cfg), false));
        // It is index 1 because the first search already renamed a.csv to .processed.
        assertTrue(fileNames().toString(), fileNames().get(1).matches("\\d+_b\\.failed"));
    }
}
