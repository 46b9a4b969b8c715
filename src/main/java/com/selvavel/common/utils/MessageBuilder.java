/*
 * Joins string parts in order, either into a new string or onto a builder the caller passes in.
 */
package com.selvavel.common.utils;

public class MessageBuilder {

    public static String buildMessage(String... message) {
        return buildMessage(new StringBuilder(), message).toString();
    }

    public static StringBuilder buildMessage(StringBuilder messageBuilder, String... message) {
        for (String messagePart : message) {
            // A null part is appended as the text "null".
            messageBuilder.append(messagePart);
        }
        return messageBuilder;
    }

}
