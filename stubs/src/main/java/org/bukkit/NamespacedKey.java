// Part of the Paper server stand-in.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    public static NamespacedKey minecraft(String key) {
        // Unchecked here; Bukkit rejects keys with invalid characters.
        return new NamespacedKey("minecraft", key);
    }

    /** namespace:key, or a key in minecraft; null when malformed. */
    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":");
        return text.matches("([a-z0-9._-]+:)?[a-z0-9._/-]+")
                ? new NamespacedKey(parts.length == 2 ? parts[0] : "minecraft", parts[parts.length - 1]) : null;
    }

    public String getKey() {
        return key;
    }
}
