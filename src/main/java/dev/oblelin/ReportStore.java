/*
 * Holds this session's reports in a list plus a set of their signatures, with lastStrategy
 * recording the strategy passed to the latest record call. Record adds new reports, logs a summary
 * and rewrites the whole file. Snapshot and strategy serve the command, server start rewrites the
 * file, and server stop clears the list and set so the next session starts empty. The shared
 * static state is guarded by the class lock.
 */
package dev.oblelin;

import dev.oblelin.core.ReportFormatter;
import dev.oblelin.core.SourceReport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Collects the session's reports, deduplicated by signature, and writes
 * them to logs/feature_order_guard-report.txt whenever a new one is
 * recorded. All access is synchronized.
 */
public final class ReportStore {

    public static final String REPORT_FILE_NAME = "feature_order_guard-report.txt";

    private static final List<SourceReport> REPORTS = new ArrayList<>();
    private static final Set<String> SIGNATURES = new HashSet<>();
    /**
     * Not reset on server stop, but strategy() only consults it while reports exist.
     */
    private static Strategy lastStrategy = Strategy.RESOLVE;

    private ReportStore() {
    }

    static synchronized void record(SourceReport report, Strategy strategy) {
        // Updated even for duplicate reports, so the latest caller's strategy wins.
        lastStrategy = strategy;
        // Set.add returns false when the signature is already present, which skips logging and
        // writing.
        if (!SIGNATURES.add(report.signature())) {
            return; // same cycle already reported this session
        }
        REPORTS.add(report);

        ObleLin.LOGGER.warn(
                "Feature Order Guard: {} feature order cycle(s) found in a biome source with {} biomes ({}).",
                report.resolution().conflicts().size(), report.sourceIds().size(),
                strategy == Strategy.RESOLVE
                        ? "resolved, loading continues"
                        : "not changed, strategy " + strategy);
        for (String line : ReportFormatter.logLines(report)) {
            ObleLin.LOGGER.warn(line);
        }

        writeFile();
    }

    public static synchronized List<SourceReport> snapshot() {
        return List.copyOf(REPORTS);
    }

    public static synchronized Strategy strategy() {
        // Before any report, the configured strategy is shown instead of the RESOLVE default.
        return REPORTS.isEmpty() ? GuardConfig.strategy() : lastStrategy;
    }

    public static Path reportPath() {
        return FMLPaths.GAMEDIR.get().resolve("logs").resolve(REPORT_FILE_NAME);
    }

    private static void writeFile() {
        if (!GuardConfig.writeReportFile()) {
            return;
        }
        // Called only from synchronized methods, so REPORTS is read under the class lock, and each
        // write covers every report recorded so far.
        String text = ReportFormatter.fullReport(REPORTS, strategy().name(), ObleLin.version());
        Path path = reportPath();
        try {
            Files.createDirectories(path.getParent());
            // With default options this replaces any earlier content rather than appending.
            Files.writeString(path, text, StandardCharsets.UTF_8);
            ObleLin.LOGGER.info("Feature Order Guard report written to {}", path);
        } catch (IOException | RuntimeException e) {
            // Failures are only logged, so a disk problem never stops recording or loading.
            ObleLin.LOGGER.error("Could not write {}", path, e);
        }
    }

    /**
     * This runs even with no reports recorded, so the file is still written when writing is
     * enabled.
     */
    static synchronized void onServerStarted(ServerStartedEvent event) {
        // Rewrite the report once the server is up.
        writeFile();
    }

    static synchronized void onServerStopped(ServerStoppedEvent event) {
        // Clearing the signatures as well lets the same cycle be reported again in a later server
        // session.
        REPORTS.clear();
        SIGNATURES.clear();
    }
}
