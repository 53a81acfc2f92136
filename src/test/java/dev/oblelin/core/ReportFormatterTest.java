/*
 * Tests ReportFormatter.fullReport on SourceReports built from two biomes that list mod:a and
 * mod:b in opposite orders, giving a two-node cycle resolved by CycleResolver. It checks that the
 * text does not depend on the order of reports, that it changes when a report is left out, and
 * that the unbound-pinned note appears only when that flag is set.
 */
package dev.oblelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReportFormatterTest {

    /** A report of two biomes that list the two features in opposite orders. */
    private static SourceReport report(String first, String second, boolean pinnedUnavailable) {
        // Identity mappings and nothing pinned, so each id is its own node.
        FeatureGraphBuilder<String> builder = new FeatureGraphBuilder<>(id -> id, id -> id, id -> false);
        builder.addSource(first + ":biome", List.of(List.of("mod:a", "mod:b")));
        builder.addSource(second + ":biome", List.of(List.of("mod:b", "mod:a")));
        return new SourceReport(builder.sourceIds(), builder.graph(), CycleResolver.resolve(builder.graph()),
                List.of("ores"), pinnedUnavailable);
    }

    @Test
    void sameReportsInAnyOrderGiveTheSameTextAndFingerprint() {
        SourceReport one = report("x", "y", false);
        // Different namespaces give different source ids, so the two reports are distinct.
        SourceReport two = report("z", "w", false);
        String text = ReportFormatter.fullReport(List.of(one, two), "RESOLVE", "1.0.0");

        assertEquals(text, ReportFormatter.fullReport(List.of(two, one), "RESOLVE", "1.0.0"));
        // Leaving one report out must change the text.
        assertFalse(text.equals(ReportFormatter.fullReport(List.of(one), "RESOLVE", "1.0.0")));
    }

    @Test
    void notesWhenThePinnedTagWasNotBound() {
        String note = "the #feature_order_guard:pinned tag could not be read yet";

        assertTrue(ReportFormatter.fullReport(List.of(report("x", "y", true)), "RESOLVE", "1.0.0").contains(note));
        assertFalse(ReportFormatter.fullReport(List.of(report("x", "y", false)), "RESOLVE", "1.0.0").contains(note));
    }
}
