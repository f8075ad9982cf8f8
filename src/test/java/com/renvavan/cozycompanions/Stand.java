/*
 * Test helper: runs a stand-in from stubs/ exactly as the README starts it, on the port the app is
 * set to, and keeps what it prints.
 */
package com.renvavan.cozycompanions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Stand implements AutoCloseable {
    private final Process process;
    final LinkedBlockingQueue<String> printed = new LinkedBlockingQueue<>();

    Stand(String source, int port) throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + source, String.valueOf(port))
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) printed.add(line);
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        String first = printed.poll(60, TimeUnit.SECONDS);
        if (first == null) throw new IllegalStateException(source + " did not start");
        try (Socket probe = new Socket("127.0.0.1", port)) { }
    }

    /** The next printed line that starts with the given words, minus them. */
    String next(String prefix) throws Exception {
        for (String line; (line = printed.poll(10, TimeUnit.SECONDS)) != null; )
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        throw new AssertionError("The stand-in printed no " + prefix);
    }

    @Override public void close() { process.destroy(); }
}
