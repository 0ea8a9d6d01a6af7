// Stand-in for com.mojang.brigadier.CommandDispatcher (Brigadier): the command tree; parses a command
// line word by word (literals first, then arguments, among the nodes the source may use), runs the
// command of the node it ends on, and completes the last word.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        CommandSyntaxException error = null;
        while (reader.canRead()) {
            int start = reader.getCursor();
            CommandNode<S> next = null;
            // Stops at the first child that parses, literals before arguments, whereas Brigadier
            // tries only the literal matching the next word when one exists, else parses each
            // child and keeps the best result.
            for (CommandNode<S> child : ordered(node)) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    if (!child.parse(reader, arguments)) continue;
                    if (reader.canRead() && reader.peek() != ' ')
                        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            node = next;
            error = null;
            // A lone trailing space is skipped here too, so "foo " still runs foo; Brigadier skips
            // the separator only when input follows it.
            if (reader.canRead()) reader.skip();
        }
        return new ParseResults<>(new CommandContext<>(source, command, arguments, node.getCommand()), node, reader, error);
    }

    private static <S> List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> list = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) list.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) list.add(c);
        return list;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getException() != null) throw parse.getException();
            throw (parse.getNode() == root ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()).createWithContext(reader);
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        return command.run(parse.getContext());
    }

}
