/*
 * Holds an immutable snapshot of six activity flags, built by
 * ActivityEventsRepository.getSentActivityEvents from its stored preferences. Callers cannot
 * change the flags afterwards. A changed flag only shows up in a new snapshot read after the
 * repository setter commits.
 */
package com.lanvaria.tornv2301860.models;

public class ActivityEventsModel {

    private final boolean active_15m_in_4h;
    private final boolean active_30m_in_24h;
    private final boolean active_1h_in_3d;
    private final boolean active_2h_in_5d;
    private final boolean active_4h_in_7d;
    private final boolean all_events_sent;


    /**
     * All six parameters are booleans, so passing them out of order compiles silently. Keep the
     * order 15m/4h, 30m/24h, 1h/3d, 2h/5d, 4h/7d, all-events to match the repository.
     */
    public ActivityEventsModel(boolean active_15m_in_4h, boolean active_30m_in_24h, boolean active_1h_in_3d, boolean active_2h_in_5d, boolean active_4h_in_7d, boolean all_events_sent) {
        this.active_15m_in_4h = active_15m_in_4h;
        this.active_30m_in_24h = active_30m_in_24h;
        this.active_1h_in_3d = active_1h_in_3d;
        this.active_2h_in_5d = active_2h_in_5d;
        this.active_4h_in_7d = active_4h_in_7d;
        this.all_events_sent = all_events_sent;

    }

    public boolean getActive15mIn4h() {
        return active_15m_in_4h;
    }

    public boolean getActive30mIn24h() {
        return active_30m_in_24h;
    }

    public boolean getActive1hIn3d() {
        return active_1h_in_3d;
    }

    public boolean getActive2hIn5d() {
        return active_2h_in_5d;
    }

    public boolean getActive4hIn7d() {
        return active_4h_in_7d;
    }

    public boolean getAllEventsSent() {
        return all_events_sent;
    }

}
