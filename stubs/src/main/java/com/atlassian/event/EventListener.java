// Stand-in for the host application's API: receives the host's events.
package com.atlassian.event;

public interface EventListener {
    void handleEvent(Event event);

    Class[] getHandledEventClasses();
}
