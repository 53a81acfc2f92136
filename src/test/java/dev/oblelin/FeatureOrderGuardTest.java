/*
 * Tests the mod end to end inside one JVM. loadMod writes the startup TOML into a fresh folder
 * under target/, points FMLPaths at it, builds ObleLin, then posts ServerStoppedEvent so
 * ReportStore starts empty. biome() draws on the features map, so an id named by several biomes is
 * one holder and one PlacedFeature object. sort() calls the FeatureSorterMixin handler directly,
 * with the plain sorter as its Operation. The tests check the sorted order, ReportStore, the
 * report file, the report command's chat lines and the GameExample console.
 */
package dev.oblelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.oblelin.example.GameExample;
import dev.oblelin.mixin.FeatureSorterMixin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;

/** Each job of the mod, joined as the game joins it: startup config, mixin handler, commands. */
class FeatureOrderGuardTest {

    /**
     * Holds one entry per feature id for the current test instance. It is shared by every biome()
     * call and read by ids().
     */
    private final Map<String, Holder<PlacedFeature>> features = new HashMap<>();
    /**
     * Set by loadMod to the path where the report file is expected in that test's game folder.
     */
    private Path report;

    /** Loads the mod in a new game folder whose startup config holds the given TOML. */
    private void loadMod(String config) throws IOException {
        // createDirectories makes target/ first so the temp folder has a parent. Each call gives a
        // new folder, so no earlier test's report is there.
        Path game = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "game");
        Files.createDirectories(game.resolve("config"));
        // An empty string leaves every setting at its default, which the first test expects to be
        // RESOLVE.
        Files.writeString(game.resolve("config/feature_order_guard-startup.toml"), config);
        FMLPaths.loadAbsolutePaths(game);
        new ObleLin(BusBuilder.builder().build(), new ModContainer(ObleLin.MODID, "1.0.0"));
        // Posted after construction so reports left in ReportStore by an earlier test are cleared.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent()); // a new session
        report = game.resolve("logs/feature_order_guard-report.txt");
    }

    /** A biome with one step; its features have the given tags bound ("pinned" or none). */
    private Holder<Biome> biome(String id, String... featureIds) {
        List<Holder<PlacedFeature>> step = new ArrayList<>();
        for (String featureId : featureIds) {
            step.add(features.computeIfAbsent(featureId, key -> {
                Holder<PlacedFeature> holder = new Holder<>(
                        ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse(key)), new PlacedFeature());
                // Tags are bound once, when the holder is created. Any id containing "pinned" gets
                // SorterBridge.PINNED, and all others get no tags.
                holder.bindTags(key.contains("pinned") ? Set.of(SorterBridge.PINNED) : Set.of());
                return holder;
            }));
        }
        return new Holder<>(ResourceKey.create(Registries.BIOME, Identifier.parse(id)),
                new Biome(new BiomeGenerationSettings(List.of(HolderSet.direct(step)))));
    }

    /** The feature sort as the game calls it once the mixin is applied. */
    @SuppressWarnings("unchecked")
    private static List<FeatureSorter.StepFeatureData> sort(List<Holder<Biome>> biomes) throws Exception {
        // The handler takes the sorter's three parameters plus an Operation, and it is found by
        // that exact signature.
        Method handler = FeatureSorterMixin.class.getDeclaredMethod("obleLin$buildFeaturesPerStep",
                List.class, Function.class, boolean.class, Operation.class);
        handler.setAccessible(true);
        Function<Holder<Biome>, List<HolderSet<PlacedFeature>>> toFeatures =
                biome -> biome.value().getGenerationSettings().features();
        // Passes args[0..2] back to the plain sorter with unchecked casts, as the mixin's
        // Operation would.
        Operation<List<?>> original = args -> FeatureSorter.buildFeaturesPerStep(
                (List<Object>) args[0], (Function<Object, List<HolderSet<PlacedFeature>>>) args[1], (boolean) args[2]);
        try {
            return (List<FeatureSorter.StepFeatureData>) handler.invoke(null, biomes, toFeatures, true, original);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so assertThrows sees the handler's own exception; the
            // cast requires an unchecked cause.
            throw (RuntimeException) e.getCause();
        }
    }

    /**
     * plains and forest put coal before iron, while meadow puts iron before coal: one two-node
     * cycle. Keeping coal before iron changes one biome's order instead of two.
     */
    private List<Holder<Biome>> cycle() {
        return List.of(biome("minecraft:plains", "minecraft:coal", "minecraft:iron"),
                biome("minecraft:forest", "minecraft:coal", "minecraft:iron"),
                biome("other:meadow", "minecraft:iron", "minecraft:coal"));
    }

    /**
     * The reverse map is built on each call, from PlacedFeature object to id, since features grows
     * as biomes are added.
     */
    private List<String> ids(FeatureSorter.StepFeatureData step) {
        Map<PlacedFeature, String> names = new HashMap<>();
        features.forEach((id, holder) -> names.put(holder.value(), id));
        return step.features().stream().map(names::get).toList();
    }

    /**
     * Each call uses a new dispatcher filled through the event bus, so permission checks run
     * against the given level.
     */
    private List<String> runCommand(int permissionLevel) throws CommandSyntaxException {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        List<String> chat = new ArrayList<>();
        dispatcher.execute("oblelin report", new CommandSourceStack(permissionLevel, m -> chat.add(m.getString())));
        return chat;
    }

    @Test
    void resolveKeepsLoadingWithTheFewestBiomeOrdersChangedAndWritesTheReport() throws Exception {
        loadMod("");
        List<FeatureSorter.StepFeatureData> sorted = sort(cycle());
        // The same cycle is sorted a second time; the assertion below expects ReportStore to keep
        // one entry, not two.
        sort(cycle());

        assertEquals(List.of("minecraft:coal", "minecraft:iron"), ids(sorted.get(0)));
        assertEquals(1, ReportStore.snapshot().size(), "the same cycle is recorded once");
        assertTrue(Files.readString(report).contains("Strategy: RESOLVE"));
    }

    @Test
    void reportOnlyWritesTheReportThenCrashesNamingIt() throws Exception {
        // The strategy is given in lowercase, and the test expects REPORT_ONLY behaviour from it.
        loadMod("strategy = \"report_only\"");
        IllegalStateException crash = assertThrows(IllegalStateException.class, () -> sort(cycle()));

        assertTrue(crash.getMessage().contains(ReportStore.REPORT_FILE_NAME));
        assertTrue(Files.readString(report).contains("Nothing was changed: strategy REPORT_ONLY only reports."));
    }

    @Test
    void crashIsVanillasCrashWithoutReport() throws Exception {
        loadMod("strategy = \"CRASH\"");
        IllegalStateException crash = assertThrows(IllegalStateException.class, () -> sort(cycle()));

        assertEquals("Feature order cycle found", crash.getMessage());
        // With CRASH, neither the store nor the file gets anything.
        assertTrue(ReportStore.snapshot().isEmpty());
        assertFalse(Files.exists(report));
    }

    @Test
    void reportFileOffStillRecordsTheReport() throws Exception {
        loadMod("write_report_file = false");
        sort(cycle());

        assertEquals(1, ReportStore.snapshot().size());
        assertFalse(Files.exists(report));
    }

    @Test
    void pinnedFeatureKeepsItsOrderWhereAnotherCutExists() throws Exception {
        loadMod("");
        // plains lists coal, iron, gold_pinned and meadow lists gold_pinned, coal. The expected
        // order keeps iron before gold_pinned and gold_pinned before coal, dropping plains'
        // coal-before-iron.
        List<FeatureSorter.StepFeatureData> sorted = sort(List.of(
                biome("minecraft:plains", "minecraft:coal", "minecraft:iron", "minecraft:gold_pinned"),
                biome("other:meadow", "minecraft:gold_pinned", "minecraft:coal")));

        assertEquals(List.of("minecraft:iron", "minecraft:gold_pinned", "minecraft:coal"), ids(sorted.get(0)));
    }

    @Test
    void configScreenOpensOnTheClient() {
        ModContainer container = new ModContainer(ObleLin.MODID, "1.0.0");
        // Only the client entry point is built here; no game folder or mod load is needed.
        new ObleLinClient(container);

        assertTrue(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                .createScreen(container, new Screen()) instanceof ConfigurationScreen);
    }

    @Test
    void reportCommandShowsTheSessionsReportsToGameMastersOnly() throws Exception {
        loadMod("");
        // Before any sort, the report holds only the header and the empty-session line.
        assertEquals(List.of("Feature Order Guard - strategy RESOLVE",
                "No feature order cycles in this session. Nothing was changed."), runCommand(2));

        List<Holder<Biome>> biomes = new ArrayList<>();
        // Nine separate two-feature cycles: a_i lists f_i then g_i, and b_i lists g_i then f_i. A
        // single sort call makes one biome source, and each cycle needs one edge removed, giving
        // 9.
        for (int i = 1; i <= 9; i++) {
            biomes.add(biome("minecraft:a" + i, "minecraft:f" + i, "minecraft:g" + i));
            biomes.add(biome("other:b" + i, "minecraft:g" + i, "minecraft:f" + i));
        }
        sort(biomes);
        List<String> chat = runCommand(2);

        assertEquals("9 cycle(s) in 1 biome source(s), 9 ordering edge(s) removed.", chat.get(1));
        // Only 8 cycles are listed as " - " lines; the ninth is counted in "... and 1 more".
        assertEquals(8, chat.stream().filter(line -> line.startsWith(" - ")).count());
        assertEquals(List.of("... and 1 more", "Full report: logs/feature_order_guard-report.txt"),
                chat.subList(chat.size() - 2, chat.size()));
        // At level 1 the dispatcher's requirement fails, so it reports an unknown command.
        assertThrows(CommandSyntaxException.class, () -> runCommand(1));
    }

    @Test
    void serverStartRewritesTheReportAndServerStopClearsTheSession() throws Exception {
        loadMod("");
        sort(cycle());
        // Deleting the file shows that the start event below writes it again from the stored
        // reports.
        Files.delete(report);

        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        assertTrue(Files.exists(report));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        assertTrue(ReportStore.snapshot().isEmpty());
    }

    @Test
    void consoleStopEndsTheRun() throws Exception {
        // No config file is written, so main runs with default settings.
        Path game = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "game");
        // System.in and System.out are saved and restored in finally, because main reads and
        // writes these globals.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        try {
            // stop comes first, so "oblelin report" must never be read or echoed.
            System.setIn(new ByteArrayInputStream("stop\noblelin report\n".getBytes()));
            System.setOut(new PrintStream(console, true));
            GameExample.main(new String[] {game.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertTrue(console.toString().contains("Server stopped."));
        assertFalse(console.toString().contains("> oblelin report"));
    }
}
