/*
 * Defines two startup settings, the cycle-handling strategy and whether to write the report file,
 * on one shared builder and then builds SPEC from them. The static accessors read the live values,
 * and they return RESOLVE or true when a read throws or the strategy comes back null. Static
 * fields initialise in textual order, so both values exist before the spec is built.
 */
package dev.oblelin;

import com.electronwill.nightconfig.core.EnumGetMethod;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's startup config. Every accessor falls back to a safe default,
 * so the config can never break loading.
 */
public final class GuardConfig {

    /**
     * Each define call below adds its entry to this builder, so it must be declared above them.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Names match ignoring case, so "resolve" in the file selects RESOLVE, and gameRestart marks a
     * change as taking effect only after a restart.
     */
    public static final ModConfigSpec.EnumValue<Strategy> STRATEGY = BUILDER
            .comment("What to do when worldgen mods/datapacks create a \"Feature order cycle found\" crash.",
                    "RESOLVE     - break the cycle with the fewest changes, keep loading, write a report (default)",
                    "REPORT_ONLY - write the report, then crash like vanilla",
                    "CRASH       - do nothing, pure vanilla behaviour",
                    "Case-insensitive. Needs a game restart.")
            .translation("feature_order_guard.configuration.strategy")
            .gameRestart()
            .defineEnum("strategy", Strategy.RESOLVE, EnumGetMethod.NAME_IGNORECASE);

    public static final ModConfigSpec.BooleanValue WRITE_REPORT_FILE = BUILDER
            .comment("Write logs/" + ReportStore.REPORT_FILE_NAME + " (the log always gets a short summary).")
            .translation("feature_order_guard.configuration.write_report_file")
            .define("write_report_file", true);

    /**
     * Built after both defines; moved above them, the spec would lack those entries.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private GuardConfig() {
    }

    public static Strategy strategy() {
        try {
            Strategy value = STRATEGY.get();
            // A null value is treated like an unloaded config.
            return value != null ? value : Strategy.RESOLVE;
        } catch (RuntimeException notLoaded) {
            // Before the config is loaded the guard still runs with the
            // default strategy.
            return Strategy.RESOLVE;
        }
    }

    public static boolean writeReportFile() {
        try {
            return WRITE_REPORT_FILE.get();
        } catch (RuntimeException notLoaded) {
            // Matches the define default above, so unloaded and default configs behave alike.
            return true;
        }
    }
}
