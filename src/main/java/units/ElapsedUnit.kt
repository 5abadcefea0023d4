package units

/**
 * Units TimeFormatter.formatElapsed tries, largest first, with the suffix it appends.
 */
enum class ElapsedUnit(@JvmField val suffix: String) {
    YEARS("y"),
    MONTHS("mo"),
    WEEKS("w"),
    DAYS("d"),
    HOURS("h"),
    MINUTES("m"),
    SECONDS("s")
}
