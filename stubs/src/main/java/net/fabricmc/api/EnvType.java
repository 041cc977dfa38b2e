// Stand-in for Fabric Loader's EnvType, which the game supplies: only what this mod uses.
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
