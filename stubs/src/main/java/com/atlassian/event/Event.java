// Stand-in for the host application's API: an event that the host publishes.
package com.atlassian.event;

public interface Event {
}
