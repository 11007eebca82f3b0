package org.ow2.orchestra.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small helpers shared by the transformers: generated ids and file output.
 */
public final class Misc {

    private static final AtomicLong COUNTER = new AtomicLong();

    private Misc() {
        // This is a toolkit class
    }

    /**
     * The prefix followed by hex digits, so a prefix such as "_" gives a valid XML ID.
     */
    public static String getUniqueId(final String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The prefix followed by the next value of a counter shared by the run: "ns1", "ns2", ...
     */
    public static String getHumanReadableId(final String prefix) {
        return prefix + COUNTER.incrementAndGet();
    }

    public static void write(final String content, final File file) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

}
