/*
 * Builds the JSON bodies of the two credential transaction messages by string concatenation, with
 * each value escaped through AgentJson.quote. Every argument is checked first, so a null or empty
 * value throws IllegalArgumentException before any text is built.
 */
package com.mirotra.andfiles.helper.agent;

/**
 * Builds the JSON bodies of the credential transaction messages.
 */
public final class CredentialTransactionWire {

    private CredentialTransactionWire() {
    }

    /**
     * Produces the approved reply with credentialStage fixed to agentCommitted; the key order is
     * the concatenation order shown.
     */
    public static String approvedPairing(String token, String bleSecret,
            String transactionId, String deviceIdentifier) {
        require(token, "token");
        require(bleSecret, "bleSecret");
        require(transactionId, "transactionId");
        require(deviceIdentifier, "deviceIdentifier");
        return "{\"status\":\"approved\",\"token\":" + AgentJson.quote(token)
                + ",\"bleSecret\":" + AgentJson.quote(bleSecret)
                + ",\"transactionId\":" + AgentJson.quote(transactionId)
                + ",\"credentialStage\":\"agentCommitted\",\"deviceIdentifier\":"
                + AgentJson.quote(deviceIdentifier) + "}";
    }

    /**
     * Produces the follow-up message that marks the transaction with the same identifiers as
     * complete.
     */
    public static String transactionComplete(String transactionId, String deviceIdentifier) {
        require(transactionId, "transactionId");
        require(deviceIdentifier, "deviceIdentifier");
        return "{\"credentialStage\":\"transactionComplete\",\"transactionId\":"
                + AgentJson.quote(transactionId)
                + ",\"deviceIdentifier\":" + AgentJson.quote(deviceIdentifier) + "}";
    }

    private static void require(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }
}
