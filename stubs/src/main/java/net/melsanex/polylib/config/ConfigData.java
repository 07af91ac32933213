// Stand-in for PolyLib's ConfigData: the base of a config type that ConfigBuilder reads and writes.
package net.melsanex.polylib.config;

public abstract class ConfigData {
}
