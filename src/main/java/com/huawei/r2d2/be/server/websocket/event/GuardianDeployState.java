package com.huawei.r2d2.be.server.websocket.event;

/**
 * <Guardian Agent deploy state enum class>.
 */
public enum GuardianDeployState {

    /**
     * After choose the server, i18n key is deploy.state.ssh.connecting,
     * enum value is SSH_CONNECTING
     */
    SSH_CONNECTING("deploy.state.ssh.connecting", "SSH_CONNECTING"),

    /**
     * Starting Transferring Agent package to remote server, i18n key is deploy.state.transferring,
     * enum value is TRANSFERRING
     */
    TRANSFERRING("deploy.state.transferring", "TRANSFERRING"),

    /**
     * Starting Deploying guardian agent, i18n key is deploy.state.deploying,
     * enum value is DEPLOYING
     */
    DEPLOYING("deploy.state.deploying", "DEPLOYING");

    /**
     * i18n key for looking up the localized text of this state.
     */
    private final String messageKey;

    /**
     * Plain state string. Each constant passes its own name, so it equals name(); renaming a
     * constant needs this string changed too.
     */
    private final String state;

    /**
     * Constructor
     * @param message messageKey,
     * @param state  state of enum
     */
    GuardianDeployState(String message, String state) {
        this.messageKey = message;
        this.state = state;
    }

    /**
     * Getter method of messageKey
     *
     * @return messageKey
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Getter method of state
     *
     * @return state
     */
    public String getState() {
        return state;
    }
}
