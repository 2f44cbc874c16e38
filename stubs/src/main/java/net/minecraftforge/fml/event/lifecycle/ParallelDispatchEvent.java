// Stand-in for Forge 1.20.1's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent: setup events with enqueueWork.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Setup events; dispatch here is on one thread, so enqueued work runs at once. */
public class ParallelDispatchEvent extends Event implements IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Forge instead defers this to the main thread.
        work.run();
        return CompletableFuture.completedFuture(null);
    }

}
