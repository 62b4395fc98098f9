/*
 * Per-player tick throttle: tryAcquire records the tick of each accepted request and rejects any
 * request that arrives fewer than cooldownTicks after it. clear drops a player's entry.
 */
package dev.tallenor.villagertradecycler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class RerollRateLimiter {
    private final Map<UUID, Long> lastAcceptedTicks = new ConcurrentHashMap<>();

    boolean tryAcquire(UUID playerUuid, long currentTick, int cooldownTicks) {
        if (cooldownTicks <= 0) {
            return true;
        }

        Long lastAcceptedTick = lastAcceptedTicks.get(playerUuid);
        // With cooldown 4 and the last acceptance at tick 100, tick 103 is rejected and tick 104
        // is accepted.
        if (lastAcceptedTick != null && currentTick - lastAcceptedTick < cooldownTicks) {
            return false;
        }

        lastAcceptedTicks.put(playerUuid, currentTick);
        return true;
    }

    void clear(UUID playerUuid) {
        lastAcceptedTicks.remove(playerUuid);
    }
}
