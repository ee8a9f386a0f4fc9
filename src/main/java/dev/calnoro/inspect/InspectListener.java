/*
 * Handles one player asking to inspect another. It first checks that both are in one world and
 * within a configured radius. It then stores the request under the target's UUID, notifies the registry,
 * and sends the target clickable show and deny buttons that run /doc commands. Finally it
 * schedules a timeout check. Other code reads a request through pendingFor and clears it through
 * resolve.
 */
package dev.calnoro.inspect;

import dev.calnoro.CalnoroPlugin;
import dev.calnoro.bukkit.Messages;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class InspectListener {

    private final CalnoroPlugin plugin;
    private final Duration timeout;
    /**
     * Keyed by target UUID, so each target has at most one pending request, and a newer request
     * silently replaces an older one.
     */
    private final Map<UUID, InspectRequest> pending = new ConcurrentHashMap<>();

    public InspectListener(CalnoroPlugin plugin, Duration timeout) {
        this.plugin = plugin;
        this.timeout = timeout;
    }

    public void requestInspection(Player requester, Player target, boolean force) {
        boolean sameWorld = requester.getLocation().getWorld().equals(target.getLocation().getWorld());
        double dx = requester.getLocation().getX() - target.getLocation().getX();
        double dy = requester.getLocation().getY() - target.getLocation().getY();
        double dz = requester.getLocation().getZ() - target.getLocation().getZ();
        // Falls back to a radius of 8.0 when the config has no value.
        double radius = plugin.getConfig().getDouble("inspect.radius", 8.0D);
        if (!sameWorld || !InspectService.withinRadius(dx, dy, dz, radius)) {
            Messages.divider(requester);
            Messages.error(requester, "inspect.out-of-radius", "player", target.getName());
            Messages.divider(requester);
            return;
        }
        InspectRequest request = new InspectRequest(
                requester.getUniqueId(), target.getUniqueId(), force, Instant.now());
        pending.put(target.getUniqueId(), request);
        plugin.registry().inspectRequested(requester.getUniqueId(), target.getUniqueId(), force);

        Component message = Messages.prefixed(Messages.parse(
                        Messages.text("inspect.request", "player", requester.getName())))
                .appendSpace()
                .append(Messages.parse(Messages.text("inspect.button-show"))
                        .clickEvent(ClickEvent.runCommand("/doc show")))
                .appendSpace()
                .append(Messages.parse(Messages.text("inspect.button-deny"))
                        .clickEvent(ClickEvent.runCommand("/doc deny " + requester.getName())));

        Messages.divider(target);
        target.sendMessage(message);
        Messages.divider(target);

        // The delay is in ticks at 20 per second, e.g. a 30 s timeout gives 600 ticks; toSeconds
        // drops any fraction of a second.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            InspectRequest current = pending.get(target.getUniqueId());
            // The identity check stops this older timer from removing a newer request that
            // replaced it. The timer itself marks the deadline, since ticks may run faster or slower
            // than the clock; a request accepted or denied is no longer pending, so no "no response"
            // message is sent then.
            if (current == request && current.state() == InspectRequest.State.PENDING) {
                pending.remove(target.getUniqueId());
                Messages.divider(requester);
                Messages.info(requester, "inspect.no-response", "player", target.getName());
                Messages.divider(requester);
            }
        }, timeout.toSeconds() * 20L);
    }

    public InspectRequest pendingFor(UUID target) {
        return pending.get(target);
    }

    /**
     * Removes whatever request is stored for the target, without checking which one it is.
     */
    public void resolve(UUID target) {
        pending.remove(target);
    }
}
