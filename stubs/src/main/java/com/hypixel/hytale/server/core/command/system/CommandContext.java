// Stand-in for the Hytale server: the context a command runs in.
package com.hypixel.hytale.server.core.command.system;

public class CommandContext {
}
