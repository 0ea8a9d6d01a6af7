/*
 * Wires every Dratalio network payload into NeoForge. register adds a listener to the mod event
 * bus, and when RegisterPayloadHandlersEvent fires, that listener binds each payload type to its
 * stream codec and a handler under one registrar version. Each handler passes its work to
 * enqueueWork, so it runs on the game thread rather than on the network thread that decoded the
 * packet. Server-bound handlers act only when the sender is a ServerPlayer and hand that player,
 * with the payload, to the feature that owns the action, while client-bound handlers pass the
 * payload straight to a client-side receiver.
 */
package dev.dratalio.jump;

import dev.dratalio.block.StellarJukeboxBlockEntity;
import dev.dratalio.client.AtmoFlightClient;
import dev.dratalio.client.BlackHoleClient;
import dev.dratalio.client.CometClient;
import dev.dratalio.client.FlightClient;
import dev.dratalio.client.FlightEffect;
import dev.dratalio.client.JumpEffect;
import dev.dratalio.client.QuantumClient;
import dev.dratalio.client.ShipAmbience;
import dev.dratalio.client.ShipGhost;
import dev.dratalio.client.ShipMarkerClient;
import dev.dratalio.client.ShipSightClient;
import dev.dratalio.client.SkyEvents;
import dev.dratalio.flight.AsteroidRadarPayload;
import dev.dratalio.flight.AtmoActionPayload;
import dev.dratalio.flight.AtmoCrewPayload;
import dev.dratalio.flight.FlightControlPayload;
import dev.dratalio.flight.FlightFxPayload;
import dev.dratalio.flight.FlightStatePayload;
import dev.dratalio.flight.PlanetFlight;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.flight.ShipFxPayload;
import dev.dratalio.flight.ShipGhostPayload;
import dev.dratalio.flight.ShipMarkerPayload;
import dev.dratalio.flight.ShipModelPayload;
import dev.dratalio.flight.ShipSightPayload;
import dev.dratalio.item.Grapple;
import dev.dratalio.print.MatterPrinting;
import dev.dratalio.print.PrinterActionPayload;
import dev.dratalio.quantum.BlackHole;
import dev.dratalio.quantum.QuantumPayload;
import dev.dratalio.space.Comets;
import dev.dratalio.space.Meteors;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

// Registers Dratalio's payloads under protocol version "3".
public final class JumpNetwork {
    /**
     * Holds only static members and is never instantiated.
     */
    private JumpNetwork() {
    }

    /**
     * Must be given the mod event bus, since RegisterPayloadHandlersEvent is posted there, and
     * must run before that event is posted, or none of these payloads gets registered.
     */
    public static void register(IEventBus modBus) {
        // The listener's event type is taken from the parameter of registerPayloads, so it fires
        // only for RegisterPayloadHandlersEvent.
        modBus.addListener(JumpNetwork::registerPayloads);
    }

