/*
 * Runs a whole game session in one process. It points FMLPaths at the game folder and builds the
 * mod's common and client entry points from the first [[mods]] entry of
 * META-INF/neoforge.mods.toml. It then records in WRAPPED each @WrapMethod handler named by the
 * listed mixin configs, which applyMixins must do before call() is used. Next it loads biomes and
 * placed features from datapack JSON and calls FeatureSorter.buildFeaturesPerStep through call(),
 * which routes to the recorded handler. It prints the order for each step, then reads console
 * commands, with ServerStartedEvent and ServerStoppedEvent around that loop.
 */
package dev.oblelin.example;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.json.JsonParser;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.oblelin.ObleLin;
import dev.oblelin.ObleLinClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Stands in for the game: loads Feature Order Guard as NeoForge does, applies its mixin, sorts the
 * biome features of the datapacks under the game folder as a chunk generator does, and runs
 * console commands from standard input.
 *
 * <p>Usage: {@code GameExample GAMEDIR}, with config/, logs/ and datapacks/ under GAMEDIR.
 */
public final class GameExample {

    private static final String MIXIN_ANNOTATION = "Lorg/spongepowered/asm/mixin/Mixin;";

    /** The mixin handlers that stand in for the methods they wrap. */
    private static final Map<Method, Method> WRAPPED = new HashMap<>();

    private GameExample() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument the current directory is the game folder. This runs first because
        // loadBiomes below reads FMLPaths.GAMEDIR.
        FMLPaths.loadAbsolutePaths(Path.of(args.length > 0 ? args[0] : "."));

