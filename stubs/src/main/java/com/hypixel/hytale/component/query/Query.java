// Stand-in for the Hytale server: which entities a system looks at.
package com.hypixel.hytale.component.query;

public interface Query<T> {
}
