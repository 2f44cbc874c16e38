// Stand-in for Mojang brigadier's com.mojang.brigadier.Message: a text readable as a string.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
