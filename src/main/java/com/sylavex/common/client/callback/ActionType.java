/*
 * The kinds of terminal UI request, matched by name through valueOf.
 */
package com.sylavex.common.client.callback;

public enum ActionType {
    MESSAGE, QUESTION, KEYS_ENTRY, MENU
}
