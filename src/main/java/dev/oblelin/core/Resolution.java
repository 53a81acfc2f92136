/*
 * Holds the outcome of resolving one biome source: the cycles found, every ordering edge removed,
 * and an order array; hadCycle is true whenever at least one conflict was recorded.
 */
package dev.oblelin.core;

import java.util.List;
import java.util.SortedSet;

/** Found cycles and removal decisions for one biome source context. */
public record Resolution(List<Conflict> conflicts, List<RemovedEdge> removedEdges, int[] order) {
	public boolean hadCycle() {
		return !conflicts.isEmpty();
	}

	public record Conflict(
			List<Integer> nodes,
			List<FeatureGraph.Edge> edges,
			SortedSet<String> sources,
			List<RemovedEdge> removed,
			boolean exact
	) {
	}

	public record RemovedEdge(FeatureGraph.Edge edge, long weight, boolean pinnedBroken) {
	}
}
