// Stand-in for the host platform: the state of a configured profile, with a message.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.i18n.LocalizedString;

public class ProfileStatus {

    public enum State {
        Good, Errored, Disabled, Unknown
    }

    public static final ProfileStatus RUNNING = new ProfileStatus(State.Good, LocalizedString.createRaw("Running"));
    public static final ProfileStatus ERRORED = new ProfileStatus(State.Errored, LocalizedString.createRaw("Errored"));
    public static final ProfileStatus DISABLED = new ProfileStatus(State.Disabled, LocalizedString.createRaw("Disabled"));
    public static final ProfileStatus UNKNOWN = new ProfileStatus(State.Unknown, LocalizedString.createRaw("Unknown"));

    private final State state;
    private final LocalizedString message;

    public ProfileStatus(State state, LocalizedString message) {
        this.state = state;
        this.message = message;
    }

    public State getState() {
        return state;
    }

    public LocalizedString getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return state + ": " + message;
    }
}
