package com.velnenor.sleeprec.motion.debug;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * A class that writes a CSV object to a {@link Writer} object.
 * The class provides a set of {@code write} methods that construct object lines in the csv format.
 */
public class CsvWriter {

    private Writer mWriter;

    public CsvWriter(Writer writer) {
        mWriter = writer;
    }

    public void writeComment(String comment) throws IOException {
        // The "#" becomes a first column of its own. For example, writeComment("TIME,x") produces
        // "#,TIME,x\n".
        mWriter.write("#," + comment);
        mWriter.write("\n");
    }

    public void write(CsvObject csv) throws IOException {
        String csvString = csv.toCsvString();
        // No newline is added, so consecutive write calls continue the same line.
        mWriter.write(csvString);
    }

    public void writeNext(CsvObject csv) throws IOException {
        String csvString = csv.toCsvString();
        mWriter.write(csvString);
        // Always ends with "\n", whatever the platform line separator is.
        mWriter.write("\n");
    }

    /**
     * Same as {@link #write(CsvObject)} but to be used for lists of {@link CsvObject}.
     *
     * @param allCsvs A list of {@link CsvObject}.
     * @throws IOException If an I/O error occurs.
     */
    public void writeAll(List<CsvObject> allCsvs) throws IOException {
        int size = allCsvs.size();
        // Example: objects "a,b" and "c" produce "a,bc" with no newline.
        for (int i = 0; i < size; i++) {
            CsvObject csv = allCsvs.get(i);
            write(csv);
        }
    }

    /**
     * Flush everything from the {@link Writer}.
     * @throws IOException If an I/O error occurs.
     */
    public void flush() throws IOException {
        // Only flush and close check for null. The write methods assume a non-null writer.
        if (mWriter != null) {
            mWriter.flush();
        }
    }

    /**
     * Close the writer after flushing
     *
     * @throws IOException If an I/O error occurs.
     */
    public void close() throws IOException {
        if (mWriter != null) {
            mWriter.close();
        }
    }
}
