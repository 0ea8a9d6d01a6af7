// Stand-in for com.mojang.brigadier.exceptions.CommandExceptionType (Brigadier): a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
