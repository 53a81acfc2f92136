package dev.oblelin;

/**
 * What the guard does when worldgen mods or datapacks create a cycle.
 */
public enum Strategy {
    /**
     * Break the cycle with the fewest changes, keep loading, write a report.
     */
    RESOLVE,
    /**
     * Write the report, then crash like vanilla.
     */
    REPORT_ONLY,
    /**
     * Do nothing at all, pure vanilla behaviour, no report.
     */
    CRASH
}
