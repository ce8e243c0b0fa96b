package com.evnevel.utils.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the listed files into a single zip archive at filePath.
 */
public class Zip {
    /**
     * Used both for the copy buffer and for each BufferedInputStream, so at most 1024 bytes move
     * per read.
     */
    private static int BUFFER_SIZE = 1024;

    public static void zip(String[] paths, String filePath) throws IOException {


        // create a buffer to improve copy performance later.
        byte[] buffer = new byte[BUFFER_SIZE];

        // open the zip file stream
        FileOutputStream theFile = new FileOutputStream(filePath);
        ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(theFile));

        // Closing the stream in the finally block also writes the archive's central directory.
        // Without that close the file is not a readable zip.
        try {


            // now loop through all the files and
            // create a zip entry in the file
            // for each file, copying the contents
            for (int i = 0; i < paths.length; i++) {

                // open the file for reading and
                // wrap it in try/finally so it gets
                // closed even if there is an IO exception
                FileInputStream fileStream = new FileInputStream(paths[i]);
                BufferedInputStream in = new BufferedInputStream(fileStream, BUFFER_SIZE);

                try {

                    // create a new zip entry
                    ZipEntry entry = new ZipEntry(paths[i].substring(paths[i].lastIndexOf("/") + 1));
                    stream.putNextEntry(entry);

                    // place the zip entry in the ZipOutputStream object
                    // now copy the contents from the file to
                    // out the ZipOutputStream
                    // using a read/write loop
                    int size;
                    // read returns -1 at end of file. A read can fill less than the buffer, so
                    // only size bytes are written.
                    while ((size = in.read(buffer, 0, buffer.length)) != -1) {
                        stream.write(buffer, 0, size);
                    }

                } finally {
                    in.close();
                }
            }
        } finally {

            // close the stream now that we are all done
            // using a finally block here so that
            // it runs even if there was an exception
            stream.close();
        }
    }

}
