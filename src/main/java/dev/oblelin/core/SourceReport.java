/*
 * Bundles one biome source's ids, graph, resolution and step names for the formatter, plus the
 * keys used to sort sources deterministically.
 */
package dev.oblelin.core;

import java.util.List;

/** Everything the report shows for one biome source context. */
public record SourceReport(
		List<String> sourceIds,
		FeatureGraph graph,
		Resolution resolution,
		List<String> stepNames,
		boolean pinnedUnavailable
) {
	public String stepName(int step) {
		// Indices outside stepNames fall back to a synthetic label, e.g. step 12 with eleven names
		// gives "step_12".
		return step >= 0 && step < stepNames.size() ? stepNames.get(step) : "step_" + step;
	}

	/** Stable identity for deterministic report ordering. */
	public String sortKey() {
		return String.join(",", sourceIds.stream().sorted().toList());
	}

	public String signature() {
		StringBuilder builder = new StringBuilder();
		sourceIds.stream().sorted().forEach(id -> builder.append(id).append(','));
		// The bar separates the sorted ids from the removed edges, so sources with equal ids still
		// order by what was removed.
		builder.append('|');
		for (Resolution.RemovedEdge removed : resolution.removedEdges()) {
			builder.append(graph.node(removed.edge().from()).key()).append("->")
					.append(graph.node(removed.edge().to()).key()).append(';');
		}
		return builder.toString();
	}
}
