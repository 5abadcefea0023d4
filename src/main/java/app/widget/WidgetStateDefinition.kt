package app.widget

/**
 * The name the cooldown hosts' loaders use for the cooldowns widget store.
 */
typealias WidgetStateDefinition = CooldownsWidgetStore
