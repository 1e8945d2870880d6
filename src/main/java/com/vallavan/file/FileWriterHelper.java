package com.vallavan.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes text files for the tasks.
 */
public class FileWriterHelper {

    /**
     * Writes content to path as UTF-8, replacing a file already there.
     *
     * @param path    The location of the file
     * @param content The text to write
     */
    public static void writeString(String path, String content) throws IOException {
        Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
    }

}
