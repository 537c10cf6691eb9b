// Stand-in for Architectury's CommandRegistrationEvent (dev.architectury.event.events.common.CommandRegistrationEvent):
// fired when the server builds its command dispatcher.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = EventFactory.of(listeners -> (dispatcher, registry, selection) -> {
        for (CommandRegistrationEvent listener : listeners) {
            listener.register(dispatcher, registry, selection);
        }
    });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registry,
            Commands.CommandSelection selection);
}
