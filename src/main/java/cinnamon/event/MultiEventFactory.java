/*
 * Fans one event out to several factories: createEvent asks each wrapped factory, in list order,
 * for its own event and bundles the results into a MultiEvent. Firing the bundle forwards to each
 * enabled child, while destroy reaches every child.
 */
package cinnamon.event;

import com.calvotor.cinnamon.event.Event;
import com.calvotor.cinnamon.event.EventFactory;
import com.calvotor.cinnamon.meta.Descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class MultiEventFactory extends EventFactory {

    private final List<EventFactory> eventFactories;


    /**
     * The list is kept by reference, not copied, so later changes to it affect later createEvent
     * calls.
     */
    public MultiEventFactory(List<EventFactory> eventFactories) {
        this.eventFactories = eventFactories;
    }


    public List<EventFactory> getEventFactories() {
        return eventFactories;
    }


    @Override
    public Event createEvent(Descriptor descriptor, Event.Severity severity) {
        List<Event> eventList = new ArrayList<>();
        for(EventFactory f : eventFactories) {
            eventList.add(f.createEvent(descriptor, severity));
        }
        return new MultiEvent(eventList);
    }


    public static class MultiEvent extends Event {
        private final List<Event> events;
        private final boolean enabled;

        public MultiEvent(List<Event> events) {
            this.events = events;
            boolean eventListEnabled = false;
            // The bundle is enabled if any child is enabled. This is computed once here, so an
            // empty list gives an event that stays disabled.
            for(Event e: events) eventListEnabled |= e.isEnabled();
            this.enabled = eventListEnabled;
        }

        @Override
        public boolean isEnabled() { return this.enabled; }

        @Override
        public void fire(Map<String,Object> attributes) {
            for(Event e: events) {
                if(e.isEnabled()) e.fire(attributes);
            }
        }

        @Override
        public void fireLimited(Map<String,Object> attributes) {
            for (Event e : events) {
                if (e.isEnabled()) e.fireLimited(attributes);
            }
        }

        @Override
        public void fireLimited(Supplier<Map<String, Object>> attributes) {
            // The supplier runs at most once, only when the first enabled child is found, and that
            // one map is shared by all enabled children.
            if (this.enabled) {
                Map<String, Object> attrs  = null;
                for (Event e : events) {
                    if (e.isEnabled()) {
                        if (attrs == null) attrs = attributes.get();
                        e.fireLimited(attrs);
                    }
                }
            }
        }

        @Override
        public void destroy() {
            // Unlike firing, destroy skips no child, whether it is enabled or not.
            for(Event e: events) e.destroy();
        }
    }
}
