// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: config values that read the loaded file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.EnumGetMethod;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

public class ModConfigSpec {

    private UnmodifiableConfig config;

    public void acceptConfig(UnmodifiableConfig config) {
        this.config = config;
    }

    public static class Builder {

        private final ModConfigSpec spec = new ModConfigSpec();

        /** Comments and translations are only shown by the config screen and the written file. */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        /**
         * Ignored here, whereas NeoForge marks the value as taking effect only after a game
         * restart.
         */
        public Builder gameRestart() {
            return this;
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, EnumGetMethod method) {
            return new EnumValue<>(spec, path, defaultValue, method);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(spec, path, defaultValue);
        }

        public ModConfigSpec build() {
            return spec;
        }
    }

    public abstract static class ConfigValue<T> {

        private final ModConfigSpec spec;
        private final String path;
        private final T defaultValue;

        ConfigValue(ModConfigSpec spec, String path, T defaultValue) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public T get() {
            if (spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            Object raw = spec.config.get(path);
            return raw == null ? defaultValue : convert(raw);
        }

        abstract T convert(Object raw);
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {

        private final EnumGetMethod method;
        private final Class<T> type;

        EnumValue(ModConfigSpec spec, String path, T defaultValue, EnumGetMethod method) {
            super(spec, path, defaultValue);
            this.method = method;
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object raw) {
            return method.get(raw, type);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {

        BooleanValue(ModConfigSpec spec, String path, boolean defaultValue) {
            super(spec, path, defaultValue);
        }

        @Override
        Boolean convert(Object raw) {
            // A value of another type throws ClassCastException here, whereas NeoForge corrects an
            // invalid entry to its default when the file is loaded.
            return (Boolean) raw;
        }
    }
}
