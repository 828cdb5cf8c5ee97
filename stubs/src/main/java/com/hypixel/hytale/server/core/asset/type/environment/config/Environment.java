// Stand-in for the Hytale server: the environments (biomes) that the server knows.
package com.hypixel.hytale.server.core.asset.type.environment.config;

import java.util.List;

public class Environment {
    private static final AssetMap ASSET_MAP = new AssetMap(List.of(
            "Env_Zone1_Forests", "Env_Zone1_Plains", "Env_Zone1_Mountains", "Env_Zone1_Swamps",
            "Env_Zone1_Azure", "Env_Zone1_Autumn", "Env_Zone1_Shores", "Env_Zone4_Jungles"));

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public record AssetMap(List<String> names) {
        /** The environment's index, negative for a name the server does not know. */
        public int getIndex(String name) {
            return names.indexOf(name);
        }
    }
}
