// Stand-in for authlib's class com.mojang.authlib.GameProfile, written for this project.
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity: UUID and name. */
public record GameProfile(UUID id, String name) {
}
