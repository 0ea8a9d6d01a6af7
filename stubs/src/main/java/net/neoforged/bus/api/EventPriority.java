// Stand-in for net.neoforged.bus.api.EventPriority (NeoForge 21.1): listener order, highest first.
package net.neoforged.bus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
