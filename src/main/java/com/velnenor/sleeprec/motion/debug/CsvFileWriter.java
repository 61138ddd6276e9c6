package com.velnenor.sleeprec.motion.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * A wrapper for the {@link CsvWriter} to write a CSV file as a file. Note that creating a new
 * {@code CsvFileWriter} object is equivalent to open a file stream. Developers must call
 * {@link #close()} at the end of the process to release the stream.
 *
 */
public class CsvFileWriter {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private CsvWriter mWriter;

    public CsvFileWriter(String pathname) throws IOException {
        this(new File(pathname));
    }

    public CsvFileWriter(File file) throws IOException {
        // The true flag opens the file in append mode, so an existing file is extended, not
        // truncated.
        FileOutputStream fos = new FileOutputStream(file, true);
        // Uses a fixed UTF-8 charset, so the output does not depend on the platform default.
        OutputStreamWriter out = new OutputStreamWriter(fos, DEFAULT_ENCODING);
        mWriter = new CsvWriter(out);
    }

    public CsvFileWriter writeComment(String comment) throws IOException {
        mWriter.writeComment(comment);
        return this;
    }

    /**
     * Writes no line terminator. Use writeNext to end each object with a newline.
     */
    public CsvFileWriter write(CsvObject csv) throws IOException {
        mWriter.write(csv);
        return this;
    }

    public CsvFileWriter writeNext(CsvObject csv) throws IOException {
        mWriter.writeNext(csv);
        return this;
    }

    /**
     * Objects are concatenated with nothing between them, because CsvWriter.writeAll uses write.
     */
    public CsvFileWriter writeAll(List<CsvObject> allCsvs) throws IOException {
        mWriter.writeAll(allCsvs);
        return this;
    }

    public void flush() throws IOException {
        mWriter.flush();
    }

    /**
     * Closes the underlying file stream. The writer cannot be reused after this call.
     */
    public void close() throws IOException {
        mWriter.close();
    }
}
