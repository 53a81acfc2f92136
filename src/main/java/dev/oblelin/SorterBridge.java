package dev.oblelin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.oblelin.core.CycleResolver;
import dev.oblelin.core.FeatureGraphBuilder;
import dev.oblelin.core.Resolution;
import dev.oblelin.core.SourceReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Wraps vanilla's feature sort: on a cycle failure the feature graph is
 * rebuilt, the cycle is resolved and reported, and vanilla sorts the
 * resolved order instead.
 */
public final class SorterBridge {

    /**
     * Placed features in this tag are passed to the graph builder as
     * pinned.
     */
    public static final TagKey<PlacedFeature> PINNED =
            TagKey.create(Registries.PLACED_FEATURE,
                    Identifier.fromNamespaceAndPath(ObleLin.MODID, "pinned"));

    /**
     * Stands in for the biome sources when vanilla sorts the resolved
     * order.
     */
    private static final Object SYNTHETIC_SOURCE = new Object() {
        @Override
        public String toString() {
            return "feature_order_guard:resolved_order";
        }
    };

    private SorterBridge() {
    }

    public static List<?> wrap(List<?> sources, Function<?, ?> toFeatures, boolean tryReduce,
                               Operation<List<?>> original) {
        if (!tryReduce) {
            return original.call(sources, toFeatures, false);
        }
        Strategy strategy = GuardConfig.strategy();
        if (strategy == Strategy.CRASH) {
            return original.call(sources, toFeatures, true);
        }

        @SuppressWarnings("unchecked")
        Function<Object, List<HolderSet<PlacedFeature>>> steps =
                (Function<Object, List<HolderSet<PlacedFeature>>>) toFeatures;

        // Vanilla is tried first with the reduce phase off; only an IllegalStateException from it
        // triggers the analysis, and any other exception propagates.
        try {
            // Try vanilla's sort with the reduce phase off first.
            return original.call(sources, toFeatures, false);
        } catch (IllegalStateException vanillaFailure) {
            // Vanilla failed: rebuild the feature graph and look for the
            // cycle.
            Analysis analysis;
            try {
                analysis = analyse(sources, steps);
            } catch (RuntimeException e) {
                ObleLin.LOGGER.error(
                        "Feature Order Guard could not analyse the feature order, falling back to vanilla", e);
                // If the analysis itself throws, vanilla runs with reduce on, exactly as it would
                // without the guard.
                return original.call(sources, toFeatures, true);
            }
            // Vanilla failed but no cycle was found, so vanilla is rerun with reduce on to give
            // its normal outcome.
            if (!analysis.report().resolution().hadCycle()) {
                // No cycle found: let vanilla fail the way it normally does.
                return original.call(sources, toFeatures, true);
            }

            // The report is recorded before the REPORT_ONLY throw, so it exists even when loading
            // then fails.
            ReportStore.record(analysis.report(), strategy);
            if (strategy == Strategy.REPORT_ONLY) {
                // The vanilla failure is kept as the cause, so its own message stays in the stack
                // trace.
                throw new IllegalStateException(
                        "Feature order cycle found (Feature Order Guard: strategy REPORT_ONLY, see "
                                + ReportStore.REPORT_FILE_NAME + " in the logs folder)", vanillaFailure);
            }
            // RESOLVE: let vanilla sort the resolved order as a single
            // synthetic source.
            List<HolderSet<PlacedFeature>> resolved = new ArrayList<>();
            for (List<Holder<PlacedFeature>> step
                    : analysis.builder().rebuild(analysis.report().resolution().order())) {
                resolved.add(HolderSet.direct(step));
            }
            // The argument is ignored: every source, including the synthetic one, maps to the same
            // resolved steps.
            Function<Object, List<HolderSet<PlacedFeature>>> single = ignored -> resolved;
            // Reduce stays off because there is only one source, so its order is the result.
            return original.call(
                    List.of(SYNTHETIC_SOURCE), single, false);
        }
    }

    private record Analysis(FeatureGraphBuilder<Holder<PlacedFeature>> builder, SourceReport report) {
    }

    private static Analysis analyse(List<?> sources,
                                    Function<Object, List<HolderSet<PlacedFeature>>> toFeatures) {
        // The pinned tag may not be bound yet; remember that so the report
        // can mention it.
        boolean[] pinnedUnavailable = {false};
        FeatureGraphBuilder<Holder<PlacedFeature>> builder = new FeatureGraphBuilder<>(
                Holder::value,
                holder -> holder.unwrapKey().map(key -> key.identifier().toString()).orElse(null),
                holder -> {
                    try {
                        return holder.is(PINNED);
                    } catch (IllegalStateException tagsNotBound) {
                        // If tags are not bound, the holder counts as not pinned and the flag is
                        // set for the report.
                        pinnedUnavailable[0] = true;
                        return false;
                    }
                });
        for (Object source : sources) {
            List<HolderSet<PlacedFeature>> sets = toFeatures.apply(source);
            // Each HolderSet becomes one list, so list index i is generation step i.
            List<List<Holder<PlacedFeature>>> steps = new ArrayList<>(sets.size());
            for (HolderSet<PlacedFeature> set : sets) {
                List<Holder<PlacedFeature>> step = new ArrayList<>(set.size());
                set.forEach(step::add);
                steps.add(step);
            }
            builder.addSource(sourceId(source), steps);
        }
        Resolution resolution = CycleResolver.resolve(builder.graph());
        SourceReport report = new SourceReport(builder.sourceIds(), builder.graph(), resolution,
                stepNames(), pinnedUnavailable[0]);
        return new Analysis(builder, report);
    }

    private static String sourceId(Object source) {
        if (source instanceof Holder<?> holder) {
            return holder.unwrapKey()
                    .map(ResourceKey::identifier)
                    .map(Identifier::toString)
                    .orElse("(inline biome)");
        }
        // Sources that are not holders fall back to their string form.
        return String.valueOf(source);
    }

    private static List<String> stepNames() {
        List<String> names = new ArrayList<>();
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            // Locale.ROOT keeps the lowercasing independent of the system locale; index i is the
            // name of the decoration with ordinal i.
            names.add(step.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }
}
