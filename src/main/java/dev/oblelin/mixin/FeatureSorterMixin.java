package dev.oblelin.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.oblelin.SorterBridge;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.level.biome.FeatureSorter;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(FeatureSorter.class)
public abstract class FeatureSorterMixin {
	/**
	 * Wraps the sort inside biome feature indexing and hands it to the bridge,
	 * together with the original operation.
	 *
	 * @see SorterBridge
	 */
	@WrapMethod(method = "buildFeaturesPerStep")
	private static List<?> obleLin$buildFeaturesPerStep(
			List<?> sources,
			Function<?, ?> toFeatures,
			boolean tryReduce,
			Operation<List<?>> original
	) {
		return SorterBridge.wrap(sources, toFeatures, tryReduce, original);
	}
}
