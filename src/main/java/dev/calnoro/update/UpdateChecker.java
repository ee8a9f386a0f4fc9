package dev.calnoro.update;

import dev.calnoro.libs.gson.JsonArray;
import dev.calnoro.libs.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Asks Modrinth for the slug's latest version. A successful answer is cached for
 * {@link #CACHE_TTL}; while the cache is fresh, callers get it without a request.
 *
 * <p>The check is best-effort: any failure leaves the cache untouched and is
 * swallowed.
 */
public final class UpdateChecker {

    private static final Duration CACHE_TTL = Duration.ofMinutes(30);
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .build();

    private final String slug;
    private final String apiUrl;
    private volatile Optional<String> cached = Optional.empty();
    private volatile Instant cachedAt = Instant.EPOCH;

    public UpdateChecker(String slug, String apiUrl) {
        this.slug = slug;
        this.apiUrl = apiUrl;
    }

    /**
     * The slug's latest version, or {@code empty} when it cannot be
     * determined. Served from the cache when recent enough, otherwise fetched
     * asynchronously so the caller's thread is never blocked.
     */
    public CompletableFuture<Optional<String>> latestVersion() {
        if (Instant.now().isBefore(cachedAt.plus(CACHE_TTL))) {
            return CompletableFuture.completedFuture(cached);
        }
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl + "/v2/project/" + slug + "/version"))
                .header("User-Agent", "Calnoro-plugin-update-checker "
                        + "(project-repo.example)")
                .timeout(TIMEOUT)
                .GET()
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(this::parseLatestVersion)
                .exceptionally(failure -> Optional.empty()); // best-effort: a failed check is not an error
    }

    private Optional<String> parseLatestVersion(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            return Optional.empty();
        }
        try {
            JsonArray versions = JsonParser.parseString(response.body()).getAsJsonArray();
            if (versions.isEmpty()) {
                return Optional.empty();
            }
            String latest = versions.get(0).getAsJsonObject()
                    .get("version_number").getAsString();
            cached = Optional.of(latest);
            cachedAt = Instant.now();
            return cached;
        } catch (RuntimeException malformed) {
            return Optional.empty(); // best-effort: ignore a response we cannot read
        }
    }
}
