/*
 * Stream helpers: copy pumps bytes through a fixed buffer until read reports the end of the
 * stream, and toByteArray collects that copy in memory.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Операции с потоками. Потоки не закрываются: это делает вызывающий.
 */
public class IOUtils {

    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Читает поток до конца.
     * @return все прочитанные байты
     */
    public static byte[] toByteArray(InputStream input_) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input_, output, DEFAULT_BUFFER_SIZE);
        return output.toByteArray();
    }

    /**
     * Копирует поток до конца через буфер размером bufferSize_.
     * @return количество скопированных байт
     */
    public static long copy(InputStream input_, OutputStream output_, int bufferSize_) throws IOException {
        // bufferSize_ must be positive. Each pass writes only the count actually read, which may
        // be less than the buffer size.
        byte[] buffer = new byte[bufferSize_];
        long total = 0;
        int count;
        while ((count = input_.read(buffer)) != -1) {
            output_.write(buffer, 0, count);
            // The total is a long, so copies above 2 GB still count correctly.
            total += count;
        }
        return total;
    }
}
