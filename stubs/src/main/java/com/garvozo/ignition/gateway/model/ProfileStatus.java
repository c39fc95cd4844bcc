// Stand-in for the host platform: the state of a configured profile, with a message and details.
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
    private final String errorDetails;

    public ProfileStatus(State state, LocalizedString message) {
        this(state, message, null);
    }

    public ProfileStatus(State state, LocalizedString message, String errorDetails) {
        this.state = state;
        this.message = message;
        this.errorDetails = errorDetails;
    }

    public State getState() {
        return state;
    }

    public LocalizedString getMessage() {
        return message;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    public String toString() {
        return errorDetails == null ? state + ": " + message : state + ": " + message + " (" + errorDetails + ")";
    }
}