        // The loader reads the mod's metadata, then constructs the mod, on a client both halves.
        Config modsToml;
        // resource() throws IOException when the file is not on the classpath, and
        // try-with-resources closes the stream once it is parsed.
        try (InputStream in = resource("META-INF/neoforge.mods.toml")) {
            modsToml = new TomlParser().parse(in);
        }
        // Only the first [[mods]] entry is used; its modId and version label the container that
        // both entry points share.
        Config mod = modsToml.<List<Config>>get("mods").get(0);
        ModContainer container = new ModContainer(mod.get("modId"), mod.get("version"));
        // The common entry point gets a fresh event bus. The client one is built on the same
        // container, so an extension it registers can be found just below.
        new ObleLin(BusBuilder.builder().build(), container);
        new ObleLinClient(container);
        // The block runs only if an entry point registered an IConfigScreenFactory on the
        // container; the new Screen() is given as the parent screen.
        container.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> {
            Screen screen = factory.createScreen(container, new Screen());
            System.out.println("Config screen of " + mod.get("modId") + " opened: "
                    + screen.getClass().getSimpleName());
        });
        // Each [[mixins]] entry names a JSON config on the classpath. All of them must be applied
        // here, before the sort, or call() finds no handler in WRAPPED and runs the plain method.
        for (Config mixins : modsToml.<List<Config>>get("mixins")) {
            applyMixins(mixins.get("config"));
        }

        // Load the worldgen data, then sort the features as a chunk generator does.
        Map<PlacedFeature, String> featureIds = new HashMap<>();
        // featureIds is filled as a side effect, mapping each PlacedFeature object back to its id
        // so the sorted lists can be printed by name.
        List<Holder<Biome>> biomes = loadBiomes(FMLPaths.GAMEDIR.get().resolve("datapacks"), featureIds);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Listeners on NeoForge.EVENT_BUS add their commands to this dispatcher now, so they
        // already exist when the console starts reading.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Gives, for one biome, its feature lists with one HolderSet per step, the shape the
        // sorter takes as its second argument.
        Function<Holder<Biome>, List<HolderSet<PlacedFeature>>> toFeatures =
                biome -> biome.value().getGenerationSettings().features();
        List<FeatureSorter.StepFeatureData> sorted;
        try {
            // The method is looked up reflectively so call() can find it in WRAPPED. Method.equals
            // matches it with the one applyMixins took from getDeclaredMethods, because both
            // compare class, name and types.
            sorted = call(FeatureSorter.class.getMethod("buildFeaturesPerStep",
                    List.class, Function.class, boolean.class), biomes, toFeatures, true);
        } catch (RuntimeException crash) {
            // invoke() rethrows the sorter's RuntimeException unwrapped, so this message is the
            // one the sort or its handler raised. The run then ends with status 1.
            System.out.println("Game crashed: " + crash.getMessage());
            if (crash.getCause() != null) {
                System.out.println("Caused by: " + crash.getCause());
            }
            System.exit(1);
            // System.exit never returns, but javac cannot know that; without this return, sorted
            // would count as unassigned below.
            return;
        }
        // A list index is used as an ordinal of GenerationStep.Decoration, so sorted.size() must
        // not exceed the number of its constants.
        GenerationStep.Decoration[] stepNames = GenerationStep.Decoration.values();
        System.out.println("Sorted features of " + biomes.size() + " biome(s):");
        for (int step = 0; step < sorted.size(); step++) {
            // Each sorted feature is mapped back to its id through the object identity recorded in
            // loadBiomes.
            List<String> ids = sorted.get(step).features().stream().map(featureIds::get).toList();
            // Steps that no biome fills come back empty and are left out of the printout.
            if (!ids.isEmpty()) {
                System.out.println("  " + stepNames[step].name().toLowerCase(Locale.ROOT) + ": "
                        + String.join(", ", ids));
            }
        }
        // Posted only once the sort has succeeded and before any console command runs.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());

        // The server console: every line is a command; "stop" ends the session.
        CommandSourceStack console = new CommandSourceStack(4,
                message -> System.out.println(message.getString()));
        // Records whether stop was typed, so ServerStoppedEvent is posted exactly once: either on
        // stop or after end of input.
        boolean running = true;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // readLine returns null at end of input, which ends the loop like stop but without the
        // stop message.
        for (String line; (line = input.readLine()) != null; ) {
            // Blank lines are skipped without being echoed.
            if (line.isBlank()) {
                continue;
            }
            // Each command is echoed with "> ". Lines after stop are never read, so they are never
            // echoed either.
            System.out.println("> " + line);
            // The match is made after trim, so " stop " also stops; "stop now" goes to the
            // dispatcher instead.
            if (line.trim().equals("stop")) {
                NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
                System.out.println("Server stopped.");
                running = false;
                break;
            }
            try {
                // The console source has permission level 4. An unknown, incomplete or disallowed
                // command throws CommandSyntaxException; its message is printed and the loop goes
                // on.
                dispatcher.execute(line, console);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
        // Covers input that ends without stop, so listeners still see the session end.
        if (running) {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        }
    }

    /**
     * Applies a mixin config as Mixin would: each {@code @WrapMethod} handler stands in for the
     * method of that name on the mixin's target, and gets the original as its operation.
     */
    private static void applyMixins(String configName) throws IOException, ClassNotFoundException {
        // The config's "package" is joined with each name under "mixins" to give the mixin's class
        // name.
        Config config;
        try (InputStream in = resource(configName)) {
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String name : config.<List<String>>get("mixins")) {
            // Class.forName loads and initialises the mixin class so its handlers can be read by
            // reflection.
            Class<?> mixin = Class.forName(config.get("package") + "." + name);
            Class<?> target = mixinTarget(mixin);
            for (Method handler : mixin.getDeclaredMethods()) {
                WrapMethod wrap = handler.getAnnotation(WrapMethod.class);
                if (wrap == null) {
                    continue;
                }
                // Makes the handler callable through Method.invoke even when it is private.
                handler.setAccessible(true);
                // Every declared method of the target whose name is listed in wrap.method() is
                // matched, so all overloads of that name go to this handler. A later handler for
                // the same method replaces an earlier one in WRAPPED.
                for (Method original : target.getDeclaredMethods()) {
                    if (List.of(wrap.method()).contains(original.getName())) {
                        WRAPPED.put(original, handler);
                    }
                }
            }
        }
    }

    /** Reads the target of {@code @Mixin} from the class file: the annotation is not kept at run time. */
    private static Class<?> mixinTarget(Class<?> mixin) throws IOException, ClassNotFoundException {
        // The ASM callback below fills this list from the class bytes.
        List<Type> targets = new ArrayList<>();
        try (InputStream in = resource(mixin.getName().replace('.', '/') + ".class")) {
            // SKIP_CODE leaves out method bodies, which are not needed to read class annotations.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Returning null for any other annotation makes ASM skip it.
                    return !descriptor.equals(MIXIN_ANNOTATION) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            // Each element of an array attribute of @Mixin, such as value =
                            // {X.class}, reaches visit as an ASM Type and is collected in order.
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    targets.add((Type) value);
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        // Only the first target is used; if none were found, get(0) throws
        // IndexOutOfBoundsException.
        return Class.forName(targets.get(0).getClassName());
    }

    /** Calls a static method, through the mixin handler that wraps it if there is one. */
    @SuppressWarnings("unchecked")
    private static <R> R call(Method method, Object... args) {
        // When no handler is recorded, the method is simply invoked with the given arguments.
        Method handler = WRAPPED.get(method);
        if (handler == null) {
            return (R) invoke(method, args);
        }
        // The handler takes the original arguments plus one Operation at the end. For example,
        // buildFeaturesPerStep(biomes, toFeatures, true) becomes handler(biomes, toFeatures, true,
        // op).
        Object[] withOriginal = Arrays.copyOf(args, args.length + 1);
        // The operation invokes the original method directly, not through call(), so the handler
        // is not entered again, and it uses whatever arguments the handler passes.
        withOriginal[args.length] = (Operation<Object>) original -> invoke(method, original);
        return (R) invoke(handler, withOriginal);
    }

    /**
     * The receiver is null, so only static methods can be called this way.
     */
    private static Object invoke(Method method, Object[] args) {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            // A RuntimeException from the called method is rethrown as it is, which keeps main's
            // crash message. Checked exceptions and Errors are wrapped in IllegalStateException.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads the biomes of every datapack: data/NS/worldgen/biome/PATH.json is biome NS:PATH with one
     * list of placed feature ids per step; data/NS/tags/worldgen/placed_feature/PATH.json is the tag
     * #NS:PATH. One holder per placed feature, shared by all biomes, with its tags bound.
     */
    private static List<Holder<Biome>> loadBiomes(Path datapacks, Map<PlacedFeature, String> featureIds)
            throws IOException {
        // The TreeMap keeps biomes sorted by id, such as "minecraft:plains", so the returned list
        // does not depend on the order of files on disk.
        Map<String, Config> biomeFiles = new TreeMap<>();
        // Maps each normalised feature id to the tags that list it. It is collected before any
        // holder exists and bound at the end.
        Map<String, Set<TagKey<PlacedFeature>>> tagsOf = new HashMap<>();
        List<Path> files = new ArrayList<>();
        // A missing datapacks folder gives no files, and so an empty biome list.
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> walk = Files.walk(datapacks)) {
                // Files are read in sorted path order; a later file with the same biome id
                // replaces the earlier one in biomeFiles.
                walk.filter(file -> file.toString().endsWith(".json")).sorted().forEach(files::add);
            }
        }
        for (Path file : files) {
            // PACK/data/NS/REST.json
            Path relative = datapacks.relativize(file);
            // The path needs at least PACK/data/NS/FILE. For example,
            // p/data/minecraft/worldgen/biome/plains.json has 6 names, namespace "minecraft" and
            // rest "worldgen/biome/plains".
            if (relative.getNameCount() < 4 || !relative.getName(1).toString().equals("data")) {
                continue;
            }
            String namespace = relative.getName(2).toString();
            // Backslashes become slashes, so Windows paths still match the "worldgen/..." prefixes
            // below.
            String rest = relative.subpath(3, relative.getNameCount()).toString().replace('\\', '/');
            // Drops the 5 characters of ".json".
            rest = rest.substring(0, rest.length() - ".json".length());
            Config json;
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                json = new JsonParser().parse(reader);
            }
            if (rest.startsWith("worldgen/biome/")) {
                biomeFiles.put(namespace + ":" + rest.substring("worldgen/biome/".length()), json);
            } else if (rest.startsWith("tags/worldgen/placed_feature/")) {
                TagKey<PlacedFeature> tag = TagKey.create(Registries.PLACED_FEATURE, Identifier.fromNamespaceAndPath(
                        namespace, rest.substring("tags/worldgen/placed_feature/".length())));
                // Each value goes through Identifier.parse and back to a string, so "coal" and
                // "minecraft:coal" give the same key.
                for (String id : json.<List<String>>get("values")) {
                    tagsOf.computeIfAbsent(Identifier.parse(id).toString(), k -> new HashSet<>()).add(tag);
                }
            }
        }

        Map<String, Holder<PlacedFeature>> features = new HashMap<>();
        List<Holder<Biome>> biomes = new ArrayList<>();
        for (Map.Entry<String, Config> biome : biomeFiles.entrySet()) {
            List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
            // A biome without "features" gets no steps; each inner list is one step, in order.
            for (List<String> step : biome.getValue().<List<List<String>>>getOrElse("features", List.of())) {
                List<Holder<PlacedFeature>> holders = new ArrayList<>();
                for (String id : step) {
                    // The first mention of a normalised id creates the PlacedFeature and records
                    // its id in featureIds. Every later mention, in any biome, reuses the same
                    // holder and object.
                    holders.add(features.computeIfAbsent(Identifier.parse(id).toString(), key -> {
                        PlacedFeature feature = new PlacedFeature();
                        featureIds.put(feature, key);
                        return new Holder<>(ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse(key)),
                                feature);
                    }));
                }
                steps.add(HolderSet.direct(holders));
            }
            biomes.add(new Holder<>(ResourceKey.create(Registries.BIOME, Identifier.parse(biome.getKey())),
                    new Biome(new BiomeGenerationSettings(steps))));
        }
        // Tags are bound only once all holders exist. A feature that no tag file lists gets an
        // empty set, and tag values naming features no biome uses are dropped.
        features.forEach((id, holder) -> holder.bindTags(tagsOf.getOrDefault(id, Set.of())));
        return biomes;
    }

    /**
     * The name is resolved on the class loader, so it has no leading slash; a missing resource
     * throws IOException instead of returning null.
     */
    private static InputStream resource(String name) throws IOException {
        InputStream in = GameExample.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Missing resource " + name);
        }
        return in;
    }
}
