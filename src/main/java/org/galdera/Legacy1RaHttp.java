/*
 * Runs RetroAchievements HTTP requests off the caller's thread, reports each result back to native
 * code by request id, and passes unlock notices on to the overlay. request hands each job to a
 * two-thread pool. A job accepts only HTTPS URLs on retroachievements.org or one of its
 * subdomains. It sends a GET, or a POST when a body is given, and reads at most 1 MiB of the
 * response. It finishes by calling GbaNative.completeRaHttp, and any exception, rejected URL or
 * oversized body is reported as status 503 with an empty body.
 */
package org.galdera;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Legacy1RaHttp {
    /**
     * At most two requests run at once and the rest wait in the pool's queue, so results can
     * arrive in a different order from the requests.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);

    private Legacy1RaHttp() {
    }

    /**
     * Called on whatever thread the caller uses; Legacy1RaOverlay.show moves the work onto the UI
     * thread itself.
     */
    public static void achievementUnlocked(
            String title,
            String description,
            int points,
            String badgeUrl
    ) {
        Legacy1RaOverlay.show(title, description, points, badgeUrl);
    }

    /**
     * Returns at once; the status and body come later on a pool thread through
     * GbaNative.completeRaHttp, tagged with requestId so the caller can match them.
     */
    public static void request(long requestId, String spec, String body, String contentType) {
        WORKERS.execute(() -> {
            // 503 stays the reported status if anything throws before a response code has been
            // read.
            int status = 503;
            String responseBody = "";
            HttpURLConnection connection = null;
            try {
                URL url = new URL(spec);
                String host = url.getHost().toLowerCase(Locale.ROOT);
                // The leading dot in the suffix test means api.retroachievements.org passes but
                // xretroachievements.org does not; the thrown exception is caught below and
                // becomes a 503.
                if (!"https".equalsIgnoreCase(url.getProtocol())
                        || (!host.equals("retroachievements.org")
                            && !host.endsWith(".retroachievements.org"))) {
                    throw new SecurityException("Only official RetroAchievements HTTPS is allowed");
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(12_000);
                // A 3xx response is returned as it is rather than followed, so a redirect cannot
                // lead the request to a host that never passed the check above.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "LegacyOfGokuThor/0.1.0");
                connection.setRequestProperty("Accept", "application/json");

                // A null or empty body leaves HttpURLConnection on its default GET.
                if (body != null && !body.isEmpty()) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    String type = contentType == null || contentType.isEmpty()
                            ? "application/x-www-form-urlencoded" : contentType;
                    connection.setRequestProperty("Content-Type", type);
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(bytes);
                    }
                }

                status = connection.getResponseCode();
                // For status 400 and above the body is on the error stream, which can be null when
                // the server sent none.
                InputStream input = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                if (input != null) {
                    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int total = 0;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // With 8192-byte reads, 128 full reads add up to exactly 1 MiB and
                            // still pass; the 129th goes over, so the partial body is cleared and
                            // 503 is reported.
                            if (total > 1024 * 1024) {
                                status = 503;
                                output.reset();
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                        responseBody = output.toString("UTF-8");
                    } finally {
                        input.close();
                    }
                }
            } catch (Exception error) {
                status = 503;
                responseBody = "";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            GbaNative.completeRaHttp(requestId, status, responseBody);
        });
    }
}
