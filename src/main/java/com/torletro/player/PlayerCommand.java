/*
 * Holds one queued command type and its string arguments for a PlayerCommandThread.
 */
package com.torletro.player;

final class PlayerCommand {
    final PlayerCommandThread owner;

    PlayerCommand(PlayerCommandThread playerCommandThread) {
        this.owner = playerCommandThread;
    }

    PlayerCommandType command;
    String[] args;
}
