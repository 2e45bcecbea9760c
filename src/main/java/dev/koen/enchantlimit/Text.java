package dev.koen.enchantlimit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Parses message strings into Adventure components via MiniMessage.
 *
 * <p>Legacy {@code &}-codes are rewritten to MiniMessage first so either style
 * works in the config.
 */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Text() {
    }

    /** Parses {@code raw} (legacy codes or MiniMessage) into a component. */
    public static Component parse(String raw) {
        if (raw == null) {
            return Component.empty();
        }
        // Only strings containing '&' go through the legacy converter; others are parsed as
        // MiniMessage as they are.
        String input = raw.indexOf('&') >= 0
                ? MINI.serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(raw))
                : raw;
        return MINI.deserialize(input);
    }
}
