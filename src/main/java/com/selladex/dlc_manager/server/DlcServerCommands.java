/*
 * Builds the dlcmanager command tree when Architectury's CommandRegistrationEvent fires and binds
 * each node to a DlcServerCommandHandlers method. The root literal has no executes of its own. The
 * server literal runs the manager handler and holds the update, updatemanager and selfupdate
 * children.
 */
package com.selladex.dlc_manager.server;

import dev.architectury.event.events.common.CommandRegistrationEvent;

public final class DlcServerCommands {
    private DlcServerCommands() {
    }

    public static void register() {
        // The requires check with level 2 sits on the server node, so it also guards every
        // subcommand reached through that node.
        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(
                        net.minecraft.commands.Commands.m_82127_("dlcmanager")
                                .then(net.minecraft.commands.Commands.m_82127_("server")
                                        .requires(source -> source.m_6761_(2))
                                        .executes(ctx -> DlcServerCommandHandlers.handleServerManager(ctx.getSource()))
                                        .then(net.minecraft.commands.Commands.m_82127_("update")
                                                .executes(ctx -> DlcServerCommandHandlers.handleServerUpdate(ctx.getSource())))
                                        .then(net.minecraft.commands.Commands.m_82127_("updatemanager")
                                                .executes(ctx -> DlcServerCommandHandlers.handleServerUpdateManager(ctx.getSource())))
                                        .then(net.minecraft.commands.Commands.m_82127_("selfupdate")
                                                .executes(ctx -> DlcServerCommandHandlers.handleServerSelfUpdate(ctx.getSource())))
                                )
                )
        );
    }
}
