// Stand-in for NeoForge's net.neoforged.fml.ModContainer: one loaded mod, its configs and extension points.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {

    private final IModInfo modInfo;
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId, String version) {
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        };
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /**
     * A startup config is loaded at once from config/MODID-startup.toml under the game folder;
     * a missing file or key keeps the default.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        Path file = FMLPaths.GAMEDIR.get().resolve("config")
                .resolve(modInfo.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        // A missing file is read as empty and nothing is written back, whereas NeoForge creates
        // the file with defaults and comments.
        spec.acceptConfig(new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING));
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