    /**
     * Every payload type the mod sends must be registered here, since an unregistered type has no
     * codec to encode or decode it.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string is compared with the peer's during connection negotiation, so both
        // sides must register these payloads with the same value.
        PayloadRegistrar registrar = event.registrar("3");

        // Client -> server: a terminal action, handled by the jump drive.
        registrar.playToServer(TerminalActionPayload.TYPE, TerminalActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // For a server-bound payload the context player is the sender, and this
                    // pattern check both narrows the type and silently skips the action when the
                    // sender is not a ServerPlayer, so JumpDrive.handle only ever receives a
                    // ServerPlayer.
                    if (context.player() instanceof ServerPlayer player) {
                        JumpDrive.handle(player, payload);
                    }
                }));

        // Server -> client: start the jump VFX (or cancel it).
        registrar.playToClient(JumpEffectPayload.TYPE, JumpEffectPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> JumpEffect.start(payload)));

        // Server -> client: you are (or are no longer) aboard a ship.
        registrar.playToClient(ShipAirPayload.TYPE, ShipAirPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ShipAmbience.setAboard(payload.aboard())));

        // Pilot -> server: flight controls.
        registrar.playToServer(FlightControlPayload.TYPE, FlightControlPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Flight controls pass the same ServerPlayer guard, so ShipFlight.control
                        // runs on the game thread with the pilot who sent them.
                        ShipFlight.control(player, payload);
                    }
                }));

        // Server -> client: the ship's flight state.
        registrar.playToClient(FlightStatePayload.TYPE, FlightStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> FlightClient.receive(payload)));

        // Server -> client: a flight VFX burst.
        registrar.playToClient(FlightFxPayload.TYPE, FlightFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> FlightEffect.start(payload)));

        // Server -> client: asteroid radar data.
        registrar.playToClient(AsteroidRadarPayload.TYPE, AsteroidRadarPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> FlightClient.radar(payload)));

        // Server -> client: ship markers.
        registrar.playToClient(ShipMarkerPayload.TYPE, ShipMarkerPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ShipMarkerClient.receive(payload)));

        // Server -> client: start or dismiss a ship ghost.
        registrar.playToClient(ShipGhostPayload.TYPE, ShipGhostPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ShipGhost.start(payload)));

        // Server -> client: atmospheric flight crew data.
        registrar.playToClient(AtmoCrewPayload.TYPE, AtmoCrewPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> AtmoFlightClient.receive(payload)));

        // Pilot -> server: an atmospheric flight action.
        registrar.playToServer(AtmoActionPayload.TYPE, AtmoActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // PlanetFlight.action receives the sender only after the same narrowing
                        // that the other server-bound handlers use.
                        PlanetFlight.action(player, payload);
                    }
                }));

        // Printer -> server: a printer action.
        registrar.playToServer(PrinterActionPayload.TYPE, PrinterActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The acting player comes from the connection context, not from any
                        // payload field.
                        MatterPrinting.handle(player, payload);
                    }
                }));

        // Jukebox -> server: a jukebox action.
        registrar.playToServer(StellarJukeboxBlockEntity.ActionPayload.TYPE,
                StellarJukeboxBlockEntity.ActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // Runs only for a ServerPlayer sender, like every other server-bound
                        // payload registered here.
                        StellarJukeboxBlockEntity.handle(player, payload);
                    }
                }));

        // Client -> server: the grapple was released.
        registrar.playToServer(Grapple.ReleasePayload.TYPE, Grapple.ReleasePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The release is applied to the player who sent it, on the game thread.
                        Grapple.handle(player, payload);
                    }
                }));

        // Server -> client: a black hole's horizon.
        registrar.playToClient(BlackHole.HorizonPayload.TYPE, BlackHole.HorizonPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> BlackHoleClient.horizon(payload)));

        // Server -> client: a quantum voyage began or ended.
        registrar.playToClient(QuantumPayload.TYPE, QuantumPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> QuantumClient.start(payload)));

        // Server -> client: a comet refused a nudge.
        registrar.playToClient(Comets.RefusalPayload.TYPE, Comets.RefusalPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> CometClient.refuse(payload)));

        // Server -> client: force a meteor sky event.
        registrar.playToClient(Meteors.ForcePayload.TYPE, Meteors.ForcePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SkyEvents.force(payload)));

        // Ship sight payloads: ship models, ships in sight range, and ship effects.
        registrar.playToClient(ShipModelPayload.TYPE, ShipModelPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ShipSightClient.receive(payload)));
        // Three distinct payload types share one client receiver, but each still needs its own
        // registration, because the registrar keys handlers by TYPE and decodes with that type's
        // own codec.
        registrar.playToClient(ShipSightPayload.TYPE, ShipSightPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ShipSightClient.receive(payload)));
        // Each receive call is resolved at compile time from the payload's static type, so these
        // three lines may bind to different receive overloads or to one overload with a shared
        // supertype parameter.
        registrar.playToClient(ShipFxPayload.TYPE, ShipFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ShipSightClient.receive(payload)));
    }
}
