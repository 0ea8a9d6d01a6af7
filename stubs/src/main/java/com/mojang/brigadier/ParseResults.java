// Stand-in for com.mojang.brigadier.ParseResults (Brigadier): the outcome of parsing a command line:
// the context reached, the reader (what is left unread), and the parse error if input stopped early.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final CommandNode<S> node;
    private final StringReader reader;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, CommandNode<S> node, StringReader reader, CommandSyntaxException exception) {
        this.context = context;
        this.node = node;
        this.reader = reader;
        this.exception = exception;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    /** The last node the input reached (the root when nothing matched). */
    public CommandNode<S> getNode() {
        return node;
    }

    public StringReader getReader() {
        return reader;
    }

    /**
     * Holds one error; the real class keeps a map of errors per node.
     */
    public CommandSyntaxException getException() {
        return exception;
    }
}
