// Stand-in for the Hytale server: handed to systems; the stand-in queues nothing in it.
package com.hypixel.hytale.component;

public class CommandBuffer<T> {
}
