/*
 * Registers /oblelin report for gamemaster-level sources and replies with chat lines built from a
 * sorted copy of the stored reports. The reply is a header with the strategy, then either a
 * no-cycles line or a summary, up to MAX_LINES removed edges, a remainder count and the report
 * file path. The command result is the cycle count, or 0 when nothing was reported.
 */
package dev.oblelin;

import com.mojang.brigadier.context.CommandContext;

import dev.oblelin.core.FeatureGraph;
import dev.oblelin.core.ReportFormatter;
import dev.oblelin.core.Resolution;
import dev.oblelin.core.SourceReport;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * /oblelin report - shows the session's reports in chat. No
 * arguments.
 */
public final class ReportCommand {

    /**
     * The cap applies across all reports, not per report: three reports with four removed edges
     * each give 12 candidates, so 8 are shown and, if removedCount also gives 12, "... and 4 more"
     * follows.
     */
    private static final int MAX_LINES = 8;

    private ReportCommand() {
    }

    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("oblelin")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("report")
                        .executes(ReportCommand::report)));
    }

    private static int report(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The snapshot is a copy, so iterating does not hold the store lock, and the sort order
        // decides which edges make the first eight lines.
        List<SourceReport> reports = ReportFormatter.sorted(ReportStore.snapshot());
        // This is the strategy of the last recorded report, or the configured one when nothing was
        // recorded yet.
        Strategy strategy = ReportStore.strategy();

        // The false flag keeps these lines from being broadcast to other operators.
        source.sendSuccess(() -> Component.translatableWithFallback(
                        "feature_order_guard.command.header",
                        "Feature Order Guard - strategy %s", strategy.name())
                .withStyle(ChatFormatting.AQUA), false);

        if (reports.isEmpty()) {
            source.sendSuccess(() -> Component.translatableWithFallback(
                            "feature_order_guard.command.none",
                            "No feature order cycles in this session. Nothing was changed.")
                    .withStyle(ChatFormatting.GREEN), false);
            return 0;
        }

        int cycles = ReportFormatter.cycleCount(reports);
        int removed = ReportFormatter.removedCount(reports);
        source.sendSuccess(() -> Component.translatableWithFallback(
                        "feature_order_guard.command.summary",
                        "%s cycle(s) in %s biome source(s), %s ordering edge(s) removed.",
                        cycles, reports.size(), removed)
                .withStyle(ChatFormatting.GOLD), false);

        int shown = 0;
        // The label lets the cap check inside the inner loop end both loops at once.
        outer:
        for (SourceReport report : reports) {
            FeatureGraph graph = report.graph();
            for (Resolution.RemovedEdge removedEdge : report.resolution().removedEdges()) {
                // Checking before sending keeps the output at exactly MAX_LINES edge lines at
                // most.
                if (shown == MAX_LINES) {
                    break outer;
                }
                // Built into a fresh local each iteration so the message supplier captures an
                // effectively final value, and at most three source names are listed.
                String text = " - " + ReportFormatter.edgeText(graph, removedEdge.edge())
                        + "  (" + ReportFormatter.shortList(removedEdge.edge().sources(), 3) + ")";
                source.sendSuccess(() -> Component.literal(text)
                        .withStyle(ChatFormatting.GRAY), false);
                shown++;
            }
        }
        // Only true when the cap cut the list short, so the remainder line names exactly the
        // unshown count.
        if (removed > shown) {
            int more = removed - shown;
            source.sendSuccess(() -> Component.translatableWithFallback(
                            "feature_order_guard.command.more", "... and %s more", more)
                    .withStyle(ChatFormatting.DARK_GRAY), false);
        }

        String file = "logs/" + ReportStore.REPORT_FILE_NAME;
        source.sendSuccess(() -> Component.translatableWithFallback(
                        "feature_order_guard.command.file", "Full report: %s", file)
                .withStyle(ChatFormatting.AQUA), false);
        // The cycle count becomes the command's numeric result.
        return cycles;
    }
}
